/*
 * Walks the events screen against seeded panel data. It checks which rows appear with their
 * channel and on-air marks, and the toast for a finished event. It follows a team and sets and
 * clears a reminder. It checks when the reminder banner comes and goes, then watches a channel
 * from an event and tries an unknown stream.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EventsTest extends TvTest {

    @Test
    public void theListSetsRemindersFollowsTeamsAndOpensTheChannel() throws Exception {
        history();
        // Changes a startInMin of 3 to 1 in eventi.json, so that event starts one minute ahead.
        panelData("eventi.json", "\"startInMin\": 3,", "\"startInMin\": 1,");
        toDashboard();
        tv.exec("tap EVENTI").exec("wait 1");
        assertTrue(tv.shows("Inter - Milan   \u00b7  Serie A\n            \ud83d\udcfa IT: Sky Sport Uno   \u25cf IN ONDA"));
        assertTrue(tv.shows("Roma - Lazio   \u00b7  Serie A\n            \ud83d\udcfa IT: DAZN 1"));
        assertTrue(tv.shows("Napoli - Juventus   \u00b7  Serie A\n            \ud83d\udcfa DAZN 2"));
        // Rows for other sports, the signal test and the Como - Lecce and Genoa - Parma matches
        // must not be listed.
        assertFalse(tv.shows("Lakers"));
        assertFalse(tv.shows("Prova segnale"));
        assertFalse(tv.shows("Como - Lecce"));
        assertFalse(tv.shows("Genoa - Parma"));

        tv.exec("tap GP Mugello");
        assertEquals("Evento finito o canale non disponibile", ShadowToast.getTextOfLatestToast());
        // Atalanta - Torino offers no Guarda ora, so only its follow option is used.
        tv.exec("tap Atalanta - Torino");
        assertFalse(tv.shows("Guarda ora"));
        tv.exec("tap Avvisami sempre per le partite di Atalanta");
        assertTrue(tv.shows("\ud83d\udd14 "));
        assertTrue(tv.shows("Squadre seguite: Atalanta"));
        tv.exec("tap Roma - Lazio").exec("tap Ricordami").exec("tap Roma - Lazio");
        assertTrue(tv.shows("Togli il promemoria"));
        tv.exec("back").exec("back");

        // The reminder banner appears after idle(36), is gone after another idle(46), and does not
        // return after idle(31).
        idle(36);
        assertTrue(tv.shows("Sta per iniziare: Roma - Lazio"));
        assertTrue(tv.shows("Guarda ora"));
        idle(46);
        assertFalse(tv.shows("Sta per iniziare"));
        idle(31);
        assertFalse(tv.shows("Sta per iniziare"));

        // Watching from GP Monza opens the player with VIDEO_NUM 2, and its now_playing label
        // names IT: Rai 2.
        tv.exec("tap EVENTI").exec("wait 1").exec("tap GP Monza").exec("tap Guarda ora su IT: Rai 2").exec("wait 6");
        assertEquals("PlayerSkyActivity", front());
        assertEquals(2, tv.front().getIntent().getIntExtra("VIDEO_NUM", -1));
        assertEquals("\u25b6 IT: Rai 2", ((TextView) tv.front().findViewById(com.dravinex.newvisionbox.R.id.now_playing)).getText().toString());

        // A stream id that is not in the channel list gives the not-in-list toast.
        NeraEventi.watch(tv.front(), 999, "Canale 999");
        assertEquals("Canale non presente nella tua lista", ShadowToast.getTextOfLatestToast());
    }
}
