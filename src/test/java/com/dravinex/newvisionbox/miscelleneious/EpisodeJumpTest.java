/*
 * Opens a series from Continue watching. It checks that exactly one jump pill appears and that
 * tapping it selects and focuses a row of the episode list.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

public class EpisodeJumpTest extends TvTest {

    @Test
    public void theSeriesPageJumpsToTheLastEpisodeSeen() throws Exception {
        history();
        toDashboard();
        tv.exec("tap CONTINUA A GUARDARE").exec("tap Gomorra").exec("wait 0.5");
        View decor = tv.front().getWindow().getDecorView();
        assertEquals(1, tagged(decor, "nv_ep_jump"));
        tv.exec("tap \u23e9 S02 E04");
        ListView episodes = (ListView) firstList(decor);
        // In the seeded list, the first item whose text contains S02 E04 is at position 13.
        assertEquals(13, episodes.getSelectedItemPosition());
        assertTrue(episodes.hasFocus() || episodes.isFocused());
    }

    /**
     * Depth-first search like EpisodeJump.firstList, but it returns only a ListView.
     */
    private static View firstList(View v) {
        if (v instanceof ListView) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View r = firstList(((android.view.ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
