/*
 * Drives the Continue watching list over seeded history. It checks the counts per filter and that
 * a film opens ViewDetailsActivity with its stream, type and category extras. It checks that a
 * series opens SeriesDetailActivity with its id and name. Long presses then remove items until the
 * list is empty.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContinueWatchingTest extends TvTest {

    @Test
    public void theListOpensFilmsAndSeriesAndForgetsWhatIsRemoved() throws Exception {
        history();
        toDashboard();
        tv.exec("tap CONTINUA A GUARDARE");
        assertTrue(tv.shows("Tutti (5)"));
        assertTrue(tv.shows("Film (3)"));
        // Time left appears as "mancano N min", the Italian form that Lang.left writes.
        assertTrue(tv.shows("S02 E04  \u00b7  mancano 30 min"));

        // The Serie filter hides films such as Mediterraneo.
        tv.exec("tap Serie (2)");
        assertFalse(tv.shows("Mediterraneo"));
        tv.exec("tap Film (3)").exec("tap Mediterraneo");
        assertEquals("ViewDetailsActivity", front());
        Intent in = tv.front().getIntent();
        assertEquals("104", in.getStringExtra("Stream Id"));
        assertEquals("movie", in.getStringExtra("streamType"));
        assertEquals("7", in.getStringExtra("categoryID"));

        tv.exec("back").exec("tap CONTINUA A GUARDARE").exec("tap Gomorra");
        assertEquals("SeriesDetailActivity", front());
        assertEquals("501", tv.front().getIntent().getStringExtra("series_seriesID"));
        assertEquals("Gomorra", tv.front().getIntent().getStringExtra("series_name"));

        // A long press removes the item and shows a toast. Reopening shows the total drop from 5
        // to 4.
        tv.exec("back").exec("tap CONTINUA A GUARDARE").exec("hold Il sorpasso");
        assertEquals("Tolto da Continua a guardare", ShadowToast.getTextOfLatestToast());
        tv.exec("back").exec("tap CONTINUA A GUARDARE");
        assertTrue(tv.shows("Tutti (4)"));
        assertFalse(tv.shows("Il sorpasso"));
        // Removing the other four leaves no dialog open, and the dashboard card reads 0 FILM.
        for (String t : new String[]{"Nuovo Cinema Paradiso", "Mediterraneo", "Gomorra", "Suburra"}) tv.exec("hold " + t);
        assertNull(tv.dialog());
        assertTrue(tv.shows("0 FILM"));

        tv.exec("tap CONTINUA A GUARDARE");
        // With nothing left, tapping the card shows a hint toast.
        assertEquals("Qui compariranno i film e le serie lasciati a meta'", ShadowToast.getTextOfLatestToast());
    }
}
