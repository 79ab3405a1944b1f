/*
 * accept() builds a request activity and checks that the fragment tagged fragment_edit_name is
 * exactly the given dialog class. It then presses the dialog's positive button, checks that the
 * host is finishing, and returns the activity the button started. The test runs it once for each
 * request activity.
 */
package com.taldedex.screenoffkeepplaying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each request activity shows its dialog, whose button opens the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PermissionDialogsTest {

    private Intent accept(Class<? extends AppCompatActivity> request, Class<?> dialog) {
        AppCompatActivity activity = Robolectric.buildActivity(request).setup().get();
        // getClass() must match exactly, so a subclass would not pass for its parent.
        assertEquals(dialog, activity.getSupportFragmentManager().findFragmentByTag("fragment_edit_name").getClass());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's dismissal goes through the main looper, and onDismiss is what finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void requestDialogsOpenTheirSettingsAndLeaveNothingBehind() {
        Intent overlay = accept(Overlay_request_Activity.class, OverlayDialog.class);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The URI names the app's own package.
        assertEquals("package:com.taldedex.screenoffkeepplaying", overlay.getDataString());
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, accept(Usage_request_activity.class, UsageDialog.class).getAction());
    }
}
