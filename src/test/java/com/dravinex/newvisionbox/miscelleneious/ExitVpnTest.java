/*
 * Checks that time in the background stops the VPN after two minutes, that choosing an external
 * player keeps it up, and that coming back to the app starts the count again.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nv.host.Vpn;

public class ExitVpnTest extends TvTest {

    @Test
    public void theBackgroundStopsTheVpnAfterTwoMinutesUnlessAnExternalPlayerIsChosen() throws Exception {
        remembered("127.0.0.2");
        tv.exec("launch").exec("wait 5");
        assertTrue(Vpn.isUp());

        tv.exec("pref selectedPlayer selectedPlayer org.videolan.vlc").exec("home");
        idle(125);
        assertTrue(Vpn.isUp());

        // Sixty seconds away and then a relaunch, so the next 125 seconds pass in front and must
        // not stop the VPN.
        tv.exec("launch").exec("pref selectedPlayer selectedPlayer default").exec("home");
        idle(60);
        tv.exec("launch");
        idle(125);
        assertTrue(Vpn.isUp());

        tv.exec("home");
        // 121 seconds is just past the two-minute limit.
        idle(121);
        assertFalse(Vpn.isUp());
        idle(3);
        assertTrue(tv.ended);
    }
}
