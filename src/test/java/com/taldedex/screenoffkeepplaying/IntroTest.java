/*
 * Walks the first run end to end: MainActivity starts Intro, the overlay permission gates one
 * slide, and the stored intro_ok flag keeps a later MainActivity from starting anything.
 */
package com.taldedex.screenoffkeepplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The first-run intro, opened by MainActivity until it is finished. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void introWaitsForOverlayPermissionAndRunsOnce() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intro.class.getName(), started.getComponent().getClassName());

        ActivityController<Intro> controller = Robolectric.buildActivity(Intro.class, started).setup();
        Intro intro = controller.get();
        // In the intro's layout, the slide container is child 0 and the Next button is child 1 of
        // the content view's root.
        View next = ((ViewGroup) ((ViewGroup) intro.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(intro.getString(R.string.saluto_iniziale), ((TextView) intro.findViewById(R.id.slide_text)).getText().toString());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.slide_img).getVisibility());

        next.performClick();
        // Idling runs the fragment transaction that swaps in the next slide, since commit() only
        // schedules it.
        shadowOf(Looper.getMainLooper()).idle();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Without the overlay permission, the second click meets a slide that cannot move further,
        // so only this toast appears.
        assertEquals("Give Permission First", ShadowToast.getTextOfLatestToast());
        // performClick returns true only when the button has a click listener.
        assertTrue(intro.findViewById(R.id.perm_btn).performClick());
        Intent settings = shadowOf(intro).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + intro.getPackageName(), settings.getDataString());

        // Together with the pause and resume, this mimics coming back from the settings screen
        // with the permission granted.
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(intro.getString(R.string.setup_ok), ((TextView) intro.findViewById(R.id.slide_text)).getText().toString());
        assertEquals(View.GONE, intro.findViewById(R.id.slide_img).getVisibility());

        intro.onBackPressed();
        // Back leaves the intro open; only the button on the last slide finishes it.
        assertFalse(intro.isFinishing());
        next.performClick();
        assertTrue(intro.isFinishing());
        // Finishing stored intro_ok in the Settings file, opened with mode 0 (private).
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Settings", 0).getBoolean("intro_ok", false));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No started activity means the intro is not shown again.
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
