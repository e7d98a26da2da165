package com.velvefen.shopmanager.getui;

import com.igexin.sdk.PushService;

/**
 * 个推推送服务
 */
public class MyPushService extends PushService {

}
