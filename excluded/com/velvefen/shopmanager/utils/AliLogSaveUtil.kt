package com.velvefen.shopmanager.utils

import android.os.Build
import com.alibaba.fastjson.JSON
import com.velvefen.shopmanager.constance.GlobalVariables
import com.evsatro.log.LogEvent

/**
 * Description: 日志工具类
 */
object AliLogSaveUtil {

  // 普通日志
  const val EVENT_LOG = "Log"

  // 网络请求
  const val EVENT_NETWORK = "NetworkError"

  // 定位
  const val EVENT_LOCATION = "LocationError"

  // 地图异常
  const val EVENT_MAP = "MapError"

  // 网页异常
  const val EVENT_WEBVIEW = "WebViewError"

  // 闪退
  const val EVENT_FALI_LOG = "FaliLog"

  /**
   * 1、常规信息
   * @param message 日志信息
   */
  @JvmStatic
  fun saveLog(message: String) {
    // Logged under the single key "message".
    saveCustomLog(EVENT_LOG, mapOf("message" to message))
  }

  /**
   * 2、网络请求异常
   *
   * @param errorType 错误类型 NetworkErrorType.HTTP_ERROR/CODE_ERROR/SLOW_REQUEST
   * @param code requestToken/code
   * @param api 接口
   * @param method 接口方法
   * @param message 错误信息或code的额外说明
   * @param duration 慢请求的时间 ms
   * @param network 网络类型
   * @param requestTime 接口请求完成时间
   */
  @JvmStatic
  fun saveNetworkError(
    errorType: NetworkErrorType,
    code: Int,
    api: String,
    method: String,
    message: String,
    duration: Long,
    network: String,
    requestTime: String
  ) {
    // Enum values are stored by name, so renaming a constant changes the logged string.
    val eventData = mapOf(
      "errorType" to errorType.name, // HTTP_ERROR/CODE_ERROR/SLOW_REQUEST
      "code" to code,  // requestToken/code
      "api" to api,
      "method" to method,
      "message" to message, // 错误信息或code的额外说明
      "duration" to duration, // 慢请求的时间 ms
      "network" to network,
      "requestTime" to requestTime // 接口请求完成时间
    )
    saveCustomLog(EVENT_NETWORK, eventData)
  }

  /**
   * 3、调用系统定位失败的异常
   *
   * @param type 错误类型 LocationErrorType.ERROR/RECONNECT
   * @param permission 权限
   * @param code 错误码/onCatch抛出的message
   * @param message 错误信息
   * @param extend 网络信息：ping通/ping不通/无网络(当前使用的网络)；扩展信息
   */
  @JvmStatic
  fun saveLocationError(
    type: LocationErrorType,
    permission: String,
    code: String,
    message: String,
    extend: String = ""
  ) {
    // extend defaults to an empty string, so the key is always present in the data.
    val eventData = mapOf(
      "type" to type.name, // 错误类型 ERROR/RECONNECT
      "permission" to permission, // 权限
      "code" to code,  // 错误码/onCatch抛出的message
      "message" to message,
      "extend" to extend // 网络信息：ping通/ping不通/无网络(当前使用的网络)；扩展信息
    )
    saveCustomLog(EVENT_LOCATION, eventData)
  }

  /**
   * 4、地图异常
   *
   * @param mapType 地图类型 MapType.TENCENT/AMAP
   * @param errorType 错误类型 MapErrorType.SEARCH/ROUTE/REVERSE_GEO/SUGGESTION
   * @param api 接口
   * @param code 错误码
   * @param message 错误信息
   */
  @JvmStatic
  fun saveMapError(
    mapType: MapType,
    errorType: MapErrorType,
    api: String,
    code: String,
    message: String
  ) {
    val eventData = mapOf(
      "mapType" to mapType.name, // 地图类型 MapType.TENCENT/AMAP
      "errorType" to errorType.name, // 错误类型 MapErrorType.SEARCH/ROUTE/REVERSE_GEO/SUGGESTION
      "api" to api, // 接口
      "code" to code, // 错误码
      "message" to message // 错误信息
    )
    saveCustomLog(EVENT_MAP, eventData)
  }

  /**
   * 5、 网页加载异常或白屏(无code)
   *
   * @param url 网页路由
   * @param errorType 错误类型 WebViewErrorType.TIMEOUT/LOAD_FAIL/WHITE_SCREEN
   * @param duration 加载时长 ms
   * @param errorCode 错误码
   * @param message 错误信息
   */
  @JvmStatic
  fun saveWebViewError(
    url: String,
    errorType: WebViewErrorType,
    duration: Long,
    errorCode: Int,
    message: String
  ) {
    val eventData = mapOf(
      "url" to url, // 网页路由
      "errorType" to errorType.name, // 错误类型 WebViewErrorType.TIMEOUT/LOAD_FAIL/WHITE_SCREEN
      "duration" to duration, // 加载时长 ms
      "errorCode" to errorCode, // 错误码
      "message" to message // 错误信息
    )
    saveCustomLog(EVENT_WEBVIEW, eventData)
  }

  /**
   * 6、手机闪退或异常日志
   *
   * @param errorType 错误类型 FaliLogType.CRASH/EXCEPTION
   * @param message 错误信息
   * @param stackTrace 堆栈跟踪
   * @param extend 扩展信息
   * @param thread 线程 默认获取当前线程名称
   */
  @JvmStatic
  fun saveFaliLog(
    errorType: FaliLogType,
    message: String,
    stackTrace: String,
    extend: String = "",
    thread: String = Thread.currentThread().name
  ) {
    // thread defaults to the name of the thread calling saveFaliLog, evaluated on each call.
    val eventData = mapOf(
      "errorType" to errorType.name, // 错误类型 FaliLogType.CRASH/EXCEPTION
      "thread" to thread, // 当前线程名称
      "message" to message, // 错误信息
      "stackTrace" to stackTrace, // 堆栈跟踪
      "extend" to extend // 扩展信息
    )
    saveCustomLog(EVENT_FALI_LOG, eventData)
  }


  /**
   * 保存自定义日志
   * @param event 事件名称
   * @param eventData 事件数据
   */
  private fun saveCustomLog(event: String, eventData: Map<String, Any>) {
    // Any exception from building or uploading the event is caught here, so saving a log never
    // throws into the caller.
    try {
      val logEvent = LogEvent()
      logEvent.event = event
      // The map is sent as one JSON string with its keys as given.
      logEvent.eventData = JSON.toJSONString(eventData)
      logEvent.time = CommonUtils.getTime()
      // Whole seconds, truncated: 12_345_678 ms gives 12_345.
      logEvent.timestamp = System.currentTimeMillis() / 1000
      logEvent.platform = "Android"
      // version and build are fixed literals and do not follow the installed package.
      logEvent.version = "3.5.7"
      logEvent.build = "357"
      logEvent.os = "Android " + Build.VERSION.RELEASE
      logEvent.phone = Build.MANUFACTURER + " " + Build.MODEL
      logEvent.bundleId = CommonUtils.getPackageName()
      // A null unique ID is sent as an empty string.
      logEvent.user = GlobalVariables.getUniqueID() ?: ""
      AliLogUploadUtil.uploadAliLog(logEvent)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }

  /**
   * 网络请求异常错误类型
   */
  enum class NetworkErrorType {
    /**
     * These names are written into the log data through errorType.name.
     */
    HTTP_ERROR,
    CODE_ERROR,
    SLOW_REQUEST
  }

  /**
   * 定位异常错误类型
   */
  enum class LocationErrorType {
    ERROR,
    RECONNECT
  }

  /**
   * 地图异常错误类型
   */
  enum class MapErrorType {
    SEARCH,
    ROUTE,
    REVERSE_GEO,
    SUGGESTION
  }

  /**
   * 地图类型
   */
  enum class MapType {
    TENCENT,
    AMAP
  }

  /**
   * 网页异常错误类型
   */
  enum class WebViewErrorType {
    TIMEOUT,
    LOAD_FAIL,
    WHITE_SCREEN
  }

  /**
   * 闪退日志类型
   */
  enum class FaliLogType {
    CRASH,
    EXCEPTION
  }
}
