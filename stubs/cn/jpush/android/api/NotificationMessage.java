/*
 * Stand-in for the JPush SDK's NotificationMessage (cn.jpush.android.api): a notification with the
 * extras JSON that the push carried.
 */
package cn.jpush.android.api;

public class NotificationMessage {

    public String notificationExtras;

    @Override
    public String toString() {
        return "NotificationMessage{notificationExtras=" + notificationExtras + "}";
    }
}
