/*
 * Polls once a second to find the most recently used app, starting the ChatHead overlay when that
 * app's package name contains the YouTube package and stopping it otherwise. Polling is driven by
 * onStartCommand through the "screen_off" extra. A true value while the timer runs stops it, and
 * any other combination starts it if it is not already running. Intents without the extra are
 * ignored. onDestroy cancels the timer before stopping ChatHead, so no pending tick can start the
 * overlay again.
 */
package com.taldedex.screenoffkeepplaying;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.List;
import java.util.SortedMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

public class Check_running_apps extends Service {

    String app;
    /**
     * Tracks whether a Timer exists, and start and stop keep it in step with timer being non-null.
     */
    boolean timer_running=false;
    private Timer timer;
    private TimerTask timerTask;
    private SharedPreferences sp;
    private SharedPreferences.Editor spedit;


    public Check_running_apps() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        sp=getSharedPreferences("Settings", Context.MODE_PRIVATE);
        spedit=sp.edit();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A sticky restart delivers a null intent, and then polling stays off until a new command
        // with the extra arrives.
        if (intent!=null) {
            if (intent.hasExtra("screen_off")) {
                // A false extra while the timer runs does nothing, and a true extra while it is
                // stopped starts it.
                if (intent.getBooleanExtra("screen_off", false) && timer_running) {
                    stop();
                } else {if(!timer_running) start(); }       //lancia timer se non è stato già lanciato
            }
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }


    private boolean isscreenon ()
    //check se lo schermo è acceso
    {
        boolean result;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Uses isInteractive from API 20 and isScreenOn below it.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH && powerManager.isInteractive() || Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT_WATCH && powerManager.isScreenOn()){
            result=true;
        } else result=false;
        return result;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // The monitoring is stopped first so no later tick restarts the overlay after it stops.
        stop();
        stopService(new Intent(getApplicationContext(), ChatHead.class));
    }

    public void start()
    {
        // The null check prevents a second Timer from polling in parallel.
        if (timer==null) {
            timer = new Timer();
            timerTask = CreateTimerTask();
            // The first check runs after 200 ms and then every 1000 ms. Fixed-rate scheduling
            // catches up on runs that were delayed.
            timer.scheduleAtFixedRate(timerTask, 200, 1000);
            timer_running=true;
        }
    }

    public void stop()
    {
        if (timer != null)
        {
            timer.cancel();
            timer.purge();
        }
        if (timerTask != null) timerTask.cancel();
        // A cancelled Timer cannot schedule new tasks, so it is dropped here and start builds a
        // fresh one.
        timer=null;timer_running=false;
    }

    private TimerTask CreateTimerTask()
    {
        timerTask = new TimerTask()
        {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                        UsageStatsManager mUsageStatsManager = (UsageStatsManager) getApplicationContext().getSystemService(Context.USAGE_STATS_SERVICE);
                        long time = System.currentTimeMillis();


                            List<UsageStats> stats=null;
                            //analizza ultimi 10 secondi
                            stats = mUsageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 10000, time);

                            if (stats != null) {
                                // Keyed by last-used time, so lastKey gives the most recent app.
                                // Two apps with the same timestamp keep only the one iterated
                                // last.
                                SortedMap<Long, UsageStats> mySortedMap = new TreeMap<Long, UsageStats>();
                                for (UsageStats usageStats : stats) {
                                    mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                                }

                                if (mySortedMap != null && !mySortedMap.isEmpty()) {
                                    // startService on a service that is already running does not
                                    // run its onCreate again, so repeated ticks do not add another
                                    // overlay.
                                    if (mySortedMap.get(mySortedMap.lastKey()).getPackageName().contains("com.google.android.youtube")){
                                        startService(new Intent(getApplicationContext(), ChatHead.class));
                                    }
                                    else {
                                        stopService(new Intent(getApplicationContext(),ChatHead.class));
                                    }
                                }
                            }

                }
                //versioni API inferiori alla 21
                else {
                    ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    // Takes the package of the top activity in the single most recent task.
                    String packagename = am.getRunningTasks(1).get(0).topActivity.getPackageName();
                    if ((packagename!=null) && (packagename.equals("com.google.android.youtube"))){
                        startService(new Intent(getApplicationContext(), ChatHead.class));
                    }
                    else {
                        stopService(new Intent(getApplicationContext(),ChatHead.class));
                    }
                }
            }

        };
        return timerTask;
    }
}
