/*
 * Stand-in for the JPush SDK's TokenResult (cn.jpush.android.ups): the registration's answer.
 */
package cn.jpush.android.ups;

public class TokenResult {

    private final String token;

    public TokenResult(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "TokenResult{token=" + token + "}";
    }
}
