/*
 * Service that covers the display with a full-screen black overlay window and removes it after a
 * set number of taps. onCreate builds the overlay, the window params, the screen-state receiver
 * and the proximity listener once per instance. onStartCommand either removes the overlay
 * (turn_on_screen) or shows it (turn_off_screen), depending on the power_button_pressed extra.
 * While the overlay is shown, a banner and logo appear; 6 seconds later remove_banner hides them
 * and drops the window brightness. Showing the overlay stops Check_running_apps, and removing it
 * restarts that service if autostart is on, then stops this service.
 */
package com.taldedex.screenoffkeepplaying;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Set_screen_off extends Service implements SensorEventListener{

    private SensorManager sensorManager;
    private Sensor mProximity;
    /**
     * near is true while the proximity sensor reads 0, and taps are then ignored.
     */
    private Boolean near = false;
    private WindowManager windowManager;
    private RelativeLayout mylayout;
    private WindowManager.LayoutParams params;
    private BroadcastReceiver mReceiver;
    private AdView banner;
    private AdRequest adRequest;
    private ImageView mylogo;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefs_edit;
    private int taps;
    private LayoutInflater myinflater;
    private View xml_ads_layout;
    private Handler adshandler;
    private Runnable myrunnable;


    @Override
    public void onCreate() {

        super.onCreate();

        adshandler = new Handler();
        myrunnable = new Runnable() {
            @Override
            public void run() {
                remove_banner();
            }
        };


        prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        prefs_edit = prefs.edit();

        // The tap count is read once per service instance, so a change in settings applies from
        // the next start.
        taps = prefs.getInt("number_of_taps", 2);

        //creo il layout qui perche se no devo fare 2 volte le stesse cose sia in turnon che in turn off

        mylayout = new RelativeLayout(this);
        mylayout.setBackgroundColor(Color.BLACK);

        myinflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        xml_ads_layout = myinflater.inflate(R.layout.ads_layout, null);
        banner = (AdView) xml_ads_layout.findViewById(R.id.adView);
        mylogo = (ImageView) xml_ads_layout.findViewById(R.id.logo_home);
        adRequest = new AdRequest.Builder().build();


        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // The full-size system window draws above other apps, which needs overlay permission on
        // API 23+.
        params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);


        // This assignment replaces the flags passed to the constructor; KEEP_SCREEN_ON stops the
        // display from timing out while the overlay is up.
        params.flags = WindowManager.LayoutParams.FLAG_DITHER | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.gravity = Gravity.CENTER;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;


        //listener spegnimento e accensione schermo

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenState();
        registerReceiver(mReceiver, filter);


        //sensore prossimita

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            mProximity = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        if (mProximity != null) {
            sensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
        }


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        // A true extra removes the overlay; anything else, including a missing extra, shows it
        // when overlays can be drawn, and otherwise opens the request activity.
        if (intent.getBooleanExtra("power_button_pressed", false)) {
            turn_on_screen();
        } else {
            if(check_overlay_permission() ==0 | check_overlay_permission() ==2){
                turn_off_screen();
            }
            else{
                Intent i = new Intent(getApplicationContext(), Overlay_request_Activity.class);
                // NEW_TASK is required when a service context starts an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }



        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }


    /* turn off screen funtion */

    private void turn_off_screen() {

        //spengo schermo e avvio ads+listener

        Intent i = new Intent(getApplicationContext(), Check_running_apps.class);
        i.putExtra("screen_off", true);
        getApplicationContext().stopService(i);



        load_banner();

        //crea e aggiunge il layout

        try {
            // addView throws IllegalStateException if the ads layout already has a parent, as on a
            // second start while the overlay is shown; the existing child is kept.
            mylayout.addView(xml_ads_layout, params);
        } catch (IllegalStateException e) {
        }
        //su tocco = ripristina schermata
        mylayout.setOnTouchListener(new OnTouchMultipleTapListener() {
            @Override
            public void onMultipleTapEvent(MotionEvent e, int numberOfTaps) {
                // Restores only on an exact tap count while the sensor is absent or uncovered;
                // with taps = 2, only a report of exactly 2 taps restores.
                if (numberOfTaps == taps && (!near | mProximity == null)) {
                    turn_on_screen();
                }
            }

        });


        try {
            // If adding the window fails, the exception is printed and no overlay appears, but the
            // service keeps running.
            windowManager.addView(mylayout, params);
        } catch (SecurityException e) {
            e.printStackTrace();

        } catch (IllegalStateException illegalstat) {
            illegalstat.printStackTrace();

        }

        // After 6000 ms, remove_banner hides the ads and dims the window; turn_on_screen cancels
        // this callback if the overlay goes away first.
        adshandler.postDelayed(myrunnable,6000);



    }


    /*RIPRISTINA SCHERMATA NORMALE*/


    private void turn_on_screen() {


       if(prefs.getBoolean("autostart",false)){
            Intent i = new Intent(getApplicationContext(), Check_running_apps.class);
            i.putExtra("screen_off", false);
            getApplicationContext().startService(i);
        }


        // isShown is false when the overlay was never added, so removeView is skipped in that
        // case.
        if (mylayout.isShown()) {
            mylayout.removeAllViews();
            windowManager.removeView(mylayout);
            adshandler.removeCallbacks(myrunnable);


        }



        try {
            sensorManager.unregisterListener(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // stopSelf leads to onDestroy, which unregisters the sensor listener again and the
        // screen-state receiver.
        stopSelf();

    }

    private void remove_banner() {

        if (banner.isShown()) {
            banner.destroy();
            banner.setVisibility(View.GONE);
        }
        if (mylogo.isShown()) {
            mylogo.setVisibility(View.GONE);
        }

        // OFF is the lowest window brightness. load_banner sets NONE again, meaning no override, so
        // system brightness applies.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
        windowManager.updateViewLayout(mylayout, params);


    }

    private void load_banner() {


        // load_banner runs before windowManager.addView, so this brightness value takes effect
        // when the window is added.
        params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        banner.setVisibility(View.VISIBLE);
        mylogo.setVisibility(View.VISIBLE);
        Thread t = new Thread(new Runnable() {
            public void run() {
                banner.loadAd(adRequest);
            }
        });
        t.run();


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            sensorManager.unregisterListener(this);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(mReceiver);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

    }


    //classi per sensore prossimita

    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // Only a reading of exactly 0 counts as near; any other distance counts as far.
            near = event.values[0]== 0;
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    private int check_overlay_permission() {
        boolean overlay_result = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                overlay_result = Settings.canDrawOverlays(getApplicationContext());
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !overlay_result) {
                return 1;
            } else {
                return 2;
            }
        }


    }
}
