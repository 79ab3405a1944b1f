/*
 * Builds an alert from three package-private hooks, title(), message() and settings(), which
 * subclasses override to ask for other access. The positive button starts the intent that
 * settings() returns. Every dismissal, whether after the button or any other way, finishes the
 * host activity.
 */
package com.taldedex.screenoffkeepplaying;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Asks for the overlay permission; its button opens the system screen that grants it. Once the
 * dialog is done, its host activity finishes, so no blank screen stays behind.
 */
public class OverlayDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title())
                .setMessage(message())
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(settings());
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity() is null once the fragment is detached, and the check avoids a crash in
        // that case.
        if (getActivity() != null) getActivity().finish();
    }

    int title() {
        return R.string.perm_title;
    }

    int message() {
        return R.string.overlay_message;
    }

    Intent settings() {
        // The package: URI opens the overlay setting for this app alone.
        return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));
    }
}
