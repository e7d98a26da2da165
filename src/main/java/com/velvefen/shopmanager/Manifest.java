/*
 * Holds the app's two custom permission names as string constants in a nested permission class.
 */
package com.velvefen.shopmanager;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.velvefen.shopmanager.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.velvefen.shopmanager.permission.MIPUSH_RECEIVE";
  }
}
