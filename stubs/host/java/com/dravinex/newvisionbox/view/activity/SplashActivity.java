// Host stand-in: the base app's launcher screen. It installs the layer and lets the VPN gate run
// before anything else, then opens the dashboard.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravinex.newvisionbox.R;
import com.dravinex.newvisionbox.miscelleneious.NeraConn;
import com.dravinex.newvisionbox.miscelleneious.NeraSkin;

public class SplashActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        NeraSkin.install(this);
        if (NeraConn.gate(this)) return;
        startActivity(new Intent(this, NewDashboardActivity.class));
        finish();
    }
}
