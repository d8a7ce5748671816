// Host stand-in: the base app's dashboard. Live TV opens the live categories, the top-bar entry
// opens Settings; it opens the host's database helper as the base app does.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dravinex.newvisionbox.R;

public class NewDashboardActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_new_dashboard);
        d.l.a.k.b.n.get(this).getReadableDatabase();
        open(R.id.top_settings, SettingsActivity.class);
        open(R.id.settings, SettingsActivity.class);
        open(R.id.live_tv, LiveCategoriesActivity.class);
    }

    private void open(int id, final Class<?> screen) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(NewDashboardActivity.this, screen));
            }
        });
    }
}
