/*
 * Carries out panel commands found in a heartbeat answer. onResume keeps a weak reference to the
 * latest resumed activity. onHeartbeat parses the answer on the calling thread. When set_vpn_srv
 * or set_mode is non-empty, it posts one task to the main looper. That task hands the values to
 * NeraConn together with the activity, which may be null by then.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Comandi del pannello nella risposta all'heartbeat: "set_mode" e "set_vpn_srv", eseguiti sul
 * thread principale con l'ultima schermata ripresa.
 */
public final class NeraCmd {

    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static WeakReference<Activity> top = new WeakReference<>(null);

    private NeraCmd() {}

    public static void onResume(Activity a) {
        top = new WeakReference<>(a);
    }

    public static void onHeartbeat(final Context c, String body) {
        try {
            JSONObject o = new JSONObject(body);
            final String mode = o.optString("set_mode", "");
            final String srv = o.optString("set_vpn_srv", "");
            // An answer with neither key, or with both empty, posts nothing. Bad JSON is caught
            // and logged.
            if (mode.isEmpty() && srv.isEmpty()) return;
            ui.post(new Runnable() {
                @Override public void run() {
                    Activity a = top.get();
                    if (!srv.isEmpty()) NeraConn.remoteServer(c, a, srv);
                    if (!mode.isEmpty()) NeraConn.remoteMode(c, a, mode);
                }
            });
        } catch (Throwable t) {
            Log.e("NeraCmd", "heartbeat: " + t);
        }
    }
}
