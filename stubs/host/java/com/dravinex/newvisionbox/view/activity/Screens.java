// Host stand-in: plain views shared by the simple host screens.
package com.dravinex.newvisionbox.view.activity;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

final class Screens {
    private Screens() {}

    static LinearLayout page(Activity a, String title) {
        LinearLayout p = new LinearLayout(a);
        p.setOrientation(LinearLayout.VERTICAL);
        p.setBackgroundColor(0xFF0F1328);
        p.setPadding(48, 48, 48, 48);
        TextView t = text(a, title);
        t.setTextSize(26);
        p.addView(t);
        a.setContentView(p);
        return p;
    }

    static TextView text(Activity a, String s) {
        TextView t = new TextView(a);
        t.setText(s);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(18);
        t.setPadding(0, 16, 0, 16);
        return t;
    }

    static ListView list(Activity a, LinearLayout page, List<String> rows) {
        ListView l = new ListView(a);
        l.setAdapter(new ArrayAdapter<String>(a, android.R.layout.simple_list_item_1, rows) {
            @Override public android.view.View getView(int i, android.view.View v, android.view.ViewGroup g) {
                TextView t = (TextView) super.getView(i, v, g);
                t.setTextColor(0xFFFFFFFF);
                return t;
            }
        });
        page.addView(l, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        return l;
    }
}
