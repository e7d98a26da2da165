package com.velvefen.shopmanager.constance

/**
 * Description: SP常量
 */
object SPConst {
  /**
   * 是否首次获取蓝牙权限
   */
  const val FIRST_BLUETOOTH_PERMISSION: String = "bluetooth_permission"

  /**
   * 是否首次获取相机权限
   */
  const val FIRST_CAMERA_PERMISSION: String = "camera_permission"

  /**
   * 是否首次获取位置权限
   */
  const val FIRST_LOCATION_PERMISSION: String = "location_permission"

  /**
   * 是否首次获取存储权限
   */
  const val FIRST_STORAGE_PERMISSION: String = "storage_permission"
}
