/*
 * Tests NeraProfili: the profile list kept as JSON in the nv_prof preferences, the naming of a new
 * profile, and switching. A switch stores the current profile's live databases under
 * nv_profili/<id> in the files folder and brings back those of the target. write and read use a
 * one-column table to show which profile's copy of a database file is where.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dravinex.newvisionbox.view.activity.NewDashboardActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

import nv.host.Device;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "it-rIT")
public class ProfilesRulesTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void theFirstListSeedsPrincipaleAndABrokenOneStaysBroken() throws Exception {
        // The first read seeds p1 named Principale and makes it current.
        JSONArray l = NeraProfili.list(c);
        assertEquals(1, l.length());
        assertEquals("p1", l.getJSONObject(0).getString("id"));
        assertEquals("Principale", l.getJSONObject(0).getString("name"));
        assertEquals("p1", c.getSharedPreferences("nv_prof", 0).getString("cur", ""));

        // Stored text that cannot be parsed gives an empty list and is not overwritten.
        c.getSharedPreferences("nv_prof", 0).edit().putString("list", "{rotto").commit();
        assertEquals(0, NeraProfili.list(c).length());
        assertEquals("{rotto", c.getSharedPreferences("nv_prof", 0).getString("list", ""));
    }

    @Test
    public void aNewProfileTakesTheNextFreeNumber() throws Exception {
        c.getSharedPreferences("nv_prof", 0).edit().putString("cur", "p1").putString("list",
                "[{\"id\":\"p1\",\"name\":\"A\"},{\"id\":\"p3\",\"name\":\"B\"}]").commit();
        Activity a = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();
        NeraProfili.showChooser(a);
        // Taps Aggiungi and then Crea in the chooser opened on the line before.
        new Device().exec("tap Aggiungi").exec("tap Crea");
        JSONArray l = NeraProfili.list(c);
        // With p1 and p3 taken the new id is p4, one past the highest, while the name is Profilo
        // 3.
        assertEquals("p4", l.getJSONObject(2).getString("id"));
        assertEquals("Profilo 3", l.getJSONObject(2).getString("name"));
    }

    private static void write(File db, String value) {
        try (SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null)) {
            d.execSQL("CREATE TABLE IF NOT EXISTS t (v TEXT)");
            // Deletes first so the table holds only the value just written.
            d.execSQL("DELETE FROM t");
            d.execSQL("INSERT INTO t VALUES (?)", new Object[]{value});
        }
    }

    private static String read(File db) {
        try (SQLiteDatabase d = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cu = d.rawQuery("SELECT v FROM t", null)) {
            cu.moveToFirst();
            return cu.getString(0);
        }
    }

    @Test
    public void aSwitchSavesTheDatabasesAndPutsTheOtherProfilesBack() throws Exception {
        c.getSharedPreferences("nv_prof", 0).edit().putString("cur", "p1").putString("list",
                "[{\"id\":\"p1\",\"name\":\"A\"},{\"id\":\"p2\",\"name\":\"B\"}]").commit();
        File live = c.getDatabasePath("iptv_series_recent_watch.db");
        live.getParentFile().mkdirs();
        write(live, "serie di A");
        Activity a = Robolectric.buildActivity(NewDashboardActivity.class).setup().get();

        NeraProfili.switchTo(a, "p2");
        // p2 has no saved copy, so the live file is gone while p1's copy sits in its own folder.
        assertFalse(live.exists());
        assertEquals("p2", NeraProfili.curId(c));
        assertEquals("serie di A", read(new File(c.getFilesDir(), "nv_profili/p1/iptv_series_recent_watch.db")));

        write(live, "serie di B");
        // Switching back restores A's file and stores B's under p2.
        NeraProfili.switchTo(a, "p1");
        assertEquals("serie di A", read(live));
        assertEquals("serie di B", read(new File(c.getFilesDir(), "nv_profili/p2/iptv_series_recent_watch.db")));

        // A directory in place of a saved database makes the switch fail: the current profile
        // stays p1 and the live file keeps A.
        new File(c.getFilesDir(), "nv_profili/p2/iptv_smarters_tv_box_resume_player.db").mkdir();
        NeraProfili.switchTo(a, "p2");
        assertEquals("p1", NeraProfili.curId(c));
        assertEquals("serie di A", read(live));
    }
}
