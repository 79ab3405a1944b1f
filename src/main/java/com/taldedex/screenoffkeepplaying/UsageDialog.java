/*
 * Only the three hooks change. The button and the closing of the host activity come from
 * OverlayDialog, and this intent carries no package URI.
 */
package com.taldedex.screenoffkeepplaying;

import android.content.Intent;
import android.provider.Settings;

/**
 * Asks for usage access, as OverlayDialog asks for the overlay permission; its button opens the
 * usage-access settings.
 */
public class UsageDialog extends OverlayDialog {
    @Override
    int title() {
        return R.string.usage_title;
    }

    @Override
    int message() {
        return R.string.usage_message;
    }

    @Override
    Intent settings() {
        return new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    }
}
