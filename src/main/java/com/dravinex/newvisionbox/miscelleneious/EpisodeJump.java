/*
 * Adds a pill to a series page that jumps to the last episode watched. installNera reads the
 * series id from the intent. last takes the newest row for that series from the recent-watch
 * database and formats it as S01 E04. The pill goes into NeraHub's shared top row at slot 3. A
 * click makes jump search the view tree for the first list and select the first adapter item whose
 * text contains that label.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.TextView;

import java.io.File;

/**
 * Pagina della serie: una pillola "⏩ S01 E04" porta all'ultimo episodio visto di quella serie
 * (la riga piu' recente di iptv_series_recent_watch).
 */
public final class EpisodeJump {

    private static final String TAG = "nv_ep_jump";

    private EpisodeJump() {}

    public static void installNera(final Activity a) {
        try {
            String id = a.getIntent().getStringExtra("series_seriesID");
            final String label = last(a, id);
            if (label == null) return;
            View c = a.findViewById(android.R.id.content);
            // The tag check stops a second pill from being added when the page is resumed again.
            if (c != null && c.findViewWithTag(TAG) != null) return;
            TextView pill = NeraEventi.pill(a, "\u23e9 " + label);
            pill.setTag(TAG);
            pill.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { jump(a, label); }
            });
            NeraHub.addTop(a, pill, 3);
        } catch (Throwable t) {
            Log.e("EpisodeJump", "install: " + t);
        }
    }

    /** "S01 E04" dell'ultimo episodio visto della serie, null se non c'e'. */
    static String last(Activity a, String seriesId) {
        File f = a.getDatabasePath("iptv_series_recent_watch.db");
        // No series id, or no database file yet, returns null, so no pill is shown.
        if (seriesId == null || !f.exists()) return null;
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor c = db.rawQuery("SELECT season_num, episode_num FROM iptv_series_recent_watch"
                     + " WHERE series_id=? ORDER BY id DESC LIMIT 1", new String[]{seriesId})) {
            // Highest id first with LIMIT 1 picks the latest row. No row for the series gives
            // null.
            if (!c.moveToFirst()) return null;
            return "S" + pad(c.getString(0)) + " E" + pad(c.getString(1));
        }
    }

    private static String pad(String n) {
        n = n == null ? "" : n.trim();
        // Only one-character values are padded: "4" becomes "04", "12" stays, and a null or blank
        // number stays empty.
        return n.length() == 1 ? "0" + n : n;
    }

    private static void jump(Activity a, String label) {
        AbsListView list = firstList(a.getWindow().getDecorView());
        if (list == null) return;
        Adapter ad = list.getAdapter();
        for (int i = 0; ad != null && i < ad.getCount(); i++) {
            // Matching uses each item's String.valueOf, so an item is found only if that text
            // contains the label. If nothing matches, nothing happens.
            if (String.valueOf(ad.getItem(i)).contains(label)) {
                list.requestFocus();
                list.setSelection(i);
                return;
            }
        }
    }

    private static AbsListView firstList(View v) {
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AbsListView r = firstList(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }
}
