/*
 * Logs the outcome of JPush tag, alias and mobile-number operations through one shared instance.
 * Each callback formats its operation name and hands it to record, which writes one log line per
 * result.
 */
package com.velvefen.shopmanager.jpush;

import android.content.Context;

import cn.jpush.android.api.JPushMessage;

import com.velvefen.shopmanager.utils.CommonUtils;

/**
 * 记录极光别名、标签操作的结果
 */
public class TagAliasOperatorHelper {
    private static final String TAG = "TagAliasOperatorHelper";
    private static final TagAliasOperatorHelper instance = new TagAliasOperatorHelper();

    public static TagAliasOperatorHelper getInstance() {
        return instance;
    }

    public void onTagOperatorResult(Context context, JPushMessage jPushMessage) {
        record("tags " + jPushMessage.getTags(), jPushMessage);
    }

    public void onCheckTagOperatorResult(Context context, JPushMessage jPushMessage) {
        record("check tag " + jPushMessage.getTags(), jPushMessage);
    }

    public void onAliasOperatorResult(Context context, JPushMessage jPushMessage) {
        record("alias " + jPushMessage.getAlias(), jPushMessage);
    }

    public void onMobileNumberOperatorResult(Context context, JPushMessage jPushMessage) {
        record("mobile number", jPushMessage);
    }

    private void record(String operation, JPushMessage jPushMessage) {
        // An error code of 0 counts as success; any other, say 6, is logged as "failed,
        // errorCode:6".
        String outcome = jPushMessage.getErrorCode() == 0 ? "success" : "failed, errorCode:" + jPushMessage.getErrorCode();
        // The sequence is the number the request was sent with, so a line can be matched to its
        // call in PushUtils.
        CommonUtils.tag(TAG, "sequence:" + jPushMessage.getSequence() + "\t" + operation + "\t" + outcome);
    }
}
