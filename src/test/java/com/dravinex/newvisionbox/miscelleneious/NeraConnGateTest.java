package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import nv.host.Vpn;

public class NeraConnGateTest extends TvTest {

    @Test
    public void firstStartProposesTheCountrysVpnThenEntersTheApp() throws Exception {
        tv.exec("sql iptv_smarters_multi_user.db stubs/host/db/iptv_smarters_multi_user.sql");
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
                .getDatabasePath("iptv_smarters_multi_user.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The row is stored before launch so the last assertion can see its portal replaced by the
        // new host and port.
        db.execSQL("INSERT INTO multi_user (magportal, magportal2) VALUES ('http://portal.example.com/c/', '')");

        // The two-second wait lets the gate put up its text and question before they are asserted.
        tv.exec("prop debug.nv.country IT").exec("launch").exec("wait 2");
        assertTrue(tv.shows("Connessione in corso..."));
        assertTrue(tv.shows("Ti trovi in Italia.\nConfermi la connessione a Milano?"));

        tv.exec("tap Conferma").exec("wait 4");
        assertTrue(Vpn.isUp());
        assertEquals("NewDashboardActivity", front());
        assertEquals("127.0.0.2", prefs("nv_conn").getString("vpn_srv", ""));
        assertTrue(prefs("nv_conn").getBoolean("remember", false));
        assertEquals("127.0.0.1", prefs("loginPrefs").getString("serverUrl", ""));
        assertEquals("2805", prefs("loginPrefs").getString("serverPort", ""));
        try (Cursor c = db.rawQuery("SELECT magportal FROM multi_user", null)) {
            c.moveToFirst();
            assertEquals("http://127.0.0.1:2805/", c.getString(0));
        }
        db.close();
    }
}
