/*
 * Drives the main screen and the services it controls under Robolectric, and reads the outcome
 * from shadows: started and stopped services and activities, posted notifications, added windows
 * and the Settings preferences. setUp marks the intro done and grants the overlay permission, so
 * each launch lands on the main screen. Tests that need a missing permission take it back before
 * launching. toggle() reads the controller that launch() sets, so launch() must come first.
 */
package com.taldedex.screenoffkeepplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** What the main screen turns on, and the rules between its switches. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private ShadowApplication shadowApp;
    private SharedPreferences prefs;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        prefs = app.getSharedPreferences("Settings", 0);
        // Without intro_ok, MainActivity starts Intro first.
        prefs.edit().putBoolean("intro_ok", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private MainActivity launch() {
        // Launching through the launcher intent also checks that MainActivity is the app's entry
        // point.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), name(launcher));
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    private Switch toggle(int id, boolean on) {
        Switch button = (Switch) controller.get().findViewById(id);
        // setChecked calls the switch's change listener only when the state actually changes, as a
        // user tap would.
        button.setChecked(on);
        return button;
    }

    private static String name(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private void usageAccess(int mode) {
        // Sets the usage-stats app-op for this uid and package. Here MODE_DEFAULT acts as not
        // granted and MODE_ALLOWED as granted.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), mode);
    }

    private List<View> windows() {
        // Every view added to the window manager, in the order added; overlay windows such as the
        // chat head land here.
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void notificationSwitchPostsTheShortcutAndOnResumeRestoresIt() {
        launch();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        toggle(R.id.notification_tunoff_switch, true);
        // The shortcut is posted with id 0.
        Notification shortcut = shadowOf(manager).getNotification(0);
        assertTrue((shortcut.flags & Notification.FLAG_NO_CLEAR) != 0);
        // Tapping the notification starts the Set_screen_off service rather than an activity.
        assertTrue(shadowOf(shortcut.contentIntent).isServiceIntent());
        assertEquals(Set_screen_off.class.getName(), name(shadowOf(shortcut.contentIntent).getSavedIntent()));

        toggle(R.id.notification_tunoff_switch, false);
        assertEquals(0, shadowOf(manager).size());
        // Storing the flag without touching the switch shows that onResume rebuilds the
        // notification from the preference alone.
        prefs.edit().putBoolean("notification", true).commit();
        controller.pause().resume();
        assertNotNull(shadowOf(manager).getNotification(0));
    }

    @Test
    public void missingPermissionsOpenTheirRequestsAndResumeTurnsTheSwitchesOff() {
        ShadowSettings.setCanDrawOverlays(false);
        usageAccess(AppOpsManager.MODE_DEFAULT);
        launch();
        // With both permissions missing, the notification switch and the chat head switch each
        // open the overlay request.
        toggle(R.id.notification_tunoff_switch, true);
        assertEquals(Overlay_request_Activity.class.getName(), name(shadowApp.getNextStartedActivity()));
        toggle(R.id.chathead_switch, true);
        assertEquals(Overlay_request_Activity.class.getName(), name(shadowApp.getNextStartedActivity()));
        // Autostart asks for usage access first; once that is granted, the next attempt asks for
        // the overlay permission.
        toggle(R.id.autostart_switch, true);
        assertEquals(Usage_request_activity.class.getName(), name(shadowApp.getNextStartedActivity()));
        usageAccess(AppOpsManager.MODE_ALLOWED);
        // Switching off first makes the next setChecked(true) a real change, whatever state the
        // request left the switch in.
        toggle(R.id.autostart_switch, false);
        toggle(R.id.autostart_switch, true);
        assertEquals(Overlay_request_Activity.class.getName(), name(shadowApp.getNextStartedActivity()));

        controller.pause().resume();
        // onResume cleared all three flags. The defaults of true make a missing key fail the check
        // too.
        assertFalse(prefs.getBoolean("notification", true) || prefs.getBoolean("chathead", true) || prefs.getBoolean("autostart", true));
        // A second of idling shows that no delayed service start was left queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(null, shadowApp.getNextStartedService());
    }

    @Test
    public void tapsSpinnerStoresPositionPlusOneAndShowsTheStoredCount() {
        Spinner taps = (Spinner) launch().findViewById(R.id.number_of_taps_spinner);
        // Position 1, meaning two taps, is shown when no count is stored.
        assertEquals(1, taps.getSelectedItemPosition());
        taps.setSelection(2);
        // Spinner selection callbacks arrive through the main looper, so idling is needed before
        // reading the preference.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 is stored as 3 taps: the count is the position plus one.
        assertEquals(3, prefs.getInt("number_of_taps", 0));
        prefs.edit().putInt("number_of_taps", 5).commit();
        controller.pause().resume();
        // The reverse happens on resume: a stored 5 selects position 4.
        assertEquals(4, taps.getSelectedItemPosition());
    }

    @Test
    public void chatHeadSwitchStartsTheHeadLaterAndStopsIt() {
        View sizeRow = launch().findViewById(R.id.chathead_size_btn_riga);
        toggle(R.id.chathead_switch, true);
        assertEquals(View.VISIBLE, sizeRow.getVisibility());
        // The size row appears at once, but the head service has not started yet.
        assertEquals(null, shadowApp.getNextStartedService());
        // It starts only after a delay of at most 300 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ChatHead.class.getName(), name(shadowApp.getNextStartedService()));

        toggle(R.id.chathead_switch, false);
        assertEquals(View.GONE, sizeRow.getVisibility());
        // Turning the switch off stops ChatHead and hides the row again.
        assertEquals(ChatHead.class.getName(), name(shadowApp.getNextStoppedService()));
    }

    @Test
    public void chatHeadAndAutostartExcludeEachOther() {
        launch();
        Switch head = toggle(R.id.chathead_switch, true);
        Switch autostart = toggle(R.id.autostart_switch, true);
        // Enabling autostart turned the head off, both in the view and in the preferences; the
        // next lines check the reverse.
        assertFalse(head.isChecked() || prefs.getBoolean("chathead", true));
        toggle(R.id.chathead_switch, true);
        assertFalse(autostart.isChecked() || prefs.getBoolean("autostart", true));
    }

    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; each call builds a fresh event with meta state 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void chatHeadIsSizedPlacedDraggedAndTapped() throws InterruptedException {
        // xhdpi sets density 2, so every width below is twice its dp value.
        prefs.edit().putInt("chathead_size", 50).putInt("paramx", 30).putInt("paramy", 40).commit();
        ServiceController<ChatHead> service = Robolectric.buildService(ChatHead.class).create();
        View head = windows().get(0);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) head.getLayoutParams();
        // A stored size of 50 gives 120 px, which is 60 dp.
        assertEquals(120, params.width);
        // The stored paramx and paramy place the window.
        assertEquals(30, params.x);
        assertEquals(40, params.y);

        touch(head, MotionEvent.ACTION_DOWN, 100, 100);
        // A down and an up at the same spot make a tap, which starts Set_screen_off.
        touch(head, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(Set_screen_off.class.getName(), name(shadowApp.getNextStartedService()));

        touch(head, MotionEvent.ACTION_DOWN, 100, 100);
        Thread.sleep(200);
        touch(head, MotionEvent.ACTION_MOVE, 150, 160);
        touch(head, MotionEvent.ACTION_UP, 150, 160);
        // Moving by (50, 60) px makes this a drag: nothing starts, and the offset is added to the
        // stored position, 30 + 50 = 80 and 40 + 60 = 100.
        assertEquals(null, shadowApp.getNextStartedService());
        assertEquals(80, prefs.getInt("paramx", 0));
        assertEquals(100, prefs.getInt("paramy", 0));
        service.destroy();
        // Destroying the service removes its window.
        assertTrue(windows().isEmpty());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void sizeOutsideZeroTo150FallsBackToFifty() {
        prefs.edit().putInt("chathead_size", 0).commit();
        Robolectric.buildService(ChatHead.class).create();
        // 0 is still in range: 20 px, which is 10 dp.
        assertEquals(20, windows().get(0).getLayoutParams().width);

        prefs.edit().putInt("chathead_size", 151).commit();
        Robolectric.buildService(ChatHead.class).create();
        // 151 falls back to 100 px (50 dp), unlike the 120 px a stored 50 gives in the test above.
        // This window is at index 1 because the first head's window stays.
        assertEquals(100, windows().get(1).getLayoutParams().width);
        SeekBar bar = (SeekBar) Robolectric.buildActivity(ChatHeadSize.class).setup().get().findViewById(R.id.seek_bar);
        // The size screen's seek bar falls back to 50 as well.
        assertEquals(50, bar.getProgress());
    }

    @Test
    public void chatHeadSizeScreenPreviewsSavesAndRestartsARunningHead() {
        MainActivity main = launch();
        // The size button and the first menu item both open ChatHeadSize.
        main.findViewById(R.id.chathead_size_btn).performClick();
        assertEquals(ChatHeadSize.class.getName(), name(shadowApp.getNextStartedActivity()));
        shadowOf(main).clickMenuItem(R.id.MENU_1);
        assertEquals(ChatHeadSize.class.getName(), name(shadowApp.getNextStartedActivity()));

        ChatHeadSize screen = Robolectric.buildActivity(ChatHeadSize.class).setup().get();
        ((SeekBar) screen.findViewById(R.id.seek_bar)).setProgress(40);
        // Moving the seek bar updates the label and the preview at once. At the default density, a
        // progress of 40 makes the preview 60 px wide.
        assertEquals("40", ((TextView) screen.findViewById(R.id.SizeValue)).getText().toString());
        assertEquals(60, screen.findViewById(R.id.chathead).getLayoutParams().width);

        // Listing ChatHead as running makes the save button restart it: the button saves the size,
        // stops the head and starts it again.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, ChatHead.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        screen.findViewById(R.id.button_chathead).performClick();
        assertEquals(40, prefs.getInt("chathead_size", 0));
        assertEquals(ChatHead.class.getName(), name(shadowApp.getNextStoppedService()));
        assertEquals(ChatHead.class.getName(), name(shadowApp.getNextStartedService()));
    }

    /**
     * Polls the shadow application in real time, up to 100 times and 50 ms apart (about 5 s in
     * all). It returns the first matching service intent, or throws AssertionError if none
     * appears.
     */
    private Intent awaitService(boolean started) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent intent = started ? shadowApp.getNextStartedService() : shadowApp.getNextStoppedService();
            if (intent != null) return intent;
            Thread.sleep(50);
        }
        throw new AssertionError("no service " + (started ? "started" : "stopped"));
    }

    @Test
    public void autostartShowsTheHeadWhileYouTubeIsTheNewestApp() throws InterruptedException {
        launch();
        toggle(R.id.autostart_switch, true);
        Intent start = shadowApp.getNextStartedService();
        // Turning autostart on starts the Check_running_apps monitor and shows the second size
        // row.
        assertEquals(Check_running_apps.class.getName(), name(start));
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.chathead_size_btn_riga_bis).getVisibility());
        toggle(R.id.autostart_switch, false);
        assertEquals(Check_running_apps.class.getName(), name(shadowApp.getNextStoppedService()));

        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        long now = System.currentTimeMillis();
        // A YouTube entry last used a second ago makes YouTube the newest app, so the monitor
        // starts ChatHead.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.google.android.youtube").setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(now - 1000).build());
        // The monitor is built from the intent the switch sent, then started with flags 0 and
        // start id 1.
        ServiceController<Check_running_apps> monitor = Robolectric.buildService(Check_running_apps.class, start).create().startCommand(0, 1);
        try {
            assertEquals(ChatHead.class.getName(), name(awaitService(true)));
            // A newer entry for another package, last used now, displaces YouTube, and the monitor
            // stops the head.
            usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                    .setPackageName("com.example.other").setFirstTimeStamp(now - 5000).setLastTimeStamp(now).setLastTimeUsed(now).build());
            assertEquals(ChatHead.class.getName(), name(awaitService(false)));
        } finally {
            // Destroying the monitor in finally keeps it from running on into later tests.
            monitor.destroy();
        }
    }

    private void topApp(String packageName) {
        // Makes packageName the only running task, with packageName.Main as its top activity.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(packageName, packageName + ".Main");
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    @Test
    public void belowLollipopTheMonitorFollowsTheFrontTask() throws InterruptedException {
        int sdk = Build.VERSION.SDK_INT;
        // Faking SDK_INT as KitKat sends the monitor down its running-tasks path; finally puts the
        // real value back for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        topApp("com.google.android.youtube");
        Intent start = new Intent(app, Check_running_apps.class).putExtra("screen_off", false);
        ServiceController<Check_running_apps> monitor = Robolectric.buildService(Check_running_apps.class, start).create().startCommand(0, 1);
        try {
            assertEquals(ChatHead.class.getName(), name(awaitService(true)));
            topApp("com.example.other");
            assertEquals(ChatHead.class.getName(), name(awaitService(false)));
        } finally {
            monitor.destroy();
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        MainActivity main = launch();
        // The second menu item shares the app through a chooser that wraps a plain-text send whose
        // text is a Play Store link.
        shadowOf(main).clickMenuItem(R.id.MENU_2);
        Intent chooser = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("https://play.google.com/store/apps/details?id="));
    }
}
