/*
 * Stand-in for the Getui SDK's UnBindAliasCmdMessage (com.igexin.sdk.message): action 10011.
 */
package com.igexin.sdk.message;

public class UnBindAliasCmdMessage extends GTCmdMessage {

    private final String code;

    public UnBindAliasCmdMessage(String code) {
        super(10011);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
