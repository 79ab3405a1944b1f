/*
 * Activity that starts Set_screen_off without extras, which shows the overlay, and finishes at
 * once without setting any content view.
 */
package com.taldedex.screenoffkeepplaying;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class service_launcher extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = new Intent(this, Set_screen_off.class);
        startService(i);
        finish();

    }
}
