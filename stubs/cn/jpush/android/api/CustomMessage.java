/*
 * Stand-in for the JPush SDK's CustomMessage (cn.jpush.android.api): a message pushed without a
 * notification.
 */
package cn.jpush.android.api;

public class CustomMessage {

    public String message;

    @Override
    public String toString() {
        return "CustomMessage{message=" + message + "}";
    }
}
