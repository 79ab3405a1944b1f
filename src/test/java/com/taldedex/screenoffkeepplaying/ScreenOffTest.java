/*
 * Runs Set_screen_off with the overlay permission granted and the tap count set to 2. blackOut()
 * starts the service and returns its single window. tap() sends a run of taps, then waits out the
 * double-tap timeout so the listener reports them as one sequence. The last two tests check the
 * quick-settings tile and the launcher shortcut, which only start the service.
 */
package com.taldedex.screenoffkeepplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** The black overlay, and the tile and launcher shortcut that start it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {

    private Application app;
    private ShadowApplication shadowApp;
    private ServiceController<Set_screen_off> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        ShadowSettings.setCanDrawOverlays(true);
        // Two taps end the black-out in these tests.
        app.getSharedPreferences("Settings", 0).edit().putInt("number_of_taps", 2).commit();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View blackOut() {
        // The controller is kept in service so that a later intent can reach the same instance.
        service = Robolectric.buildService(Set_screen_off.class, new Intent(app, Set_screen_off.class)).create().startCommand(0, 1);
        assertEquals(1, windows().size());
        return windows().get(0);
    }

    private void tap(View overlay, int times) {
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
            // The 50 ms gap between taps stays under the double-tap timeout, so the taps join one
            // sequence.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Waiting the full timeout lets the pending report run; the next tap() call then starts a
        // new sequence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout()));
    }

    @Test
    public void overlayDimsAfterSixSecondsAndTheSetTapsRemoveIt() {
        app.getSharedPreferences("Settings", 0).edit().putBoolean("autostart", true).commit();
        View overlay = blackOut();
        // With autostart on, showing the overlay stops the app monitor; the monitor is started
        // again once the overlay goes.
        assertEquals(Check_running_apps.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        View banner = overlay.findViewById(R.id.adView);
        View logo = overlay.findViewById(R.id.logo_home);
        assertTrue(banner.isShown() && logo.isShown());

        // After six seconds the banner and logo hide and the window brightness drops to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, logo.getVisibility());
        assertEquals(0f, ((WindowManager.LayoutParams) overlay.getLayoutParams()).screenBrightness, 0f);

        tap(overlay, 2);
        // Two taps match the stored count, so the window goes and the service stops itself.
        assertTrue(windows().isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(Check_running_apps.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void onlyTheExactTapCountRemovesTheOverlay() {
        View overlay = blackOut();
        tap(overlay, 1);
        // One tap and then three form two sequences, and neither is 2, so the overlay stays.
        tap(overlay, 3);
        assertEquals(1, windows().size());
    }

    @Test
    public void screenGoingOffRemovesTheOverlay() {
        blackOut();
        // The overlay service registered a receiver for screen-off. Idling delivers the broadcast,
        // and the receiver starts the service again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent fromReceiver = shadowApp.getNextStartedService();
        // Feeding that intent, which carries power_button_pressed, to the running service as start
        // 2 removes the overlay.
        service.withIntent(fromReceiver).startCommand(0, 2);
        assertTrue(windows().isEmpty());
    }

    @Test
    public void withoutOverlayPermissionItAsksForIt() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without the permission, no window is added and the overlay request activity opens
        // instead.
        Robolectric.buildService(Set_screen_off.class, new Intent(app, Set_screen_off.class)).create().startCommand(0, 1);
        assertTrue(windows().isEmpty());
        assertEquals(Overlay_request_Activity.class.getName(),
                shadowApp.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tileIsInactiveAndATapBlacksOutAndClosesThePanel() {
        // The full name is needed because the platform Tile class is imported.
        com.taldedex.screenoffkeepplaying.Tile tile = Robolectric.setupService(com.taldedex.screenoffkeepplaying.Tile.class);
        tile.onStartListening();
        // Once listening, the tile shows as inactive.
        assertEquals(Tile.STATE_INACTIVE, tile.getQsTile().getState());
        tile.onClick();
        assertEquals(Set_screen_off.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS,
                shadowApp.getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void launcherShortcutBlacksOutAndFinishes() {
        service_launcher launcher = Robolectric.buildActivity(service_launcher.class).setup().get();
        // The shortcut activity starts the service and finishes itself during setup.
        assertTrue(launcher.isFinishing());
        assertEquals(Set_screen_off.class.getName(),
                shadowApp.getNextStartedService().getComponent().getClassName());
    }
}
