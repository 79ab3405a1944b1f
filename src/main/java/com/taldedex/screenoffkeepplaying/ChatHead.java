/*
 * Draws a round image as a floating overlay window above other apps and lets the user drag it.
 * onCreate reads the size and the last saved position from the "Settings" preferences, builds the
 * window layout, attaches a touch listener and adds the view. If adding the view fails with a
 * runtime error other than SecurityException, it opens Overlay_request_Activity instead. The touch
 * listener moves the window while dragging. A release within 150 ms of touch-down counts as a tap
 * and starts Set_screen_off. On release the window can snap to a side edge, and its position is
 * saved. onDestroy removes the view only if it is attached.
 */
package com.taldedex.screenoffkeepplaying;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

public class ChatHead extends Service
{
    private WindowManager windowManager;
    private ImageView chatHead;
    private WindowManager.LayoutParams params,xparams;
    private int size;
    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.round_logo_new);


        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        sp=getSharedPreferences("Settings", Context.MODE_PRIVATE);
        spedit=sp.edit();

        // Only stored values from 0 to 150 are used, and the default of 300 falls outside that
        // range, so an unset size gives 50 dp. In range, the value is converted from dp and then
        // 20 pixels are added, not 20 dp. For example, 100 at density 2.0 gives 200 + 20 = 220 px.
        if (sp.getInt("chathead_size",300)<=150 && sp.getInt("chathead_size",300)>=0){size=toPixels(sp.getInt("chathead_size",0),metrics)+20;} else {size=toPixels(50,metrics);}

        params = new WindowManager.LayoutParams(size, size,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // With a top-left anchor, x and y are pixel offsets from the screen's top-left corner,
        // which the drag and snap arithmetic below depend on.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Back where the last release left it.
        params.x = sp.getInt("paramx", 0);
        params.y = sp.getInt("paramy", 0);

        xparams=new WindowManager.LayoutParams(toPixels(50,metrics), toPixels(50,metrics),
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        // Anchored bottom-center, so y is measured up from the bottom edge and places the 50 dp
        // square 20 dp above it.
        xparams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        xparams.x = 0;
        xparams.y = toPixels(20,metrics);

        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // These hold the window position and finger position captured at touch-down, and every
            // move is computed relative to them.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;
            private long starttime;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        starttime=System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_UP:
                        // un tocco breve spegne lo schermo
                        if (System.currentTimeMillis()-starttime < 150){
                            Intent i = new Intent(getApplicationContext(), Set_screen_off.class);
                            startService(i);
                        }
                        // The snap decision uses the finger's release X, not the window's
                        // position. On a 1080 px wide screen, a release left of 360 snaps to x =
                        // 0, right of 720 snaps to 1080 - size, and anything between leaves x
                        // unchanged.
                        if (sp.getBoolean("magnetic",false)){
                            if (event.getRawX() < (metrics.widthPixels/3)) {params.x = 0;windowManager.updateViewLayout(chatHead, params);}
                            else if (event.getRawX() > (metrics.widthPixels - (metrics.widthPixels/3))) {params.x = metrics.widthPixels-size;windowManager.updateViewLayout(chatHead, params);}
                        }

                        spedit.putInt("paramx",params.x);spedit.putInt("paramy",params.y);spedit.commit();

                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // For example, with the window at x = 100 and touch-down at rawX 300, a
                        // move to rawX 350 gives x = 150.
                        params.x = initialX + (int) (event.getRawX() - initialTouchX);
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(chatHead, params);

                        return true;
                }
                // Any other action is reported as not handled.
                return false;
            }
        });


        // SecurityException is a subclass of RuntimeException, so it must be caught first. It is
        // only logged, and every other runtime failure from addView sends the user to the
        // permission screen.
        try {
            windowManager.addView(chatHead, params);
        }catch (SecurityException e) {
            e.printStackTrace();
        }
        catch (RuntimeException e) {
            Intent i = new Intent(getApplicationContext(), Overlay_request_Activity.class);
            // A service has no task of its own, so NEW_TASK is needed to start an activity from
            // it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(i);

        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The attachment check covers the case where addView failed, so removeView is never called
        // for a view that was never added.
        if (chatHead != null) if (chatHead.isAttachedToWindow()) windowManager.removeView(chatHead);
    }

    /**
     * Scales dp by the screen density and truncates the result. For example, 50 dp at density 3.0
     * gives 150 px.
     */
    public static int toPixels(int dp, DisplayMetrics metrics) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }
    private int check_overlay_permission(){
        //return 0 per le versioni precedenti alla 23
        //return 1 se non ci sono permessi
        //return 2 se i permessi ci sono
        boolean overlay_result=false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return 0;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Settings.canDrawOverlays only exists from API 23, which this guard ensures.
            overlay_result=Settings.canDrawOverlays(getApplicationContext());
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !overlay_result) {
            return 1;}
        else {
            return 2;
        }
    }
}
