package com.velvefen.shopmanager.manager

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.huawei.hms.hmsscankit.RemoteView

/**
 * @desc 相机生命周期代理类
 */
class RemoteViewManager(
  val remoteView: RemoteView?) : DefaultLifecycleObserver {

  fun onCreate(activity: AppCompatActivity, savedInstanceState: Bundle?) {
    onCreate(activity.lifecycle, savedInstanceState)
  }

  fun onCreate(fragment: Fragment, savedInstanceState: Bundle?) {
    onCreate(fragment.lifecycle, savedInstanceState)
  }

  fun onCreate(lifecycle: Lifecycle, savedInstanceState: Bundle?) {
    // addObserver brings this observer up to the owner's current state at once, so on an already
    // started owner onStart and onResume reach the RemoteView here: it is created first.
    remoteView?.onCreate(savedInstanceState)
    lifecycle.addObserver(this)
  }

  /**
   * With a null remoteView every callback is a no-op.
   */
  override fun onResume(owner: LifecycleOwner) {
    remoteView?.onResume()
  }

  override fun onStart(owner: LifecycleOwner) {
    remoteView?.onStart()
  }

  override fun onPause(owner: LifecycleOwner) {
    remoteView?.onPause()
  }

  override fun onStop(owner: LifecycleOwner) {
    remoteView?.onStop()
  }

  override fun onDestroy(owner: LifecycleOwner) {
    remoteView?.onDestroy()
  }
}
