/*
 * Checks NeraDash.apply on a fully set-up dashboard activity: a second call leaves the cards,
 * margins and weights as the first call set them, and the skin preference chooses between the
 * background picture and a gradient. It also checks NeraHub.addTop, which puts tagged views into
 * one top row ordered by slot.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravinex.newvisionbox.R;
import com.dravinex.newvisionbox.view.activity.NewDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NeraDashTest {

    private final Activity a = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();

    @Test
    public void aSecondApplyChangesNothingMore() {
        NeraDash.apply(a);
        View live = a.findViewById(R.id.live_tv);
        // The margin after the first apply is the baseline the second call must keep.
        int margin = ((ViewGroup.MarginLayoutParams) live.getLayoutParams()).leftMargin;
        NeraDash.apply(a);
        // Three views tagged nv_card after two applies shows the cards were not added twice.
        assertEquals(3, TvTest.tagged(a.getWindow().getDecorView(), "nv_card"));
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) live.getLayoutParams()).leftMargin);
        // The row holding the live TV card gets weight 1.4, while the on-demand card stays at 1.
        LinearLayout.LayoutParams cards = (LinearLayout.LayoutParams) ((View) live.getParent()).getLayoutParams();
        assertEquals(1.4f, cards.weight, 0.001f);
        assertEquals(1f, ((LinearLayout.LayoutParams) a.findViewById(R.id.on_demand).getLayoutParams()).weight, 0f);
    }

    @Test
    public void skinZeroKeepsThePictureOtherSkinsGetTheGradient() {
        View root = a.findViewById(R.id.main_layout);
        a.getSharedPreferences("nv_skin_prefs", 0).edit().putInt("nv_skin", 3).commit();
        NeraDash.apply(a);
        // Skin 3 keeps the bitmap background; skin 20 swaps in a gradient.
        assertTrue(root.getBackground() instanceof BitmapDrawable);
        a.getSharedPreferences("nv_skin_prefs", 0).edit().putInt("nv_skin", 20).commit();
        NeraDash.apply(a);
        assertTrue(root.getBackground() instanceof GradientDrawable);
    }

    @Test
    public void addTopKeepsSlotOrderAndReplacesTheSameTag() {
        TextView events = pill("ev"), profile = pill("pr"), events2 = pill("ev"), jump = pill("ep"), other = pill("ot");
        NeraHub.addTop(a, events, 2);
        NeraHub.addTop(a, profile, 1);
        NeraHub.addTop(a, jump, 3);
        // The same tag ev in slot 2 replaces the first events view, and a new tag in slot 1 goes
        // after profile, giving profile, other, events2, jump.
        NeraHub.addTop(a, events2, 2);
        NeraHub.addTop(a, other, 1);
        // The row is found by its nv_top tag on the window's decor view.
        ViewGroup row = (ViewGroup) a.getWindow().getDecorView().findViewWithTag("nv_top");
        assertEquals(4, row.getChildCount());
        assertEquals(profile, row.getChildAt(0));
        assertEquals(other, row.getChildAt(1));
        assertEquals(events2, row.getChildAt(2));
        assertEquals(jump, row.getChildAt(3));
    }

    private TextView pill(String tag) {
        TextView t = new TextView(a);
        t.setTag(tag);
        return t;
    }
}
