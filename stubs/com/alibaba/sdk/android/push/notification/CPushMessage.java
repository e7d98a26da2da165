/*
 * Stand-in for the Aliyun push SDK's CPushMessage (com.alibaba.sdk.android.push.notification): a
 * message pushed without a notification.
 */
package com.alibaba.sdk.android.push.notification;

public class CPushMessage {

    private final String title;
    private final String content;

    public CPushMessage(String title, String content) {
        this.title = title;
        this.content = content;
    }

    @Override
    public String toString() {
        return "CPushMessage{title=" + title + ", content=" + content + "}";
    }
}
