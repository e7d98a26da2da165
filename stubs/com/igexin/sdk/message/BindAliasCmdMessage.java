/*
 * Stand-in for the Getui SDK's BindAliasCmdMessage (com.igexin.sdk.message): action 10010.
 */
package com.igexin.sdk.message;

public class BindAliasCmdMessage extends GTCmdMessage {

    private final String code;

    public BindAliasCmdMessage(String code) {
        super(10010);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
