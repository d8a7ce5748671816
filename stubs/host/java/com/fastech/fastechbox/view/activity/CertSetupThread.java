// Host stand-in: the base app's server setup. It stores the stream server and the login list the
// layer hands it, and imports a VPN profile into the VPN engine stand-in.
package com.fastech.fastechbox.view.activity;

import android.content.Context;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.UUID;

public class CertSetupThread {

    public static void applyServerConfig(Context c, String json) throws Exception {
        String ss = new JSONObject(json).getJSONObject("server_config").getString("stream_server");
        c.getSharedPreferences("loginPrefsserverurl", Context.MODE_PRIVATE).edit()
                .putString(d.l.a.h.o.a.L, ss).commit();
    }

    public static void applyLoginEndpoints(Context c, String json) throws Exception {
        c.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).edit()
                .putString("login_endpoints", new JSONObject(json).getString("login_endpoints")).commit();
    }

    public static Boolean importOvpnAndSaveUuid(Context c, InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
        String text = bo.toString("UTF-8");
        if (!text.matches("(?s).*(^|\n)\\s*remote\\s.*")) return Boolean.FALSE;
        e.a.a.d.z.set(UUID.randomUUID().toString(), text);
        return Boolean.TRUE;
    }
}
