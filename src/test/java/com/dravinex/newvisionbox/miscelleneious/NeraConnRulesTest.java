/*
 * Tests the profile rules of NeraConn against a profile file written into the app's files folder:
 * labels from #nv-name lines, the list of VPN hosts, the suggested host per country, the
 * reordering of remote lines for the chosen server, and the login server fallbacks. Each #nv-name
 * line gives a host, then a label of one or more words, then a last word of country codes.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class NeraConnRulesTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Prepends a fixed client header so each test only states its #nv-name and remote lines.
     */
    private void profile(String text) throws Exception {
        Files.write(new File(c.getFilesDir(), "nv_vpn_panel.ovpn").toPath(), ("client\ndev tun\nproto udp\nnobind\npersist-key\npersist-tun\n" + text).getBytes("UTF-8"));
    }

    /**
     * suggestHost is private and static, so it is called by reflection with a null target.
     */
    private String suggest(String country) throws Exception {
        Method m = NeraConn.class.getDeclaredMethod("suggestHost", Context.class, String.class);
        m.setAccessible(true);
        return (String) m.invoke(null, c, country);
    }

    @Test
    public void labelsComeFromTheProfileNamesOrTheDomain() throws Exception {
        profile("#nv-name 10.0.0.1 Milano IT\nremote 10.0.0.1 1194\nremote vpn.example.net 1194\n");
        // vpnHosts runs first so the profile's names are read before label looks them up.
        NeraConn.vpnHosts(c);
        assertEquals("Milano", NeraConn.label("10.0.0.1"));
        // A host with no name line is labelled from its domain, and a null host gives plain VPN.
        assertEquals("VPN net", NeraConn.label("vpn.example.net"));
        assertEquals("VPN", NeraConn.label(null));
    }

    @Test
    public void vpnHostsKeepOnlyTheServersCoveringItaly() throws Exception {
        profile("#nv-name a.x Milano IT\n#nv-name b.x Roma Nord IT,EU\n#nv-name c.x Parigi EU\n"
                + "remote a.x 1194\nremote b.x 1194\nremote c.x 1194\nremote a.x 1195\n");
        // a.x and b.x cover IT, c.x covers only EU and is dropped, and the second a.x remote adds
        // no duplicate.
        assertArrayEquals(new String[]{"a.x", "b.x"}, NeraConn.vpnHosts(c));
        assertEquals("Roma Nord", NeraConn.label("b.x"));

        profile("#nv-name c.x Parigi EU\nremote c.x 1194\nremote d.x 1194\n");
        // When no host covers IT, every remote host is kept, whether it has a name line or not.
        assertArrayEquals(new String[]{"c.x", "d.x"}, NeraConn.vpnHosts(c));
    }

    @Test
    public void suggestHostPrefersTheCountryThenEuropeOrAny() throws Exception {
        profile("#nv-name e.x Europa EU\n#nv-name u.x USA US\n#nv-name w.x Mondo *\n"
                + "remote e.x 1\nremote u.x 1\nremote w.x 1\n");
        assertEquals("u.x", suggest("US"));
        // DE has no host of its own, so the EU host is chosen; an empty country gives null.
        assertEquals("e.x", suggest("DE"));
        assertNull(suggest(""));
        profile("#nv-name u.x USA US\n#nv-name w.x Mondo *\nremote u.x 1\nremote w.x 1\n");
        // Without an EU host, BR falls back to the host marked *.
        assertEquals("w.x", suggest("BR"));
    }

    @Test
    public void orderRemotesPutsTheChosenServerFirst() throws Exception {
        profile("remote a.x 1194\nremote b.x 1194\n");
        c.getSharedPreferences("nv_conn", 0).edit().putString("vpn_srv", "b.x").commit();
        // The chosen host's remotes come first, and the other host's line and remote-random are
        // removed; the replace accepts either order between b.x's two ports.
        assertEquals("client\nremote b.x 1194\nremote b.x 1195\nverb 3",
                NeraConn.orderRemotes(c, "client\nremote a.x 1194\nremote-random\nremote b.x 1194\nremote b.x 1195\nverb 3")
                        .replace("remote b.x 1195\nremote b.x 1194", "remote b.x 1194\nremote b.x 1195"));
        // A config with no remote lines comes back unchanged.
        assertEquals("client\nverb 3", NeraConn.orderRemotes(c, "client\nverb 3"));

        // A chosen host that is not in the profile leaves the config's own remote in place but
        // still drops remote-random.
        c.getSharedPreferences("nv_conn", 0).edit().putString("vpn_srv", "z.x").commit();
        String other = NeraConn.orderRemotes(c, "client\nremote c.x 1\nremote-random\nverb 3");
        assertEquals("client\nremote c.x 1\nverb 3", other);
    }

    @Test
    public void loginServerAndListFallBack() {
        // mode is static, so it is reset before the fallbacks are read.
        NeraConn.mode = null;
        c.getSharedPreferences("loginPrefsserverurl", 0).edit().putString(d.l.a.h.o.a.L, "http://10.1.1.1:80/").commit();
        assertEquals("http://10.1.1.1:80/", NeraConn.loginServer(c));
        assertEquals("http://10.1.1.1:80/", NeraConn.loginList(c));

        // Once last is vpn, the saved vpn_stream wins over the stored URL, and the list is just
        // that server until vpn_list is saved.
        c.getSharedPreferences("nv_conn", 0).edit().putString("last", "vpn")
                .putString("vpn_stream", "http://10.2.2.2:2805/").commit();
        assertEquals("http://10.2.2.2:2805/", NeraConn.loginServer(c));
        assertEquals("http://10.2.2.2:2805/", NeraConn.loginList(c));
        c.getSharedPreferences("nv_conn", 0).edit().putString("vpn_list", "http://10.2.2.2:2805/,http://10.3.3.3/").commit();
        assertEquals("http://10.2.2.2:2805/,http://10.3.3.3/", NeraConn.loginList(c));

        NeraConn.mode = "tunnel";
        c.getSharedPreferences("loginPrefsserverurl", 0).edit().clear().commit();
        // In tunnel mode with the stored URL cleared, the answer still comes from vpn_stream.
        assertEquals("http://10.2.2.2:2805/", NeraConn.loginServer(c));
    }
}
