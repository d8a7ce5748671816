package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nv.host.Vpn;

public class NeraConnOneVpnTest extends TvTest {

    @Test
    public void aSingleVpnIsTakenWithoutAsking() throws Exception {
        panelData("vpn_black_udp.ovpn", "remote 127.0.0.3 1194\n", "");
        tv.exec("launch").exec("wait 2");
        assertNull(tv.dialog());
        tv.exec("wait 4");
        assertTrue(Vpn.isUp());
        assertEquals("127.0.0.2", prefs("nv_conn").getString("vpn_srv", ""));
        assertEquals("NewDashboardActivity", front());
    }
}
