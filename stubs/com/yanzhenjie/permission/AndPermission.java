/*
 * Stand-in for AndPermission (com.yanzhenjie.permission), which no registry here serves: asks
 * Android for the runtime permissions not yet granted, through the activity's result registry, and
 * calls onGranted once all are granted.
 */
package com.yanzhenjie.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Offers onGranted but no onDenied or rationale, unlike AndPermission, so a denied request calls
 * nothing.
 */
public class AndPermission {

    private static int requests;

    private final Activity activity;

    private AndPermission(Activity activity) {
        this.activity = activity;
    }

    /** The activity must be a ComponentActivity (an AppCompatActivity), whose registry gets the answer. */
    public static AndPermission with(Activity activity) {
        return new AndPermission(activity);
    }

    public Request runtime() {
        return new Request();
    }

    public class Request {
        private final List<String> permissions = new ArrayList<>();
        private Action<List<String>> granted;

        public Request permission(String... permissions) {
            this.permissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public Request permission(String[]... groups) {
            for (String[] group : groups) {
                permission(group);
            }
            return this;
        }

        public Request onGranted(Action<List<String>> granted) {
            this.granted = granted;
            return this;
        }

        public void start() {
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            if (missing.isEmpty()) {
                if (granted != null) {
                    granted.onAction(permissions);
                }
                return;
            }
            ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
            launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                    "AndPermission#" + requests++, new ActivityResultContracts.RequestMultiplePermissions(),
                    (Map<String, Boolean> result) -> {
                        launcher[0].unregister();
                        // An empty result, as when the request is cancelled, also counts as not
                        // granted.
                        if (granted != null && !result.isEmpty() && !result.containsValue(false)) {
                            granted.onAction(permissions);
                        }
                    });
            launcher[0].launch(missing.toArray(new String[0]));
        }
    }
}
