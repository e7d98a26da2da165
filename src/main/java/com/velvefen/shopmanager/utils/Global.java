package com.velvefen.shopmanager.utils;

public class Global {
    public static final String hintPNClose = "通知权限已关闭，可能收不到新订单提醒";
}
