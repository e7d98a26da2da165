/*
 * Checks an incoming push for timeout, then plays an alert sound chosen by its event type. The
 * timeout check runs first, and an Exception from it is printed and swallowed, so the sound still
 * plays. Each known event string maps to one raw sound resource, and unknown or null events play
 * nothing.
 */
package com.velvefen.shopmanager.push

import android.content.Context
import com.velvefen.shopmanager.R

/**
 * 推送消息处理器
 */
object PushHandler {

  /**
   * 处理推送消息
   * @param context 上下文
   * @param event 事件类型
   * @param order_id 订单ID
   * @param push_time 推送时间
   * @param pay_time 支付时间
   */
  fun handle(
    context: Context?,
    event: String?,
    order_id: String?,
    push_time: String?,
    pay_time: Long
  ) {
    // 检查推送超时
    try {
      PushCheckUtil.checkPushTimeout(push_time, pay_time, order_id)
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // 根据事件类型播放相应的声音
    when (event) {
      "NEW_CHAT" -> {
        // NEW_CHAT and SHOP_CHAT_REMIND go through playSendSoundAll, while the other single-play
        // events use playSendSound.
        PushMediaPlayer.playSendSoundAll(context, R.raw.new_chat)
      }

      "ORDER_APPLY_CANCEL" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_apply_cancel)
      }

      "ORDER_C_T" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_c_t)
      }

      "ORDER_N_O" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_n_o)
      }

      "ORDER_P_O" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_p_o)
      }

      "ORDER_P_T" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_p_t)
      }

      "ORDER_APPLY_CANCEL_WARN" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_apply_cancel_warn)
      }

      "ORDER_C" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_c)
      }

      "ORDER_P" -> {
        PushMediaPlayer.playSendSound(context, R.raw.tfincomingorder)
      }

      "ORDER_CONSUME" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_consume)
      }

      "ORDER_APPLY_CANCEL_WARN_THREE" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_apply_cancel_warn_three)
      }

      "ORDER_APPLY_CANCEL_THREE" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_apply_cancel_three)
      }

      "SHOP_CHAT_REMIND" -> {
        PushMediaPlayer.playSendSoundAll(context, R.raw.message_alerts)
      }

      "SCAN_ORDER_R_O" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_reminder)
      }

      "SCAN_ORDER_R_T" -> {
        // This event reuses the SCAN_ORDER_R_O reminder sound but plays it through
        // playSendSoundByCount with the arguments 4 and 3.
        PushMediaPlayer.playSendSoundByCount(
          context, R.raw.order_reminder, 4, 3
        )
      }

      "OVERTIME_CHAT" -> {
        PushMediaPlayer.playSendSound(context, R.raw.overtime_chat)
      }

      "ORDER_AUTO_O" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_auto_o)
      }

      "ORDER_AUTO_T" -> {
        PushMediaPlayer.playSendSound(context, R.raw.order_auto_t)
      }

      "ORDER_MO_O" -> {
        PushMediaPlayer.playSendSound(context, R.raw.meal_out)
      }

      "ORDER_MO_T" -> {
        // Same pattern as SCAN_ORDER_R_T: the meal_out sound of ORDER_MO_O is played through
        // playSendSoundByCount with 4 and 3.
        PushMediaPlayer.playSendSoundByCount(
          context, R.raw.meal_out, 4, 3
        )
      }

      "ORDER_OVER_O" -> {
        // ORDER_OVER_O is the last matched case, so any other string, including null, falls to the
        // empty else branch.
        PushMediaPlayer.playSendSound(context, R.raw.meal_busy)
      }

      else -> {
        // 未识别的消息类型
      }
    }
  }
}
