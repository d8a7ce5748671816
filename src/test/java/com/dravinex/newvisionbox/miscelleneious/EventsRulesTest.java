/*
 * Tests NeraEventi's rules directly, without the screens. It covers which sports are kept, the
 * time window and DAZN numbering in fetch, and channel lookup with its remembered misses. It also
 * covers the status colour by start time and the pruning of stored reminders.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

public class EventsRulesTest extends TvTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Builds an event with only the competition, category and live-channel fields set.
     */
    private static JSONObject ev(String comp, String cat, String canale) throws Exception {
        return new JSONObject().put("competizione", comp).put("categoria", cat).put("canaleDiretta", canale);
    }

    @Test
    public void onlyTheChosenSportsAreWanted() throws Exception {
        // The cases keep F1, MotoGP, cycling, athletics and Serie A. They drop NBA, Serie B and
        // EuroLeague, with or without a channel.
        assertFalse(NeraEventi.isWanted(ev("NBA", "Basket", "Eurosport 2")));
        assertTrue(NeraEventi.isWanted(ev("Gran Premio", "F1", "")));
        assertTrue(NeraEventi.isWanted(ev("MotoGP", "Moto", "")));
        assertTrue(NeraEventi.isWanted(ev("Tour", "Ciclismo", "Eurosport 1")));
        assertTrue(NeraEventi.isWanted(ev("Europei", "Atletica", "Rai Sport HD")));
        assertTrue(NeraEventi.isWanted(ev("Serie A", "Calcio", "")));
        assertFalse(NeraEventi.isWanted(ev("Serie B", "Calcio", "DAZN")));
        assertFalse(NeraEventi.isWanted(ev("Eurolega", "Basket", "Sky Sport Uno")));
    }

    @Test
    public void theListKeepsFortyEightHoursAheadAndTwoBehindAndNumbersDazn() throws Exception {
        String a = "{\"competizione\":\"Serie A\",\"categoria\":\"Calcio\",\"titolo\":\"";
        // Eight Serie A events. t1 and t2 sit one minute either side of two hours past (-119,
        // -121). t3 and t4 sit one minute either side of 48 hours ahead (2879, 2881, where 48 × 60
        // = 2880). d1 to d4 all start at 60 minutes with different channels.
        Files.write(new File(data, "eventi.json").toPath(), ("[" + a + "t1\",\"startInMin\":-119}," + a + "t2\",\"startInMin\":-121},"
                + a + "t3\",\"startInMin\":2879}," + a + "t4\",\"startInMin\":2881},"
                + a + "d1\",\"startInMin\":60,\"canaleDiretta\":\"DAZN 2\"}," + a + "d2\",\"startInMin\":60,\"canaleDiretta\":\"DAZN\"},"
                + a + "d3\",\"startInMin\":60,\"mainId\":5,\"canaleDiretta\":\"DAZN\"}," + a + "d4\",\"startInMin\":60}]").getBytes("UTF-8"));
        JSONArray got = NeraEventi.fetch(c);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < got.length(); i++) s.append(got.getJSONObject(i).optString("titolo")).append('=').append(got.getJSONObject(i).optString("canaleDiretta")).append(' ');
        // The expected string drops t2 and t4 and orders the rest by start time. d1 keeps DAZN 2,
        // d2's plain DAZN becomes DAZN 1, and d3 with a mainId keeps plain DAZN. t1 and t3, which
        // have no channel, show DAZN 1, and d4 shows DAZN 3.
        assertEquals("t1=DAZN 1 d1=DAZN 2 d2=DAZN 1 d3=DAZN d4=DAZN 3 t3=DAZN 1 ", s.toString());

        panel.stop();
        // With the panel stopped, fetch returns null rather than an empty array. The panel is
        // restarted so later tests find it.
        assertNull(NeraEventi.fetch(c));
        panel = nv.host.Panel.start(8765, data);
    }

    @Test
    public void findChannelTakesTheCleanHomeVariantAndRemembersMisses() throws Exception {
        history();
        NeraEventi.findChannelExact(c, "");
        assertEquals(22, NeraEventi.findChannel("Sky Sport Uno")[0]);
        assertEquals(31, NeraEventi.findChannel("DAZN 1")[0]);
        // No seeded channel matches Sky Sport Bundesliga.
        assertNull(NeraEventi.findChannel("Sky Sport Bundesliga"));
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(c.getDatabasePath("iptv_live_streams_tv.db").getPath(), null, 0)) {
            db.execSQL("INSERT INTO iptv_live_streams (stream_id, name, categoryID) VALUES ('50', 'DE: Sky Sport Bundesliga', '2'), ('51', 'IT: Canale Nuovo', '2')");
        }
        // Both rows were inserted after the channel rows were loaded, so both lookups still return
        // null.
        assertNull(NeraEventi.findChannel("Sky Sport Bundesliga"));
        assertNull(NeraEventi.findChannel("Canale Nuovo"));
        Field rows = NeraEventi.class.getDeclaredField("rows");
        rows.setAccessible(true);
        // Clearing the private rows field by reflection forces a reload. After it, Canale Nuovo
        // resolves to stream 51, but the DE: row for Sky Sport Bundesliga is still not returned.
        rows.set(null, null);
        assertEquals(51, NeraEventi.findChannel("Canale Nuovo")[0]);
        assertNull(NeraEventi.findChannel("Sky Sport Bundesliga"));
    }

    @Test
    public void theColourTellsOnAirSoonAndLater() throws Exception {
        long now = System.currentTimeMillis();
        // Boundaries: 31 minutes ahead is RED and 29 ahead is ORANGE. Started 1 second or 119
        // minutes ago is GREEN, and 121 minutes ago is RED. inOnda true gives GREEN even five
        // hours after the start.
        assertEquals(NeraEventi.RED, NeraEventi.statusColor(new JSONObject().put("start", now + 31 * 60_000L)));
        assertEquals(NeraEventi.ORANGE, NeraEventi.statusColor(new JSONObject().put("start", now + 29 * 60_000L)));
        assertEquals(NeraEventi.GREEN, NeraEventi.statusColor(new JSONObject().put("start", now - 1000L)));
        assertEquals(NeraEventi.GREEN, NeraEventi.statusColor(new JSONObject().put("start", now - 119 * 60_000L)));
        assertEquals(NeraEventi.RED, NeraEventi.statusColor(new JSONObject().put("start", now - 121 * 60_000L)));
        assertEquals(NeraEventi.GREEN, NeraEventi.statusColor(new JSONObject().put("start", now - 300 * 60_000L).put("inOnda", true)));
    }

    @Test
    public void addingAReminderDropsThoseBegunOverFourHoursAgo() throws Exception {
        long now = System.currentTimeMillis();
        // Seeds two reminders that started 5 h and 3 h ago. Adding a reminder drops the 5 h one,
        // which began over four hours ago.
        c.getSharedPreferences("nv_rem", 0).edit().putString("list", new JSONArray()
                .put(new JSONObject().put("k", "old").put("start", now - 5 * 3600_000L))
                .put(new JSONObject().put("k", "recent").put("start", now - 3 * 3600_000L)).toString()).commit();
        NeraEventi.addRem(c, new JSONObject().put("titolo", "Nuovo").put("start", now + 60_000L));
        // Adding the same event twice keeps one entry with the key start|title. The list ends as
        // "recent" followed by the new entry.
        NeraEventi.addRem(c, new JSONObject().put("titolo", "Nuovo").put("start", now + 60_000L));
        JSONArray list = new JSONArray(c.getSharedPreferences("nv_rem", 0).getString("list", ""));
        assertEquals(2, list.length());
        assertEquals("recent", list.getJSONObject(0).getString("k"));
        assertEquals((now + 60_000L) + "|Nuovo", list.getJSONObject(1).getString("k"));
    }
}
