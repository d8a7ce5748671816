/*
 * With the VPN profile file renamed away, the start finds no servers and asks how to connect. Once
 * the file is back, Riprova reloads the list, and choosing Milano connects and opens the
 * dashboard.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

import nv.host.Vpn;

public class NeraConnNoProfileTest extends TvTest {

    @Test
    public void anEmptyVpnListOffersRetry() throws Exception {
        File ovpn = new File(data, "vpn_black_udp.ovpn"), away = new File(data, "away.ovpn");
        assertTrue(ovpn.renameTo(away));
        tv.exec("launch").exec("wait 2");
        assertTrue(tv.shows("Come vuoi connetterti?"));
        assertTrue(away.renameTo(ovpn));
        tv.exec("tap Riprova").exec("wait 2").exec("tap Milano").exec("wait 4");
        assertTrue(Vpn.isUp());
        assertEquals("NewDashboardActivity", front());
    }
}
