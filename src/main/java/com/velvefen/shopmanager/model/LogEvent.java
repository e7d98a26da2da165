/*
 * One row of the local log table kept by LitePal: each private field maps to a column of the same
 * name, and the setters fill a row before it is saved. It carries device and app details, the
 * user's phone number, the event text with its time and date, and device and push registration
 * identifiers.
 */
package com.velvefen.shopmanager.model;

import org.litepal.crud.LitePalSupport;

/**
 * 本地日志，每条一行，首页删除非当天(date)的记录
 */
public class LogEvent extends LitePalSupport {
    private String phoneVersion;
    private int phoneBattery;
    private String appFlag;
    private String appInfo;
    private String userTel;
    private String topics;
    private String event;
    private String time;
    /**
     * Kept as text; comparing it with CommonUtils.getDate works only if both use the same
     * yyyy-MM-dd form.
     */
    private String date;
    private String deviceId;
    private String registrationID;

    public void setPhoneVersion(String phoneVersion) {
        this.phoneVersion = phoneVersion;
    }

    public void setPhoneBattery(int phoneBattery) {
        this.phoneBattery = phoneBattery;
    }

    public void setAppFlag(String appFlag) {
        this.appFlag = appFlag;
    }

    public void setAppInfo(String appInfo) {
        this.appInfo = appInfo;
    }

    public void setUserTel(String userTel) {
        this.userTel = userTel;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }
}
