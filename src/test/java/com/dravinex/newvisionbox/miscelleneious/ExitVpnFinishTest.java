/*
 * Checks the exit timing after back from the last screen: the VPN is still up one second later,
 * down after one more second, and the process has ended two seconds after that.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nv.host.Vpn;

public class ExitVpnFinishTest extends TvTest {

    @Test
    public void leavingTheLastScreenStopsTheVpnAndEndsTheProcess() throws Exception {
        remembered("127.0.0.2");
        tv.exec("launch").exec("wait 5");
        assertTrue(Vpn.isUp());
        tv.exec("back").exec("wait 1");
        assertTrue(Vpn.isUp());
        tv.exec("wait 1");
        assertFalse(Vpn.isUp());
        tv.exec("wait 2");
        assertTrue(tv.ended);
    }
}
