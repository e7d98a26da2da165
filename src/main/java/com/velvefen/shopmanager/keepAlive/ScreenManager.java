/*
 * Watches every activity creation in the app, shrinks each Activity1 to a one-pixel window at the
 * top-left corner and remembers it weakly. startActivity opens it from the application context,
 * and finishActivity closes whichever instance is still alive.
 */
package com.velvefen.shopmanager.keepAlive;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.velvefen.shopmanager.activities.Activity1;

import java.lang.ref.WeakReference;

/**
 * 熄屏时打开1像素的Activity1保活，亮屏或解锁时关闭
 */
public class ScreenManager implements Application.ActivityLifecycleCallbacks {
    private static ScreenManager instance;
    private final Context context;
    /**
     * Weak, so a destroyed Activity1 can be collected even if finishActivity is never called.
     */
    private WeakReference<Activity> onePixelActivity;

    private ScreenManager(Context context) {
        this.context = context.getApplicationContext();
        ((Application) this.context).registerActivityLifecycleCallbacks(this);
    }

    public static synchronized ScreenManager getScreenManagerInstance(Context context) {
        // A caller with a different application context gets a fresh instance; otherwise the
        // existing one is reused.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new ScreenManager(context);
        }
        return instance;
    }

    public void startActivity() {
        // NEW_TASK is required because an application context has no task to start the activity
        // into.
        context.startActivity(new Intent(context, Activity1.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void finishActivity() {
        Activity activity = onePixelActivity == null ? null : onePixelActivity.get();
        if (activity != null) {
            activity.finish();
        }
        onePixelActivity = null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (activity instanceof Activity1) {
            Window window = activity.getWindow();
            window.setGravity(Gravity.START | Gravity.TOP);
            WindowManager.LayoutParams params = window.getAttributes();
            params.x = 0;
            params.y = 0;
            // Width and height of 1 make the window a single pixel; x and y of 0 pin it to the
            // corner set by the gravity above.
            params.width = 1;
            params.height = 1;
            window.setAttributes(params);
            onePixelActivity = new WeakReference<>(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
