/*
 * With the debug property that makes the VPN fail, waiting past the connection time shows a dialog
 * to retry Milano or switch to Roma, and cancelling still opens the dashboard.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NeraConnRetryTest extends TvTest {

    @Test
    public void aVpnThatDoesNotComeUpOffersRetrySwitchOrCancel() throws Exception {
        remembered("127.0.0.2");
        tv.exec("prop debug.nv.vpnfail 1").exec("launch").exec("wait 2");
        idle(21);
        tv.exec("wait 1");
        assertTrue(tv.shows("Milano non risponde"));
        assertTrue(tv.shows("Vuoi riprovare Milano o passare a Roma?"));
        assertTrue(tv.shows("Riprova Milano"));
        assertTrue(tv.shows("Passa a Roma"));

        tv.exec("tap Annulla").exec("wait 1");
        assertEquals("NewDashboardActivity", front());
    }
}
