/*
 * Intro slide that blocks moving on until the overlay permission is in place. Its button opens the
 * system overlay-permission screen for this package. When the user comes back, onResume checks
 * again: if overlays can be drawn, or the OS is below API 23, it hides the button, changes the
 * text and lets canMoveFurther return true. Until then, the intro library shows the error message
 * instead of advancing.
 */
package com.taldedex.screenoffkeepplaying;

import agency.tango.materialintroscreen.SlideFragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class PermissionSlide extends SlideFragment {


    Button perm_btn;
    TextView text;
    TextView first_text;
    /**
     * can_move starts false, and only onResume sets it to true; nothing resets it.
     */
    Boolean can_move = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permission_frag,container,false);
        perm_btn = (Button) view.findViewById(R.id.perm_btn);
        text = (TextView) view.findViewById(R.id.second_text);
        first_text = (TextView) view.findViewById(R.id.first_text);

        first_text.setTextColor(Color.WHITE);
        text.setTextColor(Color.WHITE);

        perm_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package: URI opens the permission page for this app directly instead of the
                // general list.
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getContext().getPackageName()));
                startActivity(myIntent);
            }
        });

        return view;
    }



    @Override
    public int backgroundColor() {
        return R.color.colorPrimary;
    }

    @Override
    public int buttonsColor() {
        return R.color.colorPrimaryDark;
    }

    @Override
    public boolean canMoveFurther() {
        return can_move;
    }

    @Override
    public String cantMoveFurtherErrorMessage() {
        return "Give Permission First";
    }


    @Override
    public void onResume(){
        super.onResume();
        // 0 (below API 23) and 2 (granted) unlock the slide; 1 leaves it locked with the button
        // visible.
        if (check_overlay_permission()==0 | check_overlay_permission()==2 ){
            perm_btn.setVisibility(View.GONE);
            text.setText("Permission seems Ok, Let's go!");
            can_move = true;
        }
    }

    private int check_overlay_permission() {
        boolean overlay_result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlay_result = Settings.canDrawOverlays(getContext());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !overlay_result) {
                return 1;
            } else {
                return 2;
            }
        }


    }
}
