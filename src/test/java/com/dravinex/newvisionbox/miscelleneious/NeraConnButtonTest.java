package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nv.host.Panel;
import nv.host.Vpn;

public class NeraConnButtonTest extends TvTest {

    @Test
    public void theButtonSwitchesServerWithThePanelsPinAndDisconnects() throws Exception {
        remembered("127.0.0.2");
        tv.exec("launch").exec("wait 5");
        assertTrue(tv.shows("VPN MILANO UDP ON"));

        tv.exec("tap VPN MILANO UDP ON");
        assertTrue(tv.shows("Connesso a Milano"));
        assertTrue(tv.shows("Riavvia Milano"));
        assertTrue(tv.shows("Passa al tunnel"));
        tv.exec("tap Passa a Roma");
        assertTrue(tv.shows("Per passare a Roma inserisci il PIN fornito dal tuo rivenditore."));

        tv.exec("tap Conferma").exec("wait 0.5");
        assertTrue(tv.shows("Inserisci il PIN."));
        tv.exec("type 1111").exec("tap Conferma").exec("wait 1");
        assertTrue(tv.shows("PIN errato"));

        // Stopping the panel makes the PIN check fail; a new panel on the same port and data
        // directory is started before the next try.
        panel.stop();
        tv.exec("type 2468").exec("tap Conferma").exec("wait 1");
        assertTrue(tv.shows("Verifica del PIN non riuscita: controlla la connessione e riprova."));
        panel = Panel.start(8765, data);

        tv.exec("type 2468").exec("tap Conferma").exec("wait 6");
        assertEquals("127.0.0.3", prefs("nv_conn").getString("vpn_srv", ""));
        assertTrue(Vpn.isUp());
        assertTrue(tv.shows("VPN ROMA UDP ON"));

        tv.exec("tap VPN ROMA UDP ON").exec("tap Disconnetti VPN").exec("wait 3.5");
        assertFalse(Vpn.isUp());
        assertTrue(tv.shows("VPN ROMA UDP OFF"));
    }
}
