package com.velvefen.shopmanager.jpush;

import cn.jpush.android.service.JCommonService;

/**
 * 保持极光通道的存活
 * */
public class PushService extends JCommonService {
}
