/*
 * Drives profile handling on the emulated TV from end to end: adding, validating, renaming and
 * deleting profiles in the chooser, then entering the kids profile to check its own history, its
 * filtered Live TV list and its PIN gates, and leaving it for the main profile before a fresh
 * launch.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ProfilesTest extends TvTest {

    @Test
    public void familyProfilesKeepTheirOwnHistoryAndTheKidsOneIsFiltered() throws Exception {
        history();
        toDashboard();
        assertTrue(tv.shows("\u25cf  Principale"));
        // With only the main profile, launch reaches the dashboard without asking who is watching.
        assertNull(tv.dialog());

        tv.exec("tap Principale");
        assertTrue(tv.shows("Chi guarda?"));
        tv.exec("tap Aggiungi").exec("type Massimiliano Rossi").exec("tap Crea");
        assertTrue(tv.shows("Massimiliano R"));
        tv.exec("tap Aggiungi").exec("tap Profilo bambini").exec("tap Crea");
        assertTrue(tv.shows("Servira' per uscire dal profilo bambini."));
        // The PIN is typed twice: a 2-digit PIN is refused first, then two different 4-digit ones.
        tv.exec("type 12").exec("type 12").exec("tap OK");
        assertEquals("Il PIN deve avere almeno 4 cifre", ShadowToast.getTextOfLatestToast());
        tv.exec("type 1234").exec("type 1235").exec("tap OK");
        assertEquals("I due PIN non coincidono", ShadowToast.getTextOfLatestToast());
        tv.exec("type 1234").exec("type 1234").exec("tap OK");
        assertTrue(tv.shows("BAMBINI"));
        tv.exec("tap Aggiungi").exec("tap Crea");
        assertTrue(tv.shows("Profilo 4"));
        // Principale, Massimiliano R, Bambini and Profilo 4 make four profiles, and after that no
        // add entry is offered.
        assertFalse(tv.shows("Aggiungi"));

        // Confirming a rename without typing anything keeps the old name.
        tv.exec("hold Profilo 4").exec("tap Rinomina").exec("tap OK");
        assertTrue(tv.shows("Profilo 4"));
        tv.exec("hold Profilo 4").exec("tap Elimina");
        assertFalse(tv.shows("Profilo 4"));
        // The main profile offers no delete entry, and holding the kids profile asks for its PIN
        // instead of opening a menu.
        tv.exec("hold Principale");
        assertFalse(tv.shows("Elimina"));
        tv.exec("back").exec("hold Bambini");
        assertTrue(tv.shows("PIN del profilo bambini"));
        tv.exec("back");

        tv.exec("tap Bambini").exec("wait 1");
        assertEquals("NewDashboardActivity", front());
        assertNull(tv.dialog());
        assertTrue(tv.shows("\u25cf  Bambini  (bambini)"));
        // The kids profile starts with 0 films, while the main one shows the 3 films from the demo
        // rows loaded by history().
        assertTrue(tv.shows("0 FILM"));

        tv.exec("tap Live TV").exec("wait 0.5");
        assertTrue(tv.shows("SPORT"));
        // The adult category is filtered out of Live TV for kids.
        assertFalse(tv.shows("ADULTI XXX"));
        tv.exec("back").exec("tap Impostazioni");
        assertTrue(tv.shows("Profilo bambini: PIN per le Impostazioni"));
        // A wrong PIN leaves the dashboard in front, the right one opens Settings, and Indietro
        // cancels the prompt.
        tv.exec("type 9999").exec("tap OK");
        assertEquals("NewDashboardActivity", front());
        tv.exec("tap Impostazioni").exec("type 1234").exec("tap OK");
        assertEquals("SettingsActivity", front());
        tv.exec("back").exec("tap Impostazioni").exec("tap Indietro");
        assertEquals("NewDashboardActivity", front());

        tv.exec("tap Bambini").exec("tap Principale");
        assertTrue(tv.shows("PIN per uscire dal profilo bambini"));
        tv.exec("type 1234").exec("tap OK").exec("wait 1");
        assertTrue(tv.shows("\u25cf  Principale"));
        assertTrue(tv.shows("3 FILM"));
        tv.exec("tap Live TV").exec("wait 0.5");
        assertTrue(tv.shows("ADULTI XXX"));

        // Once several profiles exist, a fresh launch opens the chooser again.
        tv.exec("back").exec("back").exec("launch").exec("wait 1");
        assertTrue(tv.shows("Chi guarda?"));
        // Profiles are saved as a JSON array under key list in preference file nv_prof.
        JSONArray ids = new JSONArray(prefs("nv_prof").getString("list", ""));
        assertEquals("p3", ids.getJSONObject(2).getString("id"));
    }
}
