package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import nv.host.Vpn;

import e.a.a.d.z;

public class NeraConnRememberTest extends TvTest {

    @Test
    public void aRememberedChoiceIsReappliedAtTheNextStart() throws Exception {
        remembered("127.0.0.3");
        tv.exec("launch").exec("wait 2");
        assertNull(tv.dialog());
        tv.exec("wait 4");
        assertTrue(Vpn.isUp());
        // Both halves are needed: the profile must carry the remembered server and must not carry
        // the other one.
        assertTrue(z.profile.contains("remote 127.0.0.3") && !z.profile.contains("remote 127.0.0.2"));
        assertEquals("NewDashboardActivity", front());
        assertTrue(tv.shows("VPN ROMA UDP ON"));
    }
}
