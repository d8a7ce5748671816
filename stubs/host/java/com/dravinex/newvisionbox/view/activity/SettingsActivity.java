// Host stand-in: the base app's settings, a scrolling list of entries.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class SettingsActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        ScrollView sv = new ScrollView(this);
        LinearLayout grid = new LinearLayout(this);
        grid.setOrientation(LinearLayout.VERTICAL);
        sv.setBackgroundColor(0xFF0F1328);
        sv.addView(grid);
        TextView parental = Screens.text(this, "Controllo parentale");
        parental.setFocusable(true);
        parental.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, ParentalControlActivitity.class));
            }
        });
        grid.addView(parental);
        grid.addView(Screens.text(this, "Lettore predefinito"));
        setContentView(sv);
    }
}
