package com.velvefen.shopmanager.utils;

public class Globaltwo {
    public static final String appName = "店铺管家";
    public static final String netDisconnectHint = "网络连接已断开，请检查网络设置";
}
