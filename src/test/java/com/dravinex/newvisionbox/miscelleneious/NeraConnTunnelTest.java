/*
 * Switches from the VPN to the tunnel with the PIN, then checks that the VPN is down, the login
 * port is the panel's 8765 and the button reads TUNNEL ON. With the tunnel failure property set, a
 * restart asks whether to retry or move to the VPN.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nv.host.Vpn;

public class NeraConnTunnelTest extends TvTest {

    @Test
    public void theTunnelTakesOverAndAFailedProbeAsksWhatToDo() throws Exception {
        remembered("127.0.0.2");
        tv.exec("launch").exec("wait 5");
        tv.exec("tap VPN MILANO UDP ON").exec("tap Passa al tunnel");
        assertTrue(tv.shows("Per passare al tunnel inserisci il PIN"));
        tv.exec("type 2468").exec("tap Conferma").exec("wait 5");
        assertFalse(Vpn.isUp());
        assertEquals("8765", prefs("loginPrefs").getString("serverPort", ""));
        assertTrue(tv.shows("TUNNEL ON"));

        tv.exec("prop debug.nv.tunnelfail 1").exec("tap TUNNEL ON").exec("tap Riavvia tunnel").exec("wait 1");
        assertTrue(tv.shows("Connessione non riuscita"));
        assertTrue(tv.shows("Vuoi riprovare la connessione tunnel o passare a VPN?"));
        assertTrue(tv.shows("Riprova tunnel"));
    }
}
