/*
 * Tracks which of the app's activities are started and, once none is, schedules a Check on the
 * main thread: after 1.5 s when the last one stopped while finishing, or after two minutes when it
 * was only backgrounded. onStarted and hold cancel a pending Check, and a Check run before the
 * hold deadline does nothing. If the Check finds the app still hidden and NeraConn reports the VPN
 * active, it stops the VPN. Two seconds later Kill finishes the last stopped activity's task and
 * kills the process. Activities are held weakly through started and last, and ctx holds the
 * application context for NeraConn.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class ExitVpn {

    private static final String TAG = "ExitVpn";

    /**
     * Delay used when the last activity stopped while finishing; BACKGROUND_MS, two minutes, is
     * used when it was only backgrounded.
     */
    private static final long EXIT_MS = 1500L;
    private static final long BACKGROUND_MS = 120000L;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Check CHECK = new Check();

    private static Context ctx;

    /**
     * Activities between onStarted and onStopped, with weak keys so a dropped activity is not kept
     * in memory; empty means nothing of the app is started.
     */
    private static final WeakHashMap<Activity, Boolean> started = new WeakHashMap<>();
    private static WeakReference<Activity> last;
    private static long holdUntil = 0L;

    private ExitVpn() {
    }

    public static void seed(Activity a) {
        started.put(a, true);
        ctx = a.getApplicationContext();
    }

    public static void onDestroyed(Activity a) {
        try {
            // Acts only for the finishing activity that was the last one stopped, with nothing
            // else started, and re-arms the check with the short delay, e.g. when its onStopped
            // had scheduled the two-minute one.
            if (!a.isFinishing() || !started.isEmpty() || last == null || last.get() != a) return;
            ctx = a.getApplicationContext();
            mainHandler.removeCallbacks(CHECK);
            mainHandler.postDelayed(CHECK, EXIT_MS);
        } catch (Throwable ignored) {
        }
    }

    static void hold(long ms) {
        holdUntil = System.currentTimeMillis() + ms;
        mainHandler.removeCallbacks(CHECK);
    }

    public static void onStarted(Activity a) {
        started.put(a, true);
        mainHandler.removeCallbacks(CHECK);
    }

    public static void onStopped(Activity a) {
        try {
            // A stop for an activity missing from the map, never seeded or started, is ignored.
            if (started.remove(a) == null) return;
            ctx = a.getApplicationContext();
            last = new WeakReference<>(a);
            boolean fin = a.isFinishing();
            if (!started.isEmpty()) return;
            // While not finishing, nothing is scheduled if the saved player preference matches
            // externalPlayer.
            if (!fin && externalPlayer(a)) return;
            mainHandler.removeCallbacks(CHECK);
            mainHandler.postDelayed(CHECK, fin ? EXIT_MS : BACKGROUND_MS);
        } catch (Throwable e) {
            Log.e(TAG, "onStopped: " + e);
        }
    }

    private static boolean externalPlayer(Context c) {
        try {
            String p = c.getSharedPreferences("selectedPlayer", 0)
                    .getString("selectedPlayer", "");
            p = p == null ? "" : p.toLowerCase();
            // A missing or empty preference yields false; any value containing a dot also counts
            // as a match.
            return p.contains("mx") || p.contains("vlc") || p.contains(".");
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean visible(Context c) {
        return !started.isEmpty();
    }

    private static final class Check implements Runnable {
        @Override public void run() {
            try {
                // Each guard returns quietly: a hold still running, an activity started again, or
                // NeraConn reporting no active VPN.
                if (System.currentTimeMillis() < holdUntil) return;
                if (ctx == null || visible(ctx)) return;
                if (!NeraConn.vpnActive(ctx)) return;
                Log.i(TAG, "app chiusa / in secondo piano: spengo la VPN");
                NeraConn.stopVpn(ctx);
                mainHandler.postDelayed(new Kill(), 2000L);
            } catch (Throwable e) {
                Log.e(TAG, "check: " + e);
            }
        }
    }

    private static final class Kill implements Runnable {
        @Override public void run() {
            try {
                if (ctx != null && visible(ctx)) return;
                Activity a = last != null ? last.get() : null;
                if (a != null) a.finishAffinity();
            } catch (Throwable ignored) {
            }
            // Reached whether or not finishAffinity throws, unless an activity started again in
            // the two seconds since stopVpn.
            Process.killProcess(Process.myPid());
        }
    }
}
