/*
 * Shows a three-slide introduction: a greeting with the logo, a permission slide and a closing
 * text. When the user finishes, it saves intro_ok = true in the "Settings" preferences. Back
 * presses are ignored, so the intro cannot be dismissed with the back button.
 */
package com.taldedex.screenoffkeepplaying;

import agency.tango.materialintroscreen.MaterialIntroActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;

public class Intro extends  MaterialIntroActivity {
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefs_edit;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs=getSharedPreferences("Settings", Context.MODE_PRIVATE);
        prefs_edit=prefs.edit();

        SimpleTextSlide first = new SimpleTextSlide();
        first.set_text(getResources().getString(R.string.saluto_iniziale));
        first.set_img(R.drawable.logo_home_new);
        first.backgroundColor();first.buttonsColor();

        SimpleTextSlide last = new SimpleTextSlide();
        last.show_image(false);
        last.set_text(getString(R.string.setup_ok));

        addSlide(first);
        addSlide(new PermissionSlide());
        addSlide(last);
    }
    @Override
    public void onFinish() {
        super.onFinish();
        // commit writes synchronously, so the flag is stored before the activity closes.
        prefs_edit.putBoolean("intro_ok",true);
        prefs_edit.commit();
    }

    @Override
    public void onBackPressed() {
    }

}
