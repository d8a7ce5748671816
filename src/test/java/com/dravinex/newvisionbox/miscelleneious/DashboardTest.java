/*
 * Checks the restyled dashboard. The top row holds the profile pill and then the events pill, and
 * the counts and version label show. Settings and radio are hidden, the background is a bitmap,
 * and the cards take 70% of the width beside the guide. After a visit to settings and back, each
 * added view exists once and the weights are unchanged.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravinex.newvisionbox.R;

import org.junit.Test;

public class DashboardTest extends TvTest {

    @Test
    public void theDashboardIsRestyledOnceWithPillsCardsButtonAndInfo() throws Exception {
        history();
        toDashboard();
        assertEquals("NewDashboardActivity", front());
        View decor = tv.front().getWindow().getDecorView();

        LinearLayout top = (LinearLayout) decor.findViewWithTag("nv_top");
        // NeraHub.addTop keeps children in slot order, so the profile pill comes before EVENTI.
        assertEquals(2, top.getChildCount());
        assertTrue(((TextView) top.getChildAt(0)).getText().toString().contains("Principale"));
        assertTrue(((TextView) top.getChildAt(1)).getText().toString().contains("EVENTI"));
        assertTrue(tv.shows("3 FILM"));
        assertTrue(tv.shows("2 SERIE"));
        assertTrue(tv.shows("v1.0  \u00b7  "));
        assertEquals(View.GONE, tv.front().findViewById(R.id.settings).getVisibility());
        assertEquals(View.GONE, tv.front().findViewById(R.id.llRadio).getVisibility());
        assertTrue(tv.front().findViewById(R.id.main_layout).getBackground() instanceof BitmapDrawable);
        LinearLayout.LayoutParams cards = (LinearLayout.LayoutParams) ((View) tv.front().findViewById(R.id.live_tv).getParent()).getLayoutParams();
        LinearLayout.LayoutParams epg = (LinearLayout.LayoutParams) ((View) tv.front().findViewById(R.id.epg).getParent()).getLayoutParams();
        // The share is cards / (cards + epg): weights 7 and 3, for example, give 0.7.
        assertEquals(0.7f, cards.weight / (cards.weight + epg.weight), 0.001f);

        tv.exec("tap Impostazioni").exec("back").exec("wait 0.5");
        assertEquals("NewDashboardActivity", front());
        assertEquals(2, top.getChildCount());
        // tagged counts the views carrying a tag, so these checks catch any duplicates added on
        // the second resume.
        assertEquals(3, tagged(decor, "nv_card"));
        assertEquals(1, tagged(decor, "nv_cw_card"));
        assertEquals(1, tagged(decor, "nv_conn_btn"));
        assertEquals(1, tagged(decor, "nv_info"));
        assertEquals(0.7f, cards.weight / (cards.weight + epg.weight), 0.001f);
    }
}
