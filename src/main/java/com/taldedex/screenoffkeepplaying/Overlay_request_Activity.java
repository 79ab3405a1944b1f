package com.taldedex.screenoffkeepplaying;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Has no layout of its own. It only hosts OverlayDialog so that services and listeners can show it
 * with startActivity.
 */
public class Overlay_request_Activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the dialog itself.
        if (savedInstanceState == null) showOverlayDialog();
    }

    /* overlay perms popup dialog */
    private void showOverlayDialog() {
        FragmentManager fm = getSupportFragmentManager();
        OverlayDialog overlayDialog = new OverlayDialog();
        overlayDialog.show(fm, "fragment_edit_name");
    }
}
