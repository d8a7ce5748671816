// Host stand-in: the base app's series page with its episode list.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SeriesDetailActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        List<String> rows = new ArrayList<>();
        for (int s = 1; s <= 3; s++) for (int e = 1; e <= 10; e++) rows.add(String.format("S%02d E%02d", s, e));
        Screens.list(this, Screens.page(this, "Serie: " + getIntent().getStringExtra("series_name")), rows);
    }
}
