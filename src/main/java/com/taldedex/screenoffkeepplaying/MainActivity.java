/*
 * Settings screen that saves each switch and the tap count to the "Settings" preferences and
 * starts or stops the matching services. Each switch listener writes its key and then does one of
 * two things. It starts the work, which is the sticky notification whose tap starts
 * Set_screen_off, the ChatHead service, or Check_running_apps. Or, when overlay or usage access is
 * missing, it opens a request activity. onResume clears saved switches whose permission is missing
 * and then replays the rest through the switches, so the listeners rebuild the notification and
 * services each time the screen returns. Checking the chat-head switch or the autostart switch
 * unchecks the other.
 */
package com.taldedex.screenoffkeepplaying;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;

public class MainActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * One editor is shared by every listener and by onResume, and each write is followed by
     * commit(), which saves synchronously.
     */
    private  SharedPreferences.Editor prefs_edit;
    private Switch notificationSwitch;

    private Switch autostart;

    private Switch chatheadswitch;

    private Button chathead_size_btn;

    private Button chathead_size_btn_bis;
    private Spinner number_of_taps;


    /**
     * The size row is shown only while the chat-head switch is on; the _bis row is shown only
     * after autostart has started Check_running_apps.
     */
    private RelativeLayout chathead_size_riga;
    private RelativeLayout chathead_size_riga_bis;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_main_layout);


        //action bar
        ActionBar actionBar = getSupportActionBar();
        actionBar.setLogo(R.drawable.small_logo);
        actionBar.setTitle("   Screen Off Keep Playing");
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);




        // These views must be bound before the listeners below are attached and before onResume
        // calls setChecked on them.
        notificationSwitch = (Switch) findViewById(R.id.notification_tunoff_switch);
        chatheadswitch = (Switch) findViewById(R.id.chathead_switch);
        number_of_taps = (Spinner) findViewById(R.id.number_of_taps_spinner);
        autostart = (Switch) findViewById(R.id.autostart_switch);
        chathead_size_btn = (Button) findViewById(R.id.chathead_size_btn);
        chathead_size_riga = (RelativeLayout) findViewById(R.id.chathead_size_btn_riga);

        chathead_size_btn_bis = (Button) findViewById(R.id.chathead_size_btn_bis);
        chathead_size_riga_bis = (RelativeLayout) findViewById(R.id.chathead_size_btn_riga_bis);



        // Set_screen_off reads the same "Settings" file, so the tap count and the autostart flag
        // written here decide how that service behaves.
        prefs = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        prefs_edit = prefs.edit();

        notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs_edit.putBoolean("notification", true);
                    prefs_edit.commit();
                    // check_overlay_permission returns 1 only on API 23+ when overlays are not
                    // allowed; 0 (older OS) and 2 (granted) both let the notification be posted.
                    if(check_overlay_permission() != 1) {
                        NotificationManager notificationManager;
                        Notification n;
                        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        Intent i = new Intent(getApplicationContext(), Set_screen_off.class);
                        // A false power_button_pressed extra makes Set_screen_off show its black
                        // overlay rather than remove it.
                        i.putExtra("power_button_pressed", false);
                        // Request code 0 with FLAG_UPDATE_CURRENT means re-enabling reuses the
                        // same PendingIntent and replaces its extras instead of creating a new
                        // one.
                        PendingIntent pIntent = PendingIntent.getService(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
                        n = new Notification.Builder(getApplicationContext())
                                .setContentTitle("Turn Off the Lights!")
                                .setContentText("Screen Off Keep Playing")
                                .setSmallIcon(R.drawable.small_logo)
                                .setContentIntent(pIntent)
                                .setAutoCancel(false)
                                .setPriority(Notification.PRIORITY_MIN)
                                .setStyle(new Notification.BigTextStyle().bigText(""))
                                .build();
                        // FLAG_NO_CLEAR keeps the notification through a clear-all, and the fixed
                        // id 0 means a repeated notify replaces it rather than adding another.
                        n.flags |= Notification.FLAG_NO_CLEAR;
                        notificationManager.notify(0, n);
                    }else{
                        // The preference stays true here; if the permission is still missing, the
                        // next onResume sets it back to false.
                        startActivity(new Intent(getApplicationContext(), Overlay_request_Activity.class));

                    }
                }
                else{
                    prefs_edit.putBoolean("notification", false);
                    prefs_edit.commit();
                    NotificationManager notificationManager;
                    notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // cancelAll removes every notification posted by this app, not just id 0.
                    notificationManager.cancelAll();
                }
            }
        });


        chatheadswitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    // Unchecking autostart fires its listener, which saves autostart as false,
                    // stops Check_running_apps and hides its size row.
                    autostart.setChecked(false);
                    prefs_edit.putBoolean("chathead",true);
                    chathead_size_riga.setVisibility(View.VISIBLE);
                    prefs_edit.commit();
                    // When overlays are allowed, ChatHead is started 300 ms later through a
                    // Handler on the main thread.
                    if(check_overlay_permission() != 1) {
                        final Handler delay = new Handler();
                        delay.postDelayed(new Runnable(){
                            public void run() {
                                startService(new Intent(getApplicationContext(), ChatHead.class));
                            }
                        },300);
                    }else{
                        startActivity(new Intent(getApplicationContext(), Overlay_request_Activity.class));
                    }

                }
                else {
                    prefs_edit.putBoolean("chathead",false);
                    prefs_edit.commit();
                    chathead_size_riga.setVisibility(View.GONE);
                    stopService(new Intent(getApplicationContext(), ChatHead.class));
                }
            }
        });

        chathead_size_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ChatHeadSize.class));
            }
        });

        chathead_size_btn_bis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ChatHeadSize.class));
            }
        });



        number_of_taps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner positions start at 0, so the stored count is position + 1; for example,
                // the second entry stores 2 taps, and onResume subtracts 1 to restore the
                // selection.
                prefs_edit.putInt("number_of_taps", position + 1);
                prefs_edit.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        autostart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    prefs_edit.putBoolean("autostart", true);
                    prefs_edit.commit();
                    // Unchecking the chat head fires its listener, which saves chathead as false,
                    // hides its size row and stops the ChatHead service.
                    chatheadswitch.setChecked(false);
                    // check_perm returns true when usage access is missing, so on Lollipop+ usage
                    // access is requested first and overlay access second; Check_running_apps
                    // starts only when neither is missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && check_perm()) {
                        startActivity(new Intent(getApplicationContext(), Usage_request_activity.class));
                    }else if (check_overlay_permission()==1){
                        startActivity(new Intent(getApplicationContext(), Overlay_request_Activity.class));
                    }
                    else {
                        Intent i = new Intent(getApplicationContext(), Check_running_apps.class);
                        i.putExtra("screen_off", false);
                        getApplicationContext().startService(i);
                        chathead_size_riga_bis.setVisibility(View.VISIBLE);
                    }

                }
                else{
                    prefs_edit.putBoolean("autostart", false);
                    prefs_edit.commit();
                    Intent i = new Intent(getApplicationContext(), Check_running_apps.class);
                    i.putExtra("screen_off",true);
                    getApplicationContext().stopService(i);
                    chathead_size_riga_bis.setVisibility(View.GONE);

                }
            }
        });





    }


    @Override
    public void onResume() {
        super.onResume();


        //handle intro
        if(!prefs.getBoolean("intro_ok",false)){
            // The intro is launched on every resume until intro_ok has been stored as true.
            startActivityForResult(new Intent(getApplicationContext(), Intro.class),101);
        }



        // The default of 2 taps maps to spinner position 1.
        number_of_taps.setSelection(prefs.getInt("number_of_taps", 2) - 1);

        // Saved switches whose permissions are missing are cleared first, so restoring them below
        // opens no request screen.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && check_perm()) prefs_edit.putBoolean("autostart", false);
        if(check_overlay_permission()==1) prefs_edit.putBoolean("chathead", false).putBoolean("notification", false).putBoolean("autostart", false);
        prefs_edit.commit();
        // setChecked fires the listener only when the state changes, so restoring true here can
        // start Check_running_apps and uncheck the chat-head switch.
        autostart.setChecked(prefs.getBoolean("autostart", false));
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if(check_perm()){
                autostart.setChecked(false); //se non ho permessi setto a false
            }
        }

        // Without overlay permission, all three switches are forced off, and their listeners save
        // false and stop the related services.
        if(check_overlay_permission()==1){
            chatheadswitch.setChecked(false);
            notificationSwitch.setChecked(false);
            autostart.setChecked(false);
        }

        // Unchecking and then checking forces the listener to run even when the switch is already
        // on, because setChecked notifies only on a change; this re-posts the notification or
        // restarts the service.
        if(prefs.getBoolean("chathead", false) ){
            chatheadswitch.setChecked(false);
            chatheadswitch.setChecked(true);
        }
        if(prefs.getBoolean("notification", false) ){
            notificationSwitch.setChecked(false);
            notificationSwitch.setChecked(true);
        }
        if(prefs.getBoolean("autostart", false) ){
            autostart.setChecked(false);
            autostart.setChecked(true);
        }




    }

    @Override
    public void onPause(){
        super.onPause();
    }


    /**
     * Returns 0 below API 23, where there is no runtime overlay permission, 1 when overlays are
     * not allowed, and 2 when they are.
     */
    private  int check_overlay_permission() {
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MENU_1 opens ChatHeadSize, and MENU_2 opens a share chooser with a store link as plain
        // text.
        int id = item.getItemId();

        switch(id){
            case R.id.MENU_1:
                startActivity(new Intent(this,ChatHeadSize.class));
                break;

            case R.id.MENU_2:

                final String appPackageName = "com.taldedex.com.skin1980.screenoffkeepplaying";
                String shareBody = "https://play.google.com/store/apps/details?id=" + appPackageName;
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Screen Off Keep Playing (Open it in Google Play Store to Download the Application)");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share with:"));
                break;
        }

        return false;
    }

    /*funzione per verificare che ci siano i permessi per accedere alle app in esecuzione*/

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean check_perm() {
        // The result is true when usage-stats access is anything other than MODE_ALLOWED; if the
        // package lookup throws, missing stays false.
        boolean missing = false;
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getApplicationContext().getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            missing = (mode != AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
        }
        return (missing);
    }

   /* usage access perms popup dialog */
    private void showUsageDialog() {
        FragmentManager fm = getSupportFragmentManager();
        UsageDialog usageDialog = new UsageDialog();
        usageDialog.show(fm, "fragment_edit_name");
    }

    /* overlay perms popup dialog */
    private void showOverlayDialog() {
        FragmentManager fm = getSupportFragmentManager();
        OverlayDialog overlayDialog = new OverlayDialog();
        overlayDialog.show(fm, "fragment_edit_name");
    }

}
