/*
 * Wraps JPush alias and tag calls and Aliyun tag removal. Each JPush call takes a fresh sequence
 * number from a shared counter. The Aliyun path first lists tags, then unbinds the ones it got
 * back, logging failures of either step.
 */
package com.velvefen.shopmanager.push

import cn.jpush.android.api.JPushInterface
import com.alibaba.sdk.android.push.CommonCallback
import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory
import com.velvefen.shopmanager.app.MyApplication
import com.velvefen.shopmanager.utils.CommonUtils

/**
 * 推送别名、标签操作；极光的结果回调到PushMessageReceiver
 */
object PushUtils {

  /**
   * Pre-incremented, so the first request uses 1 and each later one the next integer.
   */
  private var sequence = 0

  fun JPushCleanTag() {
    JPushInterface.cleanTags(MyApplication.getInstance(), ++sequence)
  }

  fun JPushSetAlias(alias: String) {
    JPushInterface.setAlias(MyApplication.getInstance(), ++sequence, alias)
  }

  fun JPushDeleteAlias() {
    JPushInterface.deleteAlias(MyApplication.getInstance(), ++sequence)
  }

  /**
   * 解绑阿里云推送已绑定的全部标签
   */
  fun aliPushUnBindTag() {
    val pushService = PushServiceFactory.getCloudPushService()
    pushService.listTags(1, object : CommonCallback {
      override fun onSuccess(tags: String) {
        // An empty list means nothing is bound, so no unbind request is sent.
        if (tags.isEmpty()) return
        // The reply is comma-separated, so "a,b" becomes ["a", "b"], unbound with the same target
        // and a null alias.
        pushService.unbindTag(1, tags.split(",").toTypedArray(), null, object : CommonCallback {
          override fun onSuccess(response: String) {
            CommonUtils.tag("Aliyun unbindTag success\t$response")
          }

          override fun onFailed(errorCode: String, errorMessage: String) {
            CommonUtils.tag("Aliyun unbindTag failed\t$errorCode\t$errorMessage")
          }
        })
      }

      override fun onFailed(errorCode: String, errorMessage: String) {
        CommonUtils.tag("Aliyun listTags failed\t$errorCode\t$errorMessage")
      }
    })
  }
}
