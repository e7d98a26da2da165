/*
 * Stand-in for the JPush SDK's UPSRegisterCallBack (cn.jpush.android.ups).
 */
package cn.jpush.android.ups;

public interface UPSRegisterCallBack {

    void onResult(TokenResult tokenResult);
}
