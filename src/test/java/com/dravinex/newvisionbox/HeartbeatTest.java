/*
 * Checks KeepAlive.beat against a local panel. With no user there is no request. A logged-in
 * user's heartbeat carries the stored connection choice. A panel command switches the VPN server.
 * When the first panel is down, the heartbeat goes to the second.
 */
package com.dravinex.newvisionbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dravinex.newvisionbox.miscelleneious.TvTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import nv.host.Panel;
import nv.host.Vpn;

public class HeartbeatTest extends TvTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void theUsersHeartbeatCarriesTheChannelAndThePanelsCommandIsCarriedOut() throws Exception {
        toDashboard();
        panel.requests.clear();
        // No username is stored yet, so beat returns false before any request is sent.
        assertFalse(KeepAlive.beat(c));
        assertTrue(panel.requests.isEmpty());

        tv.exec("pref loginPrefs username demo");
        assertTrue(KeepAlive.beat(c));
        assertTrue(KeepAlive.beat(c));
        // KeepAlive itself puts only the username. The connection fields come from
        // NeraConn.tagBody and appear ahead of it.
        assertEquals("POST /api/heartbeat {\"conn_mode\":\"vpn\",\"vpn_srv\":\"127.0.0.2\",\"vpn_fixed\":\"1\",\"username\":\"demo\"}",
                panel.requests.get(panel.requests.size() - 1));
        // Editing panel.json makes the next heartbeat answer carry set_vpn_srv 127.0.0.3. The wait
        // lets the posted command run.
        panelData("panel.json", "\"set_vpn_srv\": \"\"", "\"set_vpn_srv\": \"127.0.0.3\"");
        assertTrue(KeepAlive.beat(c));
        tv.exec("wait 6");
        assertTrue(Vpn.isUp());
        assertTrue(tv.shows("VPN ROMA UDP ON"));
        assertEquals("127.0.0.1", prefs("loginPrefs").getString("serverUrl", ""));
        assertFalse(panel.requests.toString().contains("GET /api/cert"));

        panel.stop();
        // With the panel on 8765 stopped, beat falls through to 8766, which gets exactly one
        // request. finally restarts the first panel for later tests.
        Panel second = Panel.start(8766, data);
        try {
            assertTrue(KeepAlive.beat(c));
            assertEquals(1, second.requests.size());
        } finally {
            second.stop();
            panel = Panel.start(8765, data);
        }
    }
}
