package com.taldedex.screenoffkeepplaying;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

/**
 * Hosts UsageDialog. MainActivity starts it when usage access is missing.
 */
public class Usage_request_activity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the dialog itself.
        if (savedInstanceState == null) showUsageDialog();
    }

    /* usage access perms popup dialog */
    private void showUsageDialog() {
        FragmentManager fm = getSupportFragmentManager();
        UsageDialog usageDialog = new UsageDialog();
        usageDialog.show(fm, "fragment_edit_name");
    }
}
