/*
 * Stand-in for the Getui SDK's GTCmdMessage (com.igexin.sdk.message): a command's result.
 */
package com.igexin.sdk.message;

public class GTCmdMessage {

    private final int action;

    public GTCmdMessage(int action) {
        this.action = action;
    }

    public int getAction() {
        return action;
    }
}
