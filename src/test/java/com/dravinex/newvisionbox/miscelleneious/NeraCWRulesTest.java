/*
 * Tests how NeraCW.load builds the continue-watching list from the app's SQLite files: recent
 * films, resumed films named from the VOD table, and recent series episodes. Each helper creates a
 * database file under the app's database path with only the columns the loader reads. names()
 * flattens the result so that a single string comparison checks order, labels and positions. The
 * Italian qualifier and locale fix the wording of the minutes-left text.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class NeraCWRulesTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Makes the database folder before opening the file, then runs the given schema.
     */
    private SQLiteDatabase db(String name, String schema) {
        c.getDatabasePath(name).getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(c.getDatabasePath(name), null);
        db.execSQL(schema);
        return db;
    }

    private SQLiteDatabase films() {
        return db("iptv_movie_streams_recent_watch.db", "CREATE TABLE iptv_movie_streams_recent_watch (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " stream_id, name, stream_icon, container_extension, categoryID, num, movie_elapsed_time, movie_duration)");
    }

    private static void film(SQLiteDatabase db, String id, long pos, long dur) {
        db.execSQL("INSERT INTO iptv_movie_streams_recent_watch (stream_id, name, movie_elapsed_time, movie_duration)"
                + " VALUES (?, ?, ?, ?)", new Object[]{id, "Film " + id, pos, dur});
    }

    private static String names(ArrayList<NeraCW.Item> items) {
        StringBuilder b = new StringBuilder();
        // Series items add a slash and their episode label, and every item shows position/duration
        // after the name.
        for (NeraCW.Item it : items) b.append(it.name).append(it.series ? "/" + it.sub : "").append(' ').append(it.pos).append('/').append(it.dur).append(';');
        return b.toString();
    }

    @Test
    public void filmsPastNinetySevenPercentAreFinishedAndMillisecondsAreScaled() {
        SQLiteDatabase db = films();
        // 5238/5400 is exactly 97% and is dropped; 5237/5400 is just under that and stays.
        film(db, "1", 5238, 5400);
        film(db, "2", 5237, 5400);
        // Film 3's position in milliseconds comes back as 3600, and film 4's duration as 5400.
        film(db, "3", 3600000, 7200);
        film(db, "4", 1800, 5400000);
        film(db, "5", 0, 5400);
        // Newest rows come first, and a film at position 0 still counts.
        assertEquals("Film 5 0/5400;Film 4 1800/5400;Film 3 3600/7200;Film 2 5237/5400;", names(NeraCW.load(c)));
    }

    @Test
    public void eachKindHoldsTenAndAFilmComesOnceFromBothSources() {
        SQLiteDatabase db = films();
        for (int i = 1; i <= 12; i++) film(db, "f" + i, 60, 5400);
        // Deleting f1 to f3 leaves nine unfinished films, so resumed films can fill the tenth
        // slot.
        db.execSQL("DELETE FROM iptv_movie_streams_recent_watch WHERE stream_id IN ('f1', 'f2', 'f3')");
        // r1 is past 97% here and does not come back through its resume row either.
        film(db, "r1", 5300, 5400);
        SQLiteDatabase resume = db("iptv_smarters_tv_box_resume_player.db", "CREATE TABLE iptv_resume_player"
                + " (id INTEGER PRIMARY KEY AUTOINCREMENT, streamID, type, stream_time_elapsed, stream_duration)");
        resume.execSQL("INSERT INTO iptv_resume_player (streamID, type, stream_time_elapsed, stream_duration) VALUES"
                + " ('r1', 'movie', 60, 5400), ('f4', 'movie', 60, 5400), ('v1', 'movie', 60, 5400), ('v2', 'movie', 60, 5400)");
        SQLiteDatabase vod = db("iptv_live_streams_tv.db", "CREATE TABLE iptv_vod_streams (streamId, name, streamIcon, containerExtension, categoryId, num_)");
        vod.execSQL("INSERT INTO iptv_vod_streams (streamId, name) VALUES ('r1', 'R1'), ('f4', 'F4'), ('v1', 'V1'), ('v2', 'V2')");
        SQLiteDatabase series = db("iptv_series_recent_watch.db", "CREATE TABLE iptv_series_recent_watch (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " series_id, series_name, episode_name, cover, series_main_image, image, season_num, episode_num, elapsed_time,"
                + " episode_duration_sec, cat_id, series_num)");
        // Series ids cycle through i % 11, so s1 gets episodes 1 and 12 and must appear only once.
        for (int i = 1; i <= 12; i++) {
            series.execSQL("INSERT INTO iptv_series_recent_watch (series_id, series_name, season_num, episode_num, elapsed_time,"
                    + " episode_duration_sec) VALUES (?, ?, '1', ?, 100, 3000)", new Object[]{"s" + (i % 11), "S" + (i % 11), "" + i});
        }
        ArrayList<NeraCW.Item> all = NeraCW.load(c);
        // Ten films: f4 keeps its recent-watch name instead of F4 from the VOD table, and V2 takes
        // the last slot ahead of V1. Ten series follow, with S1 showing its newest episode, and S2
        // falls off the end.
        assertEquals("Film f12 60/5400;Film f11 60/5400;Film f10 60/5400;Film f9 60/5400;Film f8 60/5400;"
                + "Film f7 60/5400;Film f6 60/5400;Film f5 60/5400;Film f4 60/5400;V2 60/5400;"
                + "S1/S01 E12 100/3000;S0/S01 E11 100/3000;S10/S01 E10 100/3000;S9/S01 E09 100/3000;S8/S01 E08 100/3000;"
                + "S7/S01 E07 100/3000;S6/S01 E06 100/3000;S5/S01 E05 100/3000;S4/S01 E04 100/3000;S3/S01 E03 100/3000;", names(all));
    }

    @Test
    public void leftCountsMinutesInSecondsOrMilliseconds() throws Exception {
        Locale.setDefault(Locale.ITALY);
        // left is private and static, so it is reached by reflection and invoked with a null
        // target.
        Method left = NeraCW.class.getDeclaredMethod("left", NeraCW.Item.class);
        left.setAccessible(true);
        NeraCW.Item it = new NeraCW.Item();
        // An item with no position or duration gets the generic resume text.
        assertEquals("da riprendere", left.invoke(null, it));
        it.pos = 1800;
        it.dur = 5400;
        // 1800 of 5400 seconds leaves 3600 seconds, 60 minutes; the millisecond pair gives the
        // same result.
        assertEquals("mancano 60 min", left.invoke(null, it));
        it.pos = 1800000;
        it.dur = 5400000;
        assertEquals("mancano 60 min", left.invoke(null, it));
        // Ten seconds left still shows 1 min.
        it.pos = 5390;
        it.dur = 5400;
        assertEquals("mancano 1 min", left.invoke(null, it));
    }
}
