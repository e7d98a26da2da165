/*
 * Stand-in for AndPermission's permission groups (com.yanzhenjie.permission.runtime), which no
 * registry here serves.
 */
package com.yanzhenjie.permission.runtime;

import android.Manifest;

/**
 * Holds only three groups, where AndPermission also defines CONTACTS, PHONE and others.
 */
public final class Permission {

    public static final class Group {
        public static final String[] CAMERA = {Manifest.permission.CAMERA};
        public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        public static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
    }
}
