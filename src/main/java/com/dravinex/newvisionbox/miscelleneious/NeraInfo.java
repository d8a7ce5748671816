/*
 * Adds one small label at the bottom right of the content frame. It shows "v", the app version, a
 * middle dot and the device name.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

/** Etichetta in basso a destra con versione dell'app e nome del dispositivo. */
public final class NeraInfo {

    private static final String TAG = "nv_info";

    private NeraInfo() {}

    public static void add(Activity a) {
        try {
            View c = a.findViewById(android.R.id.content);
            // Gravity placement needs a FrameLayout content view. The tag check stops repeated
            // calls from adding a second label.
            if (!(c instanceof FrameLayout) || c.findViewWithTag(TAG) != null) return;
            float d = a.getResources().getDisplayMetrics().density;
            TextView tv = new TextView(a);
            tv.setTag(TAG);
            tv.setText("v" + MyApplication.getVersionName(a) + "  \u00b7  " + MyApplication.getDeviceName());
            // Alpha 0xB3 is 179/255, about 70% opaque white. The black shadow keeps the text
            // readable on light backgrounds.
            tv.setTextColor(0xB3FFFFFF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            tv.setShadowLayer(3f, 0f, 0f, Color.BLACK);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.END);
            // Margins are in dp times density: at density 2 the label sits 48 px from the right
            // and 28 px from the bottom.
            lp.rightMargin = (int) (24 * d);
            lp.bottomMargin = (int) (14 * d);
            ((FrameLayout) c).addView(tv, lp);
        } catch (Throwable t) {
            Log.e("NeraInfo", "add: " + t);
        }
    }
}
