/*
 * Receives each log event that the log-saving helper builds, for upload.
 */
package com.velvefen.shopmanager.utils

import com.evsatro.log.LogEvent

/**
 * Description:  阿里云日志上传工具类
 */
object AliLogUploadUtil {


    private var initialized = false


    fun init() {
    }


    fun uploadAliLog(logEvent: LogEvent) {
    }

}
