/*
 * Quick Settings tile that is reset to inactive each time it starts listening. A tap starts
 * Set_screen_off without extras, which shows the overlay, and broadcasts
 * ACTION_CLOSE_SYSTEM_DIALOGS so the shade does not cover it.
 */
package com.taldedex.screenoffkeepplaying;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.TileService;

@TargetApi(Build.VERSION_CODES.N)
 public  class Tile extends TileService {
     @Override
     public void onCreate() {
         super.onCreate();
     }


     public void onStartListening(){
         super.onStartListening();
         getQsTile().setState(android.service.quicksettings.Tile.STATE_INACTIVE);
         getQsTile().updateTile();
     }
     @Override
     public void onClick() {
         super.onClick();
         Intent i = new Intent(this,Set_screen_off.class);
         startService(i);
         Intent closeIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
         getApplicationContext().sendBroadcast(closeIntent);
     }


 }
