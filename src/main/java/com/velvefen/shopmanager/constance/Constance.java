/*
 * Holds the server base URL in a non-final static field, so it can be reassigned at runtime.
 */
package com.velvefen.shopmanager.constance;

/**
 * 服务器地址：指向本机，测试可改为自己的服务地址
 */
public class Constance {
    public static String API_BASE_URL = "http://127.0.0.1:8080";
}
