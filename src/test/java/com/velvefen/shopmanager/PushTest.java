/*
 * Drives the app's three push paths under Robolectric: JPush and Aliyun arrive as package-scoped
 * broadcasts, and Getui arrives as a start of MyIntentService. Each test then checks the logged
 * record, the Ringtone that each receiver keeps in a static field, and what the home WebView
 * loaded. Those static ringtones outlive a test, so the @Before method clears them. Each send
 * helper idles the main looper before returning, so the receivers have run before the asserts.
 * Tests that need the page or the settings switch open MainNoX5Activity through openHome, which
 * records the controller for @After to destroy.
 */
package com.velvefen.shopmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.CompoundButton;

import com.velvefen.shopmanager.activities.MainNoX5Activity;
import com.velvefen.shopmanager.activities.PushSettingActivity;
import com.velvefen.shopmanager.aliyunPush.AliyunMessageReceiver;
import com.velvefen.shopmanager.app.MyApplication;
import com.velvefen.shopmanager.getui.MyIntentService;
import com.velvefen.shopmanager.jpush.PushMessageReceiver;
import com.velvefen.shopmanager.utils.SharedPreferenceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never call openHome, which is why closeHome checks it.
     */
    private ActivityController<MainNoX5Activity> home;

    @Before
    public void soundsPlayAndNoAlertIsLeft() {
        // Gives every media source a 400 ms duration and no preparation delay, so sound started by
        // the receivers can start playing under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // These ringtone fields are static and survive from one test to the next in the same JVM.
        // Clearing them lets assertNull and assertSame see only sounds from the current test.
        PushMessageReceiver.mRingtone = null;
        AliyunMessageReceiver.mRingtone = null;
        MyIntentService.mRingtone = null;
    }

    @After
    public void closeHome() {
        // Only openHome sets home, so tests that never open the screen have nothing to destroy.
        if (home != null) {
            home.destroy();
        }
    }

    private MainNoX5Activity openHome() {
        // Notification permission and the battery-optimization exemption are both set before the
        // activity is built, so its start finds them already allowed.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // setup() runs create, start, resume and makes the activity visible. The controller is
        // kept for closeHome.
        home = Robolectric.buildActivity(MainNoX5Activity.class).setup();
        return home.get();
    }

    private static void idle() {
        // Runs every task due now on the main looper, including queued broadcast deliveries.
        // Delayed tasks stay queued until looper time moves forward, as idleFor does in the topics
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds the resource URI that the receivers' ringtones are expected to carry, compared
     * through Ringtone.getUri().
     */
    private Uri raw(int id) {
        return Uri.parse("android.resource://" + app.getPackageName() + "/" + id);
    }

    /**
     * setPackage limits delivery to this app's receivers. The "type" extra names the callback,
     * such as notification_arrived or notification_opened.
     */
    private void jpush(String type, String extras) {
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("extras", extras));
        idle();
    }

    private void aliyun(String type, String extras) {
        app.sendBroadcast(new Intent("com.alibaba.sdk.android.push.RECEIVE").setPackage(app.getPackageName())
                .putExtra("type", type).putExtra("extras", extras));
        idle();
    }

    private void getui(Intent intent) {
        // buildService with an intent hands that intent to onStartCommand when startCommand runs,
        // here with flags 0 and startId 1. create() must come first, as in a real service start.
        Robolectric.buildService(MyIntentService.class, intent).create().startCommand(0, 1);
        idle();
    }

    /**
     * Getui message data travels as raw UTF-8 bytes under "payload", next to type "message".
     */
    private Intent getuiMessage(String json) {
        return new Intent().putExtra("type", "message").putExtra("payload", json.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean logged(String tag, String text) {
        // A substring match over every entry logged under the tag, so extra fields on the line
        // don't break it.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    private static String event(String event) {
        // For example, event("ORDER_P") gives
        // {"event":"ORDER_P","order_id":"9","push_time":"1","pay_time":1}. Note that pay_time is a
        // JSON number while the other fields are strings.
        return "{\"event\":\"" + event + "\",\"order_id\":\"9\",\"push_time\":\"1\",\"pay_time\":1}";
    }

    @Test
    public void jpushArrivalLogsAndPlaysTheEventsSoundReplacingOlderOne() {
        jpush("notification_arrived", event("ORDER_N_O"));
        assertEquals(1, Logs.count("PushMessageReceiver.onNotifyMessageArrived:%ORDER_N_O%"));
        Ringtone first = PushMessageReceiver.mRingtone;
        assertEquals(raw(R.raw.order_n_o), first.getUri());
        assertTrue(first.isPlaying());
        // A second arrival with another event stops the first ringtone, and the field then holds a
        // new one with that event's sound.
        jpush("notification_arrived", event("ORDER_P"));
        Ringtone second = PushMessageReceiver.mRingtone;
        assertFalse(first.isPlaying());
        assertEquals(raw(R.raw.tfincomingorder), second.getUri());
        assertTrue(second.isPlaying());
        // An unknown event, extras with no event key, and empty extras each leave the current
        // ringtone in place.
        jpush("notification_arrived", event("SOMETHING_ELSE"));
        jpush("notification_arrived", "{\"order_id\":\"9\"}");
        jpush("notification_arrived", "");
        assertSame(second, PushMessageReceiver.mRingtone);
        // 2 arrivals with known events plus the 3 just above gives 5 logged arrivals, so every
        // arrival is logged, sound or not.
        assertEquals(5, Logs.count("PushMessageReceiver.onNotifyMessageArrived:%"));
    }

    @Test
    public void jpushOpenedLogsBatteryOpensHomeAndStopsAlert() {
        // A static field that the opened handler is expected to copy into the log's phoneBattery
        // column as "57".
        MyApplication.batteryLevel = 57;
        jpush("notification_arrived", event("ORDER_C"));
        Ringtone alert = PushMessageReceiver.mRingtone;
        jpush("notification_opened", event("ORDER_C"));
        assertEquals("57", Logs.column("phoneBattery", "PushMessageReceiver.onNotifyMessageOpened"));
        // Read from the application shadow because the receiver starts the screen from its
        // context, not from an activity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainNoX5Activity.class.getName(), opened.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        // The mask checks only these three flags, so the intent may carry others as well.
        assertEquals(flags, opened.getFlags() & flags);
        assertFalse(alert.isPlaying());
    }

    @Test
    public void touchingThePageStopsJPushAlert() {
        // The home screen is opened first so that its WebView exists to receive the touch.
        WebView web = openHome().findViewById(R.id.web_view);
        jpush("notification_arrived", event("NEW_CHAT"));
        long now = SystemClock.uptimeMillis();
        // The arguments are downTime, eventTime, action, x, y and metaState, so this is a single
        // press at (5, 5).
        web.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertFalse(PushMessageReceiver.mRingtone.isPlaying());
    }

    @Test
    public void jpushRegisterConnectedAndRegistrationAnswer() {
        // Both broadcasts are queued, and the one idle() below delivers them in order.
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("type", "register").putExtra("registration_id", "1a0018970a"));
        app.sendBroadcast(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("type", "connected").putExtra("connected", true));
        idle();
        assertEquals(1, Logs.count("PushMessageReceiver.onRegister:%1a0018970a"));
        assertEquals(1, Logs.count("PushMessageReceiver.onConnected:%true"));
        openHome();
        idle();
        // The JPushInterface used here answers a tag clear with an empty String[] array, so "tags
        // []" shows that opening home led to such a clear being answered and logged.
        assertTrue(logged("TagAliasOperatorHelper", "tags []\tsuccess"));
    }

    @Test
    public void topicsSetAliasAndTagThenUnsubscribeClearsThem() {
        // The page reaches the app through the interface registered as "evsatro". Casting it lets
        // the test call the same methods the page would.
        MainNoX5Activity.WebAppInterface js = (MainNoX5Activity.WebAppInterface)
                shadowOf((WebView) openHome().findViewById(R.id.web_view)).getJavascriptInterface("evsatro");
        // The first topic is stored as the alias, and the second argument is stored as userTel.
        js.subscribeTopics(new String[]{"shop_12"}, "13800000000");
        assertEquals("shop_12", SharedPreferenceUtil.getString("alias"));
        assertEquals("13800000000", SharedPreferenceUtil.getString("userTel"));
        assertTrue(logged("shopmanager", "Aliyun listTags\tshop_12"));
        // The JPush alias is not set at once. It appears only after 10 seconds of looper time, so
        // it runs from a delayed main-looper task due within that span.
        assertFalse(logged("TagAliasOperatorHelper", "alias shop_12"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(logged("TagAliasOperatorHelper", "alias shop_12\tsuccess"));

        // The statics are blanked and onCreate is run again to act as a restart, so the asserts
        // below prove the values come back from preferences.
        MyApplication.alias = "";
        MyApplication.userTel = "";
        app.onCreate(); // a restart reads them back
        assertEquals("shop_12", MyApplication.alias);
        assertEquals("13800000000", MyApplication.userTel);

        js.unsubscribeTopics(new String[]{"shop_12"});
        idle();
        // Deleting the alias answers with no "alias" extra, so the receiver reads null and logs
        // "alias null".
        assertTrue(logged("TagAliasOperatorHelper", "alias null\tsuccess"));
        assertTrue(logged("shopmanager", "Aliyun unbindTag success\tshop_12"));
        assertEquals("", SharedPreferenceUtil.getString("alias"));
    }

    @Test
    public void getuiMessageLogsPlaysAndReachesThePage() {
        WebView web = openHome().findViewById(R.id.web_view);
        // The value that the Getui log is expected to write into its topics column.
        MyApplication.alias = "shop_12";
        String payload = "{\"custom_content\":{\"event\":\"NEW_CHAT\"}}";
        getui(getuiMessage(payload));
        assertEquals("shop_12", Logs.column("topics", "GTIntentService.onReceiveMessageData:%NEW_CHAT%"));
        assertEquals(raw(R.raw.new_chat), MyIntentService.mRingtone.getUri());
        assertTrue(MyIntentService.mRingtone.isPlaying());
        // The raw payload is passed inside single quotes, which holds here because none of these
        // payloads contains a quote.
        assertEquals("javascript:appback.handlePushNotify('" + payload + "')", shadowOf(web).getLastLoadedUrl());
        // A payload with no custom_content event still reaches the page.
        for (String noEvent : new String[]{"{\"title\":\"hi\"}", "{\"custom_content\":{}}"}) {
            getui(getuiMessage(noEvent));
            assertEquals("javascript:appback.handlePushNotify('" + noEvent + "')", shadowOf(web).getLastLoadedUrl());
        }

        // Two command results, each logged with its name and the code "0".
        getui(new Intent().putExtra("type", "command").putExtra("action", 10010).putExtra("code", "0"));
        getui(new Intent().putExtra("type", "command").putExtra("action", 10011).putExtra("code", "0"));
        assertTrue(logged("shopmanager", "onReceiveCommandResult BIND_ALIAS_RESULT\t0"));
        assertTrue(logged("shopmanager", "onReceiveCommandResult UNBIND_ALIAS_RESULT\t0"));
    }

    @Test
    public void aliyunNotificationPlaysEventSoundAndOpenedStopsIt() {
        // Extras without an event give no sound, yet the arrival is still logged: it is the first
        // of the 2 counted below.
        aliyun("notification", "{\"order_id\":\"9\"}");
        assertNull(AliyunMessageReceiver.mRingtone);
        aliyun("notification", "{\"event\":\"ORDER_APPLY_CANCEL\",\"order_id\":\"9\"}");
        assertEquals(2, Logs.count("AliyunPush.onNotification:%"));
        Ringtone alert = AliyunMessageReceiver.mRingtone;
        assertEquals(raw(R.raw.order_apply_cancel), alert.getUri());
        assertTrue(alert.isPlaying());
        // Opening the Aliyun notification starts the home screen and stops the ringing alert.
        aliyun("opened", "{\"event\":\"ORDER_APPLY_CANCEL\"}");
        assertEquals(MainNoX5Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(alert.isPlaying());
    }

    @Test
    public void pushSettingSwitchSilencesAllThreeReceiversUntilTurnedOn() {
        // presentPushSettingVC starts PushSettingActivity with the first array element as its
        // "alias" extra.
        MainNoX5Activity main = openHome();
        ((MainNoX5Activity.WebAppInterface) shadowOf((WebView) main.findViewById(R.id.web_view))
                .getJavascriptInterface("evsatro")).presentPushSettingVC(new String[]{"shop_12"});
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("shop_12", settings.getStringExtra("alias"));
        // The settings screen is built from the captured intent, so it sees the same alias extra.
        PushSettingActivity screen = Robolectric.buildActivity(PushSettingActivity.class, settings).setup().get();
        CompoundButton sound = screen.findViewById(R.id.sw_sound);
        assertTrue(sound.isChecked());
        sound.setChecked(false);
        jpush("notification_arrived", event("ORDER_P"));
        aliyun("notification", event("ORDER_P"));
        getui(getuiMessage("{\"custom_content\":{\"event\":\"ORDER_P\"}}"));
        // The ringtones were cleared in @Before, so null here means none of the three receivers
        // created a sound while the switch was off.
        assertNull(PushMessageReceiver.mRingtone);
        assertNull(AliyunMessageReceiver.mRingtone);
        assertNull(MyIntentService.mRingtone);
        // Turning the switch back on lets the same ORDER_P push ring again on all three paths.
        sound.setChecked(true);
        jpush("notification_arrived", event("ORDER_P"));
        aliyun("notification", event("ORDER_P"));
        getui(getuiMessage("{\"custom_content\":{\"event\":\"ORDER_P\"}}"));
        assertTrue(PushMessageReceiver.mRingtone.isPlaying());
        assertTrue(AliyunMessageReceiver.mRingtone.isPlaying());
        assertTrue(MyIntentService.mRingtone.isPlaying());
    }
}
