/*
 * Lets the user choose the overlay size with a seek bar, previewing it live on an image. The
 * chosen value is saved as "chathead_size" in the "Settings" preferences. ChatHead reads its size
 * only in onCreate, so saving stops and restarts that service if it is running; otherwise the
 * value only takes effect the next time it starts. onCreate sets the seek bar to 50, then onResume
 * replaces that with the stored value.
 */
package com.taldedex.screenoffkeepplaying;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class ChatHeadSize extends AppCompatActivity {
    private SeekBar  myseekbar;
    private Button savebutton;
    private TextView size_value_txt;
    private DisplayMetrics metrics;
    private int chatheadsizeint;
    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;
    private ImageView mylogo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_head_size);

        ActionBar actionBar = getSupportActionBar();
        try {
            actionBar.setLogo(R.drawable.small_logo);
            actionBar.setTitle("   "+getResources().getString(R.string.chatheadtitle));
        } catch (NullPointerException e) {e.printStackTrace();}
        actionBar.setDisplayUseLogoEnabled(true);actionBar.setDisplayShowHomeEnabled(true);

        sp=getSharedPreferences("Settings", Context.MODE_PRIVATE);
        spedit=sp.edit();
        metrics= getResources().getDisplayMetrics();

        myseekbar=(SeekBar) findViewById(R.id.seek_bar);
        savebutton=(Button) findViewById(R.id.button_chathead);
        size_value_txt=(TextView) findViewById(R.id.SizeValue);
        mylogo=(ImageView) findViewById(R.id.chathead);


        savebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously before the restart, so the new ChatHead's onCreate
                // already sees the new size.
                spedit.putInt("chathead_size",chatheadsizeint); spedit.commit();
                Intent i = new Intent(getApplicationContext(), ChatHead.class);
                if(isMyServiceRunning(ChatHead.class)) {
                    stopService(i);startService(i);
                }
                Toast.makeText(getApplicationContext(),"Ok !",Toast.LENGTH_SHORT).show();
            }
        });

        myseekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The save button stores this field, so saving without touching the bar stores
                // whatever onResume set.
                chatheadsizeint=progress;
                size_value_txt.setText(String.valueOf(progress));
                // The preview uses the same formula as ChatHead, dp converted plus 20 pixels. For
                // example, progress 60 at density 2.0 gives 140 px.
                mylogo.getLayoutParams().height=(toPixels(progress,metrics)+20);
                mylogo.getLayoutParams().width=(toPixels(progress,metrics)+20);

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        myseekbar.setProgress(50);
    }


    @Override
    protected void onResume(){
        super.onResume();
        // An unset key passes the range check with default 0, and the inner read then falls back
        // to 50. A stored 120 shows as 120, while an out-of-range value resets to 50.
        if (sp.getInt("chathead_size",0)<=150 && sp.getInt("chathead_size",0)>=0){myseekbar.setProgress(sp.getInt("chathead_size",50));} else {myseekbar.setProgress(50);}
    }

    public static int toPixels(int dp, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    /**
     * Matches by fully qualified class name against the services the ActivityManager reports as
     * running.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
