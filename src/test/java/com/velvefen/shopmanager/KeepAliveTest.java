/*
 * Robolectric tests of what keeps the app running. Opening the home screen starts a fixed list of
 * services and schedules a periodic job whose run starts KeepAliveService again. A silent looping
 * player, a one-pixel activity shown while the screen is off, battery tracking, a delayed cleanup
 * of old log rows and the teardown done when the home screen is destroyed are also checked. Every
 * home screen is opened through open(), which records its controller so teardown can destroy the
 * ones a test left alive.
 */
package com.velvefen.shopmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;

import com.velvefen.shopmanager.activities.Activity1;
import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.keepAlive.AliveJobService;
import com.velvefen.shopmanager.keepAlive.KeepAliveService;
import com.velvefen.shopmanager.keepAlive.PlayerMusicService;
import com.velvefen.shopmanager.model.LogEvent;
import com.velvefen.shopmanager.services.MonitorService;
import com.velvefen.shopmanager.services.PrinterInfoService;
import com.velvefen.shopmanager.services.Service1;
import com.velvefen.shopmanager.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Grants notifications and marks the package battery-exempt, so every test starts under the
     * same conditions.
     */
    @Before
    public void allowStart() {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /**
     * Several tests destroy their home screen themselves, so this list lets teardown find only
     * those still alive.
     */
    private final List<ActivityController<MainNoX5Activity>> opened = new ArrayList<>();

    private ActivityController<MainNoX5Activity> open() {
        ActivityController<MainNoX5Activity> home = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        opened.add(home);
        return home;
    }

    @After
    public void closeHomeScreens() {
        for (ActivityController<MainNoX5Activity> home : opened) {
            if (!home.get().isDestroyed()) {
                home.destroy();
            }
        }
    }

    /**
     * Drains the shadow's queue of started-service intents and returns their class names in start
     * order; each call consumes them, so a later call sees only new starts.
     */
    private List<String> startedServices() {
        List<String> names = new ArrayList<>();
        for (Intent i = shadowOf(app).getNextStartedService(); i != null; i = shadowOf(app).getNextStartedService()) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    @Test
    public void startStartsServicesAndSchedulesTheKeepAliveJob() {
        ActivityController<MainNoX5Activity> home = open();
        // The order is checked exactly, so reordering the starts in the activity fails this
        // assertion.
        assertEquals(List.of(KeepAliveService.class.getName(), PlayerMusicService.class.getName(),
                MonitorService.class.getName(), PrinterInfoService.class.getName(), Service1.class.getName()),
                startedServices());
        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertTrue(jobs.get(0).isPeriodic());
        assertEquals(AliveJobService.class.getName(), jobs.get(0).getService().getClassName());
        // Calling onStartJob with null parameters still starts KeepAliveService and nothing else,
        // because the earlier drain already consumed the setup's starts.
        Robolectric.buildService(AliveJobService.class).create().get().onStartJob(null);
        assertEquals(List.of(KeepAliveService.class.getName()), startedServices());
        home.destroy();

        // Reports MonitorService as already running; the second open() skips starting it, so the
        // check uses the running-services list.
        ActivityManager.RunningServiceInfo monitor = new ActivityManager.RunningServiceInfo();
        monitor.service = new ComponentName(app, MonitorService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(monitor));
        open();
        assertFalse(startedServices().contains(MonitorService.class.getName()));
    }

    @Test
    public void musicServiceLoopsSilentSound() {
        // Every data source gets a 1000 ms duration and no preparation delay, so the player can be
        // prepared and started under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects each MediaPlayer created, to show that the service creates exactly one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Robolectric.buildService(PlayerMusicService.class).create();
        assertEquals(1, players.size());
        assertTrue(players.get(0).isLooping());
        assertTrue(players.get(0).isPlaying());
        assertEquals(R.raw.silent, shadowOf(players.get(0)).getSourceResId());
    }

    @Test
    public void screenOffOpensOnePixelScreenThatScreenOnAndUnlockClose() {
        open();
        // Runs twice, closing with screen-on and then with user-present, which shows that each
        // screen-off starts the one-pixel activity again and that either broadcast finishes it.
        for (String closing : new String[]{Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            Intent onePixel = shadowOf(app).getNextStartedActivity();
            assertEquals(Activity1.class.getName(), onePixel.getComponent().getClassName());
            // Built from the intent the app started, so the activity sees the same extras; its
            // window is then 1 by 1 pixel.
            Activity1 screen = Robolectric.buildActivity(Activity1.class, onePixel).setup().get();
            assertEquals(1, screen.getWindow().getAttributes().width);
            assertEquals(1, screen.getWindow().getAttributes().height);
            app.sendBroadcast(new Intent(closing));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void batteryLevelReachesTheCloseLogRow() {
        ActivityController<MainNoX5Activity> home = open();
        // The level is stored as a percentage of the scale: 114 * 100 / 200 = 57.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 114).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(57, MyApplication.batteryLevel);
        home.destroy();
        // The row logged on destroy keeps the level as text in its phoneBattery column.
        assertEquals("57", Logs.column("phoneBattery", "MainNoX5Activity onDestroy"));
    }

    /**
     * The cleanup runs between six and seven seconds after setup. It removes rows whose date is
     * not today's and keeps the row dated with CommonUtils.getDate().
     */
    @Test
    public void logsOfOtherDaysAreDeletedSevenSecondsAfterStart() {
        LogEvent old = new LogEvent();
        old.setEvent("old");
        old.setDate("2000-01-01");
        assertTrue(old.save());
        LogEvent today = new LogEvent();
        today.setEvent("today");
        today.setDate(CommonUtils.getDate());
        assertTrue(today.save());
        open();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, Logs.count("old"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, Logs.count("old"));
        assertEquals(1, Logs.count("today"));
    }

    /**
     * Destroying the home screen logs one row and unregisters three receivers. It also releases
     * the latest wake lock, cancels every pending job, makes KeepAliveService stop itself and
     * clears the activity's static handler.
     */
    @Test
    public void closingHomeLogsUnregistersReleasesCancelsAndStopsKeepAlive() {
        // Created before the home screen so that there is a live instance for the destroy to stop.
        KeepAliveService keepAlive = Robolectric.buildService(KeepAliveService.class).create().get();
        ActivityController<MainNoX5Activity> home = open();
        // Counted after setup, so the difference below measures only what the destroy
        // unregistered.
        int receivers = shadowOf(app).getRegisteredReceivers().size();
        home.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Logs.count("MainNoX5Activity onDestroy"));
        assertEquals(receivers - 3, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertTrue(shadowOf(keepAlive).isStoppedBySelf());
        assertNull(MainNoX5Activity.getHandler());
    }
}
