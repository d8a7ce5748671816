package com.dravinex.newvisionbox;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.dravinex.newvisionbox.miscelleneious.NeraCmd;
import com.dravinex.newvisionbox.miscelleneious.NeraConn;
import com.dravinex.newvisionbox.miscelleneious.NeraRemote;

import org.json.JSONObject;

/**
 * Heartbeat verso il pannello: ogni 60 s, con un utente collegato, manda il suo nome (col canale
 * scelto) al primo pannello che risponde e passa la risposta a NeraConn e NeraCmd.
 */
public final class KeepAlive implements Runnable {

    private static final String TAG = "KeepAlive";
    static final long EVERY_MS = 60_000L;
    private static boolean started;

    private final Context ctx;

    private KeepAlive(Context ctx) {
        this.ctx = ctx;
    }

    public static synchronized void start(Application app) {
        if (started) return;
        started = true;
        Thread t = new Thread(new KeepAlive(app), "nv-keepalive");
        t.setDaemon(true);
        t.start();
    }

    @Override public void run() {
        while (true) {
            try {
                beat(ctx);
            } catch (Throwable t) {
                Log.e(TAG, "beat: " + t);
            }
            try {
                Thread.sleep(EVERY_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Un heartbeat; false se nessun utente o nessun pannello ha risposto. */
    static boolean beat(Context c) throws Exception {
        String user = c.getSharedPreferences("loginPrefs", Context.MODE_PRIVATE).getString("username", "");
        if (user == null || user.isEmpty()) return false;
        String body = NeraConn.tagBody(new JSONObject().put("username", user).toString());
        for (String panel : NeraRemote.panels(c)) {
            String answer = NeraConn.post(panel + "/api/heartbeat", body);
            if (answer == null) continue;
            NeraConn.afterHeartbeat(c, answer);
            NeraCmd.onHeartbeat(c, answer);
            return true;
        }
        return false;
    }
}
