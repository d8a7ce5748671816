/*
 * Checks that Lang returns the Italian source text when the default locale is Italian and the
 * table's translation otherwise, including the minutes-left phrase.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LangTest {

    private final Locale before = Locale.getDefault();

    /**
     * The default locale is global to the JVM, so each test puts the earlier one back.
     */
    @After
    public void restore() {
        Locale.setDefault(before);
    }

    @Test
    public void italianDeviceKeepsTheItalianText() {
        Locale.setDefault(Locale.ITALY);
        assertEquals("Ricorda la scelta", Lang.t("Ricorda la scelta"));
        assertEquals("mancano 12 min", Lang.left(12));
    }

    @Test
    public void otherDevicesReadTheTable() {
        Locale.setDefault(Locale.US);
        assertEquals("Remember my choice", Lang.t("Ricorda la scelta"));
        assertEquals("\nConfirm the connection to ", Lang.t("\nConfermi la connessione a "));
        // A text missing from the table comes back unchanged.
        assertEquals("Testo senza riga", Lang.t("Testo senza riga"));
        assertEquals("12 min left", Lang.left(12));
    }
}
