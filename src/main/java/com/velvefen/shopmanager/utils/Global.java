/*
 * String constants for the app name and user-facing network and notification warnings.
 */
package com.velvefen.shopmanager.utils;

public class Global {
    public static final String appName = "店铺管家";
    public static final String netDisconnectHint = "网络连接已断开，请检查网络设置";
    public static final String hintPNClose = "通知权限已关闭，可能收不到新订单提醒";
}
