/*
 * Exercises the connection rules around the heartbeat request: how a request body is tagged with
 * the channel, how the heartbeat answer is saved or used to apply the VPN server again, and which
 * panel commands change the saved choice. Each case writes the nv_conn preferences directly and
 * reads the effect back from preferences. NeraConn.mode is static and outlives each test, so a
 * test sets it before relying on it.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatRulesTest {

    private final Context c = RuntimeEnvironment.getApplication();
    private final SharedPreferences conn = c.getSharedPreferences("nv_conn", 0);

    /**
     * Reads the server URL under the key the heartbeat rules write; it is null until something
     * stores it.
     */
    private String current() {
        return c.getSharedPreferences("loginPrefsserverurl", 0).getString(d.l.a.h.o.a.L, null);
    }

    @Test
    public void tagBodyAddsTheChannelOnlyToAJsonBody() {
        NeraConn.mode = null;
        assertEquals("{\"username\":\"u\"}", NeraConn.tagBody("{\"username\":\"u\"}"));
        // Only a JSON body is tagged; a form body such as username=u passes through unchanged.
        NeraConn.mode = "tunnel";
        assertEquals("username=u", NeraConn.tagBody("username=u"));
        // The new fields come before the original ones, and vpn_srv is empty because no server has
        // been saved.
        assertEquals("{\"conn_mode\":\"tunnel\",\"vpn_srv\":\"\",\"vpn_fixed\":\"1\",\"username\":\"u\"}",
                NeraConn.tagBody("{\"username\":\"u\"}"));
    }

    @Test
    public void theAnswerSavesTunnelServersOrReappliesTheExpectedVpn() {
        NeraConn.mode = null;
        String answer = "{\"server_config\":{\"stream_server\":\"http://10.9.9.9:8080/\"},\"login_endpoints\":\"http://10.9.9.9:8080/\"}";
        // With no pending or remembered VPN choice, the answer only saves the tunnel stream
        // server.
        NeraConn.afterHeartbeat(c, answer);
        assertEquals("http://10.9.9.9:8080/", conn.getString("tun_stream", ""));
        assertEquals(null, current());

        // A pending vpn choice makes the answer apply the saved vpn_stream, and the login host
        // becomes its host part, 10.5.5.5.
        conn.edit().putString("vpn_stream", "http://10.5.5.5:2805/").putString("pending", "vpn").commit();
        NeraConn.afterHeartbeat(c, answer);
        assertEquals("http://10.5.5.5:2805/", current());
        assertEquals("10.5.5.5", c.getSharedPreferences("loginPrefs", 0).getString("serverUrl", ""));

        // Without pending, a remembered vpn mode still applies the saved stream again.
        conn.edit().remove("pending").putString("vpn_stream", "http://10.6.6.6:2805/").putBoolean("remember", true).putString("mode", "vpn").commit();
        NeraConn.afterHeartbeat(c, answer);
        assertEquals("http://10.6.6.6:2805/", current());

        conn.edit().putString("mode", "tunnel").putString("vpn_stream", "http://10.7.7.7:2805/").commit();
        NeraConn.afterHeartbeat(c, answer);
        assertEquals("http://10.6.6.6:2805/", current());
    }

    @Test
    public void panelCommandsTakeKnownServersAndOnlyTheVpnMode() throws Exception {
        java.nio.file.Files.write(new java.io.File(c.getFilesDir(), "nv_vpn_panel.ovpn").toPath(),
                "client\ndev tun\nproto udp\nnobind\nremote a.x 1194\nremote b.x 1194\n".getBytes("UTF-8"));
        // z.x is not one of the profile's remote hosts, so nothing is saved.
        NeraConn.remoteServer(c, null, "z.x");
        assertEquals("", conn.getString("vpn_srv", ""));
        NeraConn.remoteServer(c, null, "b.x");
        assertEquals("b.x", conn.getString("vpn_srv", ""));
        assertEquals(true, conn.getBoolean("remember", false));

        // Clearing first lets the size check below prove that the tunnel command wrote nothing.
        conn.edit().clear().commit();
        NeraConn.remoteMode(c, null, "tunnel");
        assertEquals(0, conn.getAll().size());
        NeraConn.remoteMode(c, null, "vpn");
        assertEquals("vpn", conn.getString("pending", ""));
        assertEquals("vpn", conn.getString("mode", ""));
    }
}
