/*
 * Checks the launch hand-off: StartActivity starts MainNoX5Activity, and that screen, built from
 * the captured intent, loads the url_index string into its WebView.
 */
package com.velvefen.shopmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensHomeScreenWhichLoadsIndex() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent next = shadowOf(start).getNextStartedActivity();
        assertEquals(MainNoX5Activity.class.getName(), next.getComponent().getClassName());
        // Building home from the captured intent gives it whatever extras StartActivity put there.
        ActivityController<MainNoX5Activity> controller = Robolectric.buildActivity(MainNoX5Activity.class, next).setup();
        MainNoX5Activity home = controller.get();
        WebView web = home.findViewById(R.id.web_view);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.url_index), shadowOf(web).getLastLoadedUrl());
        System.out.println("Home screen " + home.getClass().getSimpleName() + " loaded " + shadowOf(web).getLastLoadedUrl());
        controller.destroy();
    }
}
