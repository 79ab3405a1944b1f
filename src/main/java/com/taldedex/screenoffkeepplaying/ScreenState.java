/*
 * Reacts the same way to every broadcast it gets, without reading the action: it starts
 * Set_screen_off with the extra power_button_pressed set to true.
 */
package com.taldedex.screenoffkeepplaying;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by Set_screen_off for the screen going off or on. Either way the power button was
 * pressed, so the service is told to restore the screen and stop.
 */
public class ScreenState extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, Set_screen_off.class);
        i.putExtra("power_button_pressed", true);
        context.startService(i);
    }
}
