/*
 * Carries one EventBus event; action selects the kind and s0 to s2 hold its string arguments.
 */
package com.velvefen.shopmanager.model;

/**
 * EventBus事件：autoReconnectFail；is_blue_printer(s0订单号,s1类型)；
 * is_cancel_print(s0,s1,s2 flag)；print(s0订单号,s1打印内容)
 */
public class MessageEvent {
    public String action;
    public String s0;
    public String s1;
    public String s2;
}
