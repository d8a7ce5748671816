/*
 * Lists sports events for the next 48 hours from the panels' /api/eventi endpoints, lets the user
 * set reminders and follow teams, and opens an event's channel in the app's player. onResumed
 * records the top activity and, on the dashboard, adds the EVENTI button and starts the Check
 * loop, which runs every 30 seconds on the main looper, fetches in the background when teams are
 * followed and shows a banner when a reminder comes due. Reminders and followed teams live as JSON
 * strings in the "nv_rem" preferences, and the last fetched list is kept in a volatile static.
 * Channels are resolved against a 10-minute cache of rows read from the app's live-streams SQLite
 * database and opened by reflection. After a launch, Fix and Full check the player's list index
 * and then click the row.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Elenco eventi delle prossime 48 ore (panel /api/eventi), promemoria e avvisi
 *  "sta per iniziare". Bottone aggiunto su NewDashboardActivity; apertura dei
 *  canali via reflection sul player dell'app. */
public final class NeraEventi {

    /**
     * Main-looper handler: the Check loop, banner timeouts, Fix/Full retries and Load's second
     * phase all run through it, so their UI work stays on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Preferences file holding two JSON-array strings: "list" for reminder objects and "teams" for
     * followed team names.
     */
    private static final String PREF = "nv_rem";
    /**
     * 120,000 ms is 2 minutes; for an event starting at 20:00, Check raises the banner from
     * 19:58:00 on.
     */
    private static final long BEFORE_MS = 120_000L;   // avviso promemoria
    /**
     * 300,000 ms is 5 minutes; RowClick offers "Guarda ora" from start minus this until 3 hours
     * after start.
     */
    private static final long WATCH_BEFORE_MS = 300_000L; // bottone "guarda" da 5 min prima
    /**
     * 30 minutes in ms; Check starts a background fetch once lastFetch is older than this and at
     * least one team is followed.
     */
    private static final long FETCH_MS = 30 * 60_000L;
    private static final String TAG = "NeraEventi";
    /**
     * Tags let views be found later; BANNER_TAG is how banner finds and removes a banner that is
     * already showing.
     */
    private static final String BTN_TAG = "nv_partite_btn";
    private static final String BANNER_TAG = "nv_partite_banner";

    /**
     * Status colours shared by statusColor and the legend in showList; both must stay in step.
     */
    static final int GREEN = 0xFF4ADE80;   // in onda
    static final int ORANGE = 0xFFFB923C;  // sta per iniziare
    static final int RED = 0xFFF87171;     // non ancora
    private static final int TEAL = 0xFF2DD4BF;

    /**
     * Application context captured by onResumed; channel returns a result only by name while it is
     * null, and findChannel returns null.
     */
    private static Context app;
    /**
     * Weak so a finished activity can still be collected; banner skips when the referent is gone
     * or finishing.
     */
    private static WeakReference<Activity> top;
    /**
     * Written by fetch on background threads and read by Load as a fallback, hence volatile.
     */
    private static volatile JSONArray events;
    /**
     * Milliseconds of the last successful fetch; it starts at 0, so the first Check that finds
     * followed teams triggers a fetch at once.
     */
    private static long lastFetch;
    /**
     * Set once on the dashboard so repeated resumes do not start a second CHECK loop; it is never
     * cleared.
     */
    private static boolean running;
    /**
     * Time of the last watch call; onResumed schedules Fix only within 30 seconds of it.
     */
    private static long pendAt;
    private static String user;
    private static String pass;

    // Safety net: dopo "Guarda ora" apro l'indice che avevo scritto. Se in
    // quel punto l'app ne apre uno diverso lo correggo
    // da solo, una sola volta, leggendo l'id canale dal player aperto.
    private static String[] pendRow;
    /**
     * Index passed to the latest launch; Fix compares the player's real index with it.
     */
    private static int pendIdx;
    /**
     * Relaunches done by Fix since the last watch call; reset to 0 there, and Fix relaunches only
     * while it is 0.
     */
    private static int pendTries;

    /**
     * Parses the stored reminder list; a missing or malformed value yields an empty array, so
     * callers never get null.
     */
    private static JSONArray rems(Context c) {
        try {
            return new JSONArray(sp(c).getString("list", "[]"));
        } catch (Throwable t) {
            return new JSONArray();
        }
    }
    /**
     * How long a banner stays before its Close runnable removes it.
     */
    private static final long SHOW_MS = 45_000L;      // il "sta per iniziare" dura 45s
    /**
     * A single instance, so the postDelayed call at the end of run always reschedules the same
     * runnable.
     */
    private static final Check CHECK = new Check();
    /**
     * Each pass scans the stored reminders and marks the ones entering their window as fired.
     * Example: a reminder starting at 20:00 fires at the first pass between 19:58:00 and 22:59:59
     * and never again, because "fired" is saved with the list.
     */
    private static final class Check implements Runnable {
        public void run() {
            try {
                Context c = app;
                // Static synchronized addRem and delRem lock the same class monitor, so their
                // read-modify-write of "list" cannot interleave with this one.
                if (c != null) synchronized (NeraEventi.class) {
                    // elenco vecchio e squadre seguite: rinfresco in background
                    if (System.currentTimeMillis() - lastFetch > FETCH_MS
                            && teams(c).length() > 0) {
                        // The network call goes to a separate thread because this runnable runs on
                        // the main looper.
                        new Thread(new Fetch(c), "nv-partite").start();
                    }
                    JSONArray in = rems(c);
                    long now = System.currentTimeMillis();
                    boolean changed = false;
                    for (int i = 0; i < in.length(); i++) {
                        JSONObject e = in.optJSONObject(i);
                        if (e == null || e.optBoolean("fired")) continue;
                        long start = e.optLong("start");
                        // The window runs from 2 minutes before start to 3 hours after, so a
                        // reminder whose check was missed still shows "E' iniziato" late instead
                        // of being skipped.
                        if (now >= start - BEFORE_MS && now < start + 3 * 3600_000L) {
                            changed = true;
                            e.put("fired", true);
                            // When several reminders fall due in one pass, each banner call
                            // replaces the previous one, so the last event in the list is the one
                            // left on screen.
                            banner(e);   // segnato come gia' avvisato
                        }
                    }
                    // The list is written back only when at least one entry changed, so an idle
                    // pass does not touch the preferences.
                    if (changed) sp(c).edit().putString("list", in.toString()).apply();
                }
            } catch (Throwable t) {
                Log.e(TAG, "check: " + t);
            }
            // The repost sits outside the try, so an exception in one pass does not stop later
            // passes.
            handler.postDelayed(this, CHECK_MS);
        }
    }

    /**
     * Meant to run on every activity resume: it keeps the top activity for banners and captures
     * the application context before any other method needs it.
     */
    public static void onResumed(Activity a) {
        top = new WeakReference<Activity>(a);
        app = a.getApplicationContext();
        // A player activity resuming within 30 seconds of a watch call gets Fix after 800 ms,
        // giving its channel list time to load before its index is read.
        if (pendRow != null && a.getClass().getName().contains("PlayerSky")
                && System.currentTimeMillis() - pendAt < 30_000L) {
            handler.postDelayed(new Fix(a), 800L);
        }
        // The button and the reminder loop belong to the dashboard; other activities stop here.
        if (!a.getClass().getName().endsWith(".NewDashboardActivity")) return;
        addButton(a);
        // The first check runs 5 seconds after the dashboard resumes, then every CHECK_MS.
        if (!running) {
            running = true;
            handler.postDelayed(CHECK, 5_000L);
        }
    }

    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Throwable t) {
            return null;
        }
    }

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Converts dp to pixels with the display density; at density 2.0, 12 dp gives 24 px.
     */
    private static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Any failure building or inserting the button is logged and swallowed, so the dashboard still
     * opens.
     */
    private static void addButton(Activity a) {
        try {
            TextView t = pill(a, Lang.t("🏆  EVENTI"));
            t.setTag(BTN_TAG);
            t.setOnClickListener(new OpenList(a));
            NeraHub.addTop(a, t, 2);
        } catch (Throwable t) {
            Log.e(TAG, "addButton: " + t);
        }
    }

    /**
     * Builds the teal-outlined rounded button used for EVENTI and the banner buttons.
     * StateListDrawable uses the first state set that matches, so the empty default must be added
     * last, or focus and press would never show the filled look that D-pad users rely on.
     */
    static TextView pill(Activity a, String text) {
        TextView t = new TextView(a);
        t.setText(text);
        t.setGravity(Gravity.CENTER);
        t.setTextColor(0xFFFFFFFF);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        t.setTypeface(null, Typeface.BOLD);
        t.setPadding(dp(a, 12), 0, dp(a, 12), 0);
        t.setFocusable(true);
        t.setClickable(true);
        GradientDrawable n = new GradientDrawable();
        n.setCornerRadius(dp(a, 16));
        n.setColor(0x33000000);
        n.setStroke(dp(a, 2), TEAL);
        GradientDrawable f = new GradientDrawable();
        f.setCornerRadius(dp(a, 16));
        f.setColor(0x992DD4BF);
        f.setStroke(dp(a, 2), 0xFFFFFFFF);
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, f);
        sel.addState(new int[]{android.R.attr.state_pressed}, f);
        sel.addState(new int[]{}, n);
        t.setBackground(sel);
        return t;
    }

    // ---- rete ----

    private static String httpGet(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != 200) return null;
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int r;
            while ((r = in.read(buf)) > 0) bos.write(buf, 0, r);
            in.close();
            return bos.toString("UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Tries the panels in order and returns the first body that parses, or null when every panel
     * fails. Callers run it on background threads (Fetch, Load). Besides returning the list, it
     * publishes it in events, stamps lastFetch and adds reminders for followed teams.
     */
    static JSONArray fetch(Context c) {
        String[] panels = NeraRemote.panels(c);
        for (String p : panels) {
            String body = httpGet(p + "/api/eventi");
            if (body == null) continue;
            try {
                JSONArray all = new JSONArray(body);
                long now = System.currentTimeMillis();
                ArrayList<JSONObject> out = new ArrayList<JSONObject>();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject e = all.optJSONObject(i);
                    if (e == null) continue;
                    long start = e.optLong("start", 0L);
                    // Keeps events starting between 2 hours ago and 48 hours ahead; at 18:00 that
                    // is starts from 16:00 today up to 18:00 two days later.
                    if (start < now - 2 * 3600_000L || start > now + 48 * 3600_000L)
                        continue;   // iniziati da oltre 2h o oltre 48h
                    if ("TEST".equalsIgnoreCase(e.optString("competizione"))) continue;
                    if (!isWanted(e)) continue;   // solo gli sport scelti
                    out.add(e);
                }
                // Sorting must come first: numberDazn groups events by walking runs of equal start
                // times.
                sortByStart(out);
                numberDazn(out);   // prima il DAZN di ogni fascia, poi DAZN 2, ...
                JSONArray arr = new JSONArray();
                for (JSONObject o : out) arr.put(o);
                events = arr;
                lastFetch = System.currentTimeMillis();
                // Runs on this background thread, so the reminder writes it makes go through the
                // synchronized addRem.
                autoTeams(c, arr);   // squadre gia' scelte → promemoria sulle partite nuove
                return arr;
            } catch (Throwable t) {
                Log.e(TAG, "fetch: " + t);
            }
        }
        return null;
    }

    // Eventi con canale "DAZN" generico (o Serie A di calcio senza canale):
    // per ogni orario di inizio li numero DAZN 1, 2, ... saltando i numeri
    // gia' usati da altri eventi dello stesso orario.
    private static void numberDazn(ArrayList<JSONObject> out) {
        // Walks each run of equal start times in the sorted list. Within a run it first collects
        // numbers already written as "DAZN n", then gives the generic entries the lowest free
        // numbers. Example at 20:45: one "DAZN 2" and two plain "DAZN" events leave taken = {2},
        // so the two become DAZN 1 and DAZN 3.
        try {
            int i = 0;
            while (i < out.size()) {
                long start = out.get(i).optLong("start");
                int j = i;
                while (j < out.size() && out.get(j).optLong("start") == start) j++;
                java.util.HashSet<Integer> taken = new java.util.HashSet<Integer>();
                ArrayList<JSONObject> rest = new ArrayList<JSONObject>();
                for (int k = i; k < j; k++) {
                    JSONObject e = out.get(k);
                    // Events with their own channel id neither reserve a number nor receive one.
                    if (e.optLong("mainId", 0L) > 0) continue;   // ha gia' un canale suo
                    String cd = e.optString("canaleDiretta", "").trim();
                    java.util.regex.Matcher m = java.util.regex.Pattern
                            .compile("(?i)^dazn\\s*(\\d+)$").matcher(cd);
                    if (m.find()) taken.add(Integer.parseInt(m.group(1)));
                    else if (cd.equalsIgnoreCase("dazn")
                            || (cd.length() == 0
                                && "serie a".equalsIgnoreCase(e.optString("competizione"))
                                && "calcio".equalsIgnoreCase(e.optString("categoria"))))
                        rest.add(e);
                }
                int num = 1;
                for (JSONObject e : rest) {
                    while (taken.contains(num)) num++;
                    e.put("canaleDiretta", "DAZN " + num);
                    taken.add(num);
                    num++;
                }
                // Moves to the first event of the next start-time group.
                i = j;
            }
        } catch (Throwable t) {
            Log.e(TAG, "numberDazn: " + t);
        }
    }

    /**
     * Insertion sort on "start"; the comparison is strict, so events with equal start keep their
     * server order, and numberDazn's numbering follows it.
     */
    private static void sortByStart(ArrayList<JSONObject> out) {
        for (int i = 1; i < out.size(); i++) {
            JSONObject x = out.get(i);
            int j = i - 1;
            while (j >= 0 && out.get(j).optLong("start") > x.optLong("start")) {
                out.set(j + 1, out.get(j));
                j--;
            }
            out.set(j + 1, x);
        }
    }

    /** Filtro eventi: niente NBA; si' F1/MotoGP, Eurosport, Rai Sport e
     *  Serie A di calcio. */
    static boolean isWanted(JSONObject e) {
        String cat = e.optString("categoria").toLowerCase(java.util.Locale.ROOT);
        String comp = e.optString("competizione").toLowerCase(java.util.Locale.ROOT);
        String canTxt = e.optString("canaleDiretta") + " "
                + e.optString("mainNome");
        canTxt = canTxt.toLowerCase(java.util.Locale.ROOT);
        if ((comp + " " + canTxt).contains("nba")) return false;
        if (cat.contains("f1") || cat.contains("motogp")
                || comp.contains("formula 1") || comp.contains("motogp")) return true;
        if (cat.contains("eurosport") || canTxt.contains("eurosport")) return true;
        if (canTxt.contains("rai sport")) return true;
        return cat.equals("calcio") && comp.equals("serie a");
    }

    /**
     * Identity of an event for reminders: start millis and title joined by "|". Two events with
     * the same start and title share one reminder.
     */
    static String key(JSONObject e) {
        return e.optLong("start") + "|" + e.optString("titolo");
    }

    private static JSONArray teams(Context c) {
        try {
            return new JSONArray(sp(c).getString("teams", "[]"));
        } catch (Throwable t) {
            return new JSONArray();
        }
    }

    /**
     * Linear scan of the stored reminders comparing their "k" field with the event's key.
     */
    static boolean hasRem(Context c, JSONObject e) {
        JSONArray in = rems(c);
        String k = key(e);
        for (int i = 0; i < in.length(); i++)
            if (k.equals(in.optJSONObject(i).optString("k"))) return true;
        return false;
    }

    /**
     * Case-insensitive match against the stored list of followed teams.
     */
    static boolean follows(Context c, String team) {
        JSONArray in = teams(c);
        for (int i = 0; i < in.length(); i++)
            if (team.equalsIgnoreCase(in.optString(i))) return true;
        return false;
    }

    /**
     * Does nothing if the key is already stored. Otherwise it drops entries whose start is more
     * than 4 hours past, then appends a snapshot under short keys (comp, cat, cd) that banner and
     * channel read as fallbacks when the server event is gone.
     */
    static synchronized void addRem(Context c, JSONObject e) {
        try {
            if (hasRem(c, e)) return;
            JSONArray in = rems(c);
            JSONArray keep = new JSONArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < in.length(); i++) {   // pulizia lazy
                JSONObject o = in.optJSONObject(i);
                if (o == null) continue;
                if (o.optLong("start") > now - 4 * 3600_000L) keep.put(o);
            }
            keep.put(new JSONObject()
                    .put("k", key(e)).put("titolo", e.optString("titolo"))
                    .put("comp", e.optString("competizione")).put("cat", e.optString("categoria"))
                    .put("start", e.optLong("start")).put("mainId", e.optLong("mainId", 0L))
                    .put("mainNome", e.optString("mainNome"))
                    .put("cd", e.optString("canaleDiretta")));
            // apply writes asynchronously; the next rems call in this process already sees the new
            // value through SharedPreferences' in-memory copy.
            sp(c).edit().putString("list", keep.toString()).apply();
        } catch (Throwable t) {
            Log.e(TAG, "addRem: " + t);
        }
    }

    /**
     * Removes every stored entry with this event's key and rewrites the list.
     */
    static synchronized void delRem(Context c, JSONObject e) {
        JSONArray in = rems(c);
        JSONArray keep = new JSONArray();
        String k = key(e);
        for (int i = 0; i < in.length(); i++)
            if (!k.equals(in.optJSONObject(i).optString("k"))) keep.put(in.opt(i));
        sp(c).edit().putString("list", keep.toString()).apply();
    }

    /**
     * Removes the team case-insensitively, then appends it again when on is true, so following
     * twice never leaves duplicates and a re-followed team moves to the end.
     */
    static void setFollow(Context c, String team, boolean on) {
        JSONArray in = teams(c);
        JSONArray keep = new JSONArray();
        for (int i = 0; i < in.length(); i++)
            if (!team.equalsIgnoreCase(in.optString(i))) keep.put(in.optString(i));
        if (on) keep.put(team);
        sp(c).edit().putString("teams", keep.toString()).apply();
    }

    /**
     * Adds a reminder for each event naming a followed team; addRem ignores events that already
     * have one, so calling this after every fetch is harmless. It runs from fetch's background
     * thread and from RowClick on the main thread.
     */
    private static void autoTeams(Context c, JSONArray arr) {
        if (teams(c).length() == 0) return;   // niente squadre scelte, niente auto
        for (int i = 0; i < arr.length(); i++) {
            JSONObject e = arr.optJSONObject(i);
            JSONArray sq = e.optJSONArray("squadre");
            if (sq == null) continue;
            for (int k = 0; k < sq.length(); k++) {
                if (follows(c, sq.optString(k))) {
                    addRem(c, e);
                    break;
                }
            }
        }
    }

    // ---- avviso "sta per iniziare" ----

    private static void banner(JSONObject e) {
        Activity a = top != null ? top.get() : null;
        if (a == null || a.isFinishing()) return;
        try {
            final ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
            View old = decor.findViewWithTag(BANNER_TAG);
            // Removing any earlier banner keeps at most one on screen.
            if (old != null) decor.removeView(old);   // ne resta uno solo
            LinearLayout box = new LinearLayout(a);
            box.setTag(BANNER_TAG);
            box.setOrientation(LinearLayout.HORIZONTAL);
            box.setGravity(Gravity.CENTER_VERTICAL);
            box.setPadding(dp(a, 18), dp(a, 12), dp(a, 12), dp(a, 12));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xF00F172A);
            bg.setCornerRadius(dp(a, 14));
            bg.setStroke(dp(a, 2), TEAL);
            box.setBackground(bg);
            box.setElevation(dp(a, 12));
            TextView txt = new TextView(a);
            // The wording switches to "already started" once the current time reaches start, since
            // Check fires up to 3 hours late.
            boolean started = System.currentTimeMillis() >= e.optLong("start");
            Object[] ch = channel(e);
            // Uses the resolved channel name, or else the channel label saved in the reminder
            // under "cd".
            String where = ch != null ? (String) ch[1] : e.optString("cd", "");
            txt.setText(icon(e.optString("cat")) + Lang.t(started ? "  E' iniziato: " : "  Sta per iniziare: ") + e.optString("titolo")
                    + "\n" + e.optString("comp")
                    + (where.length() > 0 ? "  ·  " + where : ""));
            txt.setTextColor(0xFFFFFFFF);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            box.addView(txt, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // One Close object serves both the button and the timeout, so whichever comes first
            // removes the box.
            final Close close = new Close(decor, box);
            TextView btn = pill(a, Lang.t("Chiudi"));
            btn.setOnClickListener(close);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 36));
            blp.setMarginStart(dp(a, 10));
            View focus = btn;
            // The watch button is added only when a channel resolves now; it then takes focus
            // instead of Chiudi.
            if (ch != null) {
                TextView watch = pill(a, Lang.t("▶  Guarda ora"));
                watch.setOnClickListener(new Watch(a, e, decor, box));
                box.addView(watch, blp);
                focus = watch;
            }
            LinearLayout.LayoutParams blp2 = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(a, 36));
            blp2.setMarginStart(dp(a, 10));
            box.addView(btn, blp2);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    (int) (a.getResources().getDisplayMetrics().widthPixels * 0.62f),
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            lp.topMargin = dp(a, 24);
            decor.addView(box, lp);
            focus.requestFocus();
            // The timeout is not cancelled on a manual close; its later removeView sits inside a
            // try.
            handler.postDelayed(close, SHOW_MS);
        } catch (Throwable t) {
            Log.e(TAG, "banner: " + t);
        }
    }

    /**
     * Removes the banner box from the decor view it was added to; exceptions are ignored.
     */
    private static final class Close implements View.OnClickListener, Runnable {
        private final ViewGroup decor;
        private final View box;
        Close(ViewGroup decor, View box) { this.decor = decor; this.box = box; }
        public void onClick(View v) { run(); }
        public void run() {
            try { decor.removeView(box); } catch (Throwable ignored) {}
        }
    }

    /**
     * Closes the banner and resolves the channel again at click time, since the channel cache may
     * have been reloaded after the banner appeared.
     */
    private static final class Watch implements View.OnClickListener {
        private final Activity a;
        private final JSONObject e;
        private final ViewGroup decor;
        private final View box;
        Watch(Activity a, JSONObject e, ViewGroup d, View b) {
            this.a = a; this.e = e; decor = d; box = b;
        }
        public void onClick(View v) {
            try { decor.removeView(box); } catch (Throwable ignored) {}
            Object[] ch = channel(e);
            // ch[0] holds an Integer, unboxed here and widened to the long parameter.
            if (ch != null) watch(a, (int) ch[0], (String) ch[1]);
        }
    }

    /** Canale dell'evento nella lista dell'utente: prima per mainId, poi per
     *  nome (canaleDiretta, o DAZN 1 per la Serie A senza canale).
     *  null = non trovato. */
    static Object[] channel(JSONObject e) {
        long mainId = e.optLong("mainId", 0L);
        // The id counts only if that stream_id exists in the local database rows.
        if (mainId > 0 && app != null && byId(app, mainId) != null) {
            String nome = e.optString("mainNome", "");   // match per ID, zero regex
            return new Object[]{ (int) mainId,
                    nome.length() > 0 ? nome : e.optString("titolo") };
        }
        String cd = e.optString("canaleDiretta", e.optString("cd", ""));
        if (cd.length() == 0
                && "serie a".equalsIgnoreCase(e.optString("competizione", e.optString("comp", ""))))
            cd = "DAZN 1";   // eventi senza tv: Serie A = DAZN
        // An empty label outside Serie A has nothing to match, so the result is null.
        return cd.length() > 0 ? findChannel(cd) : null;
    }

    // ---- canale in lista + apertura ----

    private static final long CHECK_MS = 30_000L;     // controllo promemoria

    /**
     * Cached database rows and the time they were read; rows(Context) reloads them after 10
     * minutes.
     */
    private static ArrayList<String[]> rows;
    private static long rowsAt;
    /**
     * findChannel results keyed by the requested name, misses (null) included; cleared whenever
     * rows reload so old hits do not point at a replaced list.
     */
    private static final HashMap<String, Object[]> found = new HashMap<String, Object[]>();

    /**
     * Reduces a channel name to plain lowercase words. Example: "Sky Sport Uno HD [IT]" drops the
     * bracket part, loses "hd" and maps "uno" to 1, giving "sky sport 1". The padding spaces let
     * the whole-word replacements match at the start and end.
     */
    private static String norm(String s) {
        s = " " + s.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("\\[[^\\]]*\\]", " ").replaceAll("\\([^)]*\\)", " ")
                .replaceAll("[^a-z0-9]+", " ").trim() + " ";
        s = s.replaceAll(" (hd|fhd|uhd|4k|h265|hevc) ", " ");
        s = s.replace(" uno ", " 1 ").replace(" due ", " 2 ").replace(" tre ", " 3 ");
        return s.replaceAll(" +", " ").trim();
    }

    // Righe dei canali live dal DB dell'app, in cache per 10 minuti.
    // Stream_id ripetuti: tengo solo il primo.
    private static ArrayList<String[]> rows(Context c) {
        if (rows != null && System.currentTimeMillis() - rowsAt < 10 * 60_000L)
            return rows;
        ArrayList<String[]> out = new ArrayList<String[]>();
        android.database.sqlite.SQLiteDatabase db = null;
        android.database.Cursor cur = null;
        try {
            java.io.File dbf = c.getDatabasePath("iptv_live_streams_tv.db");
            if (!dbf.exists()) return out;
            db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbf.getPath(), null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
            cur = db.rawQuery("SELECT stream_id, name, num, categoryID, category_name, "
                    + "epg_channel_id, stream_icon, stream_type FROM iptv_live_streams", null);
            java.util.HashSet<String> seen = new java.util.HashSet<String>();
            while (cur.moveToNext()) {
                String sid = cur.getString(0);
                // A duplicate stream_id would otherwise make byId and the index logic see the same
                // channel twice.
                if (sid == null || !seen.add(sid)) continue;   // solo la prima occorrenza
                String[] r = new String[8];
                for (int i = 0; i < 8; i++)
                    r[i] = cur.getString(i) == null ? "" : cur.getString(i);
                out.add(r);
            }
        } catch (Throwable t) {
            Log.e(TAG, "rows: " + t);
        } finally {
            if (cur != null) try { cur.close(); } catch (Throwable ignored) {}
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
        rows = out;
        rowsAt = System.currentTimeMillis();
        // Results for the old list may name rows that no longer exist.
        found.clear();   // lista nuova, esiti vecchi da buttare
        return out;
    }

    // canale con nome esattamente uguale (senza badare alle maiuscole)
    static Object[] findChannelExact(Context c, String name) {
        if (app == null) app = c.getApplicationContext();
        for (String[] row : rows(c)) {
            if (!row[1].trim().equalsIgnoreCase(name)) continue;
            try {
                return new Object[]{ Integer.parseInt(row[0].trim()), row[1] };
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Exact string match of the id against stream_id; returns the whole row for launch and
     * guessIndex.
     */
    private static String[] byId(Context c, long mainId) {
        String id = String.valueOf(mainId);
        for (String[] r : rows(c)) {
            if (id.equals(r[0])) return r;
        }
        return null;
    }

    /** Solo se trova una riga con TUTTE le parole del canale. Scelta pensata
     *  per non sbagliare partita: meglio "non presente" che il canale
     *  sbagliato. Ambiguo → preferisco la variante pulita (niente TELEKOM,
     *  BAR, SD…). Esito memorizzato per nome. */
    static Object[] findChannel(String want) {
        try {
            Context c = app;
            if (c == null) return null;
            // rows is called before the cache lookup so that a reload clears found before a stale
            // hit could be returned.
            ArrayList<String[]> rows = rows(c);
            if (found.containsKey(want)) return found.get(want);
            List<String> toks = Arrays.asList(norm(want).split(" "));
            int best = 1000;
            Object[] hit = null;
            for (String[] row : rows) {
                try {
                    String name = row[1];
                    int id = Integer.parseInt(row[0].trim());
                    String low = name.toLowerCase(java.util.Locale.ROOT);
                    List<String> ct = Arrays.asList(norm(name).split(" "));
                    if (!ct.containsAll(toks)) continue;
                    // Extra words mean a more specific variant; "sky sport 1" against a wanted
                    // "sky sport 1" scores 0.
                    int score = ct.size() - toks.size();   // più pulito = meglio
                    // varianti meno buone: emergenza, telekom, deutsche, bar, solo eventi
                    if (low.matches(".*(emergenza|telekom|deutsche|solo per|\\bbar\\b|solo eventi).*"))
                        score += 10;
                    if (low.matches(".*\\bsd\\b.*")) score += 5;
                    // prefisso paese TIPICO dei feed IPTV stranieri: se ho
                    // un prefisso e non è [IT]/IT, il canale non è quello di casa.
                    if (name.matches("^\\s*(\\[[A-Za-z]{2,3}\\]|[A-Z]{2,3}\\s*[-:|_]).*")
                            && !name.matches("^\\s*(\\[IT\\]|IT\\s*[-:|_]).*"))
                        score += 30;
                    if (score < best) {
                        best = score;
                        hit = new Object[]{ id, name };
                    }
                } catch (Throwable t) {
                    // una riga rotta non deve affossare la ricerca
                }
            }
            // A row that reaches 30 through stacked smaller penalties is rejected too, not just
            // foreign-prefixed ones.
            if (best >= 30) hit = null;   // solo varianti straniere: non lo apro
            // The miss is cached as null too, so it is not searched again until the rows reload.
            found.put(want, hit);
            return hit;
        } catch (Throwable t) {
            Log.e(TAG, "findChannel: " + t);
            return null;
        }
    }

    /** Apre il canale nel player dell'app, all'indice stimato nella sua
     *  categoria. */
    static void watch(Activity a, long mainId, String name) {
        try {
            String[] row = byId(a, mainId);
            if (row == null) {
                Toast.makeText(a, Lang.t("Canale non presente nella tua lista"), Toast.LENGTH_LONG).show();
                return;
            }
            pendRow = row;
            pendTries = 0;
            pendAt = System.currentTimeMillis();
            launch(a, row, guessIndex(a, row));
        } catch (Throwable t) {
            Log.e(TAG, "watch: " + t);
        }
    }

    /**
     * Looks up the static method c0 on the named class with the eleven parameter types shown and
     * calls it with the row's stream id, its stream_type (or "live" when empty), the index, and
     * the category id and name. Reflection errors propagate to the caller.
     */
    private static void launch(Activity a, String[] row, int idx) throws Exception {
        pendIdx = idx;
        Method m = Class.forName("d.l.a.h.o.e").getMethod("c0",
                Context.class, String.class, int.class, String.class, int.class,
                String.class, String.class, String.class, String.class, String.class,
                String.class);
        // Read before the call, since the check is about the activity that started the launch.
        boolean fromPlayer = a.getClass().getName().contains("Player");
        m.invoke(null, a, "Built-in Player ( Default )",
                Integer.parseInt(row[0].trim()),
                row[7].length() > 0 ? row[7] : "live", idx, "", "", "",
                row[3], "", row[4]);
        // lanciato da dentro un player: chiudo quello vecchio
        if (fromPlayer) a.finish();
    }

    // Dopo "Guarda ora": legge l'indice aperto dal player; se e' quello
    // previsto clicca la riga, altrimenti rilancia una volta con l'indice vero.
    private static final class Fix implements Runnable {
        private final WeakReference<Activity> ar;
        private int tries;
        Fix(Activity a) { ar = new WeakReference<Activity>(a); }
        public void run() {
            Activity a = ar.get();
            String[] want = pendRow;
            if (a == null || a.isFinishing() || want == null) return;
            // want[0] is the stream_id from the database row.
            int got = indexInPlayer(a, want[0]);
            if (got < 0 && ++tries < 6) {   // lista non ancora caricata
                handler.postDelayed(this, 500);
                return;
            }
            pendRow = null;
            if (got >= 0 && got == pendIdx) {   // indice giusto: clicco la riga
                handler.postDelayed(new Full(a, got), 1500);
                return;
            }
            if (got >= 0 && pendTries <= 0) {
                pendTries++;
                pendRow = want;
                try {
                    launch(a, want, got);   // rilancio con l'indice vero, una volta sola
                } catch (Throwable t) {
                    Log.e(TAG, "fix: " + t);
                }
            }
        }
    }

    /** Posizione del canale nella lista di LiveStreamsDBModel del player
     *  aperto, letta via reflection. -1 = non trovato. Solo letture. */
    private static int indexInPlayer(Activity a, String ourId) {
        Class<?> k = a.getClass();
        while (k != null && k != Activity.class) {
            for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                if (!List.class.isAssignableFrom(f.getType())) {
                    continue;
                }
                try {
                    f.setAccessible(true);
                    Object val = f.get(a);
                    if (!(val instanceof List) || ((List<?>) val).isEmpty()) {
                        continue;
                    }
                    List<?> l = (List<?>) val;
                    if (!l.get(0).getClass().getName().endsWith("LiveStreamsDBModel")) {
                        continue;
                    }
                    for (int pos = 0; pos < l.size(); pos++) {
                        Object o = l.get(pos);
                        for (String m : new String[]{"X", "d0"}) {
                            try {
                                String id = String.valueOf(o.getClass().getMethod(m).invoke(o));
                                if (ourId.equals(id)) return pos;
                            } catch (Throwable t) {
                            }
                        }
                    }
                } catch (Throwable t) {
                    // campo illeggibile: passa al prossimo
                }
            }
            k = k.getSuperclass();
        }
        return -1;
    }

    /** Posizione stimata del canale nella sua categoria: stream_id in ordine
     *  di num, senza ripetuti. 0 se non trovato. */
    private static int guessIndex(Context c, String[] row) {
        android.database.sqlite.SQLiteDatabase db = null;
        android.database.Cursor cur = null;
        try {
            java.io.File dbf = c.getDatabasePath("iptv_live_streams_tv.db");
            db = android.database.sqlite.SQLiteDatabase.openDatabase(
                    dbf.getPath(), null,
                    android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
            cur = db.rawQuery("SELECT stream_id FROM iptv_live_streams "
                    + "WHERE categoryID=? ORDER BY cast(num AS INTEGER) ASC",
                    new String[]{row[3]});
            java.util.HashSet<String> seen = new java.util.HashSet<String>();
            int pos = 0;
            while (cur.moveToNext()) {
                String sid = cur.getString(0);
                if (sid == null || !seen.add(sid)) continue;
                if (sid.equals(row[0])) return pos;
                pos++;
            }
        } catch (Throwable t) {
            Log.e(TAG, "guessIndex: " + t);
        } finally {
            if (cur != null) try { cur.close(); } catch (Throwable ignored) {}
            if (db != null) try { db.close(); } catch (Throwable ignored) {}
        }
        return 0;   // non trovato: primo della categoria
    }

    // ---- lista ----

    private static final class OpenList implements View.OnClickListener {
        private final Activity a;
        OpenList(Activity a) { this.a = a; }
        public void onClick(View v) { showList(a); }
    }

    /**
     * The same object runs twice. The first run, on the background thread, fetches and posts
     * itself to the main handler; the second run, with done set, fills the list. r stays null only
     * when the fetch failed and nothing was fetched earlier, and fillList shows that as
     * unreachable.
     */
    private static final class Load implements Runnable {
        private final Activity a;
        private final Dialog dlg;
        private final LinearLayout list;
        private final TextView sub;
        private JSONArray r;
        private boolean done;
        Load(Activity a, Dialog dlg, LinearLayout list, TextView sub) {
            this.a = a; this.dlg = dlg; this.list = list; this.sub = sub;
        }
        public void run() {
            if (!done) {
                r = fetch(a);
                if (r == null) r = events;   // meglio vecchio che vuoto
                done = true;
                handler.post(this);
                return;
            }
            // The user may close the dialog before the fetch ends; its views are then left alone.
            if (!dlg.isShowing()) return;
            fillList(a, dlg, list, sub, r);
        }
    }

    /**
     * Builds the dialog on the calling (main) thread: header, subtitle, colour legend, a scroll
     * area 62% of the screen high with a loading placeholder, and a window 82% of the screen wide.
     * The data comes from a Load thread started after show.
     */
    static void showList(final Activity a) {
        final Dialog dlg = new Dialog(a);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(a, 22), dp(a, 16), dp(a, 22), dp(a, 12));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF20F172A);
        bg.setCornerRadius(dp(a, 14));
        root.setBackground(bg);
        TextView head = new TextView(a);
        head.setText(Lang.t("🏆  EVENTI  ·  Serie A, F1, MotoGP, Eurosport, Rai Sport  ·  48 ore"));
        head.setTextColor(0xFFFFFFFF);
        head.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        head.setTypeface(null, Typeface.BOLD);
        root.addView(head);
        TextView sub = new TextView(a);
        sub.setText(subtitle(a));
        sub.setTextColor(0x99FFFFFF);
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        sub.setPadding(0, dp(a, 2), 0, dp(a, 8));
        root.addView(sub);
        SpannableStringBuilder lg = new SpannableStringBuilder();
        legend(lg, Lang.t("In onda"), GREEN);
        legend(lg, Lang.t("Inizia entro 30 minuti"), ORANGE);
        legend(lg, Lang.t("Più tardi"), RED);
        TextView legend = new TextView(a);
        legend.setText(lg);
        legend.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        legend.setTextColor(0xCCFFFFFF);
        legend.setPadding(0, 0, 0, dp(a, 8));
        root.addView(legend);
        ScrollView scroll = new ScrollView(a);
        final LinearLayout list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        root.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (int) (a.getResources().getDisplayMetrics().heightPixels * 0.62f)));
        TextView busy = new TextView(a);
        busy.setText(Lang.t("Caricamento eventi..."));
        busy.setTextColor(0xCCFFFFFF);
        busy.setPadding(0, dp(a, 20), 0, dp(a, 20));
        list.addView(busy);
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            w.setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.82f),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
        new Thread(new Load(a, dlg, list, sub), "nv-partite-list").start();
    }

    /**
     * Help line plus, when teams are followed, their names joined by commas on a second line.
     */
    private static String subtitle(Context c) {
        JSONArray t = teams(c);
        StringBuilder s = new StringBuilder(
                Lang.t("OK su un evento: promemoria, squadra preferita o guarda (da 5 minuti prima)"));
        if (t.length() > 0) {
            s.append(Lang.t("\nSquadre seguite: "));
            for (int i = 0; i < t.length(); i++) s.append(i > 0 ? ", " : "").append(t.optString(i));
        }
        return s.toString();
    }

    /**
     * Rebuilds every row on the main thread. A null array means the fetch failed and an empty one
     * means no events, each with its own message. A day header is inserted whenever the formatted
     * day changes, which relies on the list being sorted by start. The first row takes focus for
     * D-pad navigation.
     */
    private static void fillList(final Activity a, final Dialog dlg, final LinearLayout list,
                                 TextView sub, final JSONArray arr) {
        list.removeAllViews();
        sub.setText(subtitle(a));
        if (arr == null || arr.length() == 0) {
            TextView empty = new TextView(a);
            empty.setText(Lang.t(arr == null ? "Elenco eventi non raggiungibile, riprova tra poco."
                    : "Nessun evento nelle prossime 48 ore."));
            empty.setTextColor(0xCCFFFFFF);
            empty.setPadding(0, dp(a, 20), 0, dp(a, 20));
            list.addView(empty);
            return;
        }
        SimpleDateFormat fday = new SimpleDateFormat("EEEE d MMMM", Lang.locale());
        SimpleDateFormat ftime = new SimpleDateFormat("HH:mm", Lang.locale());
        String lastDay = "";
        View first = null;
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject e = arr.optJSONObject(i);
            if (e == null) continue;
            Date d = new Date(e.optLong("start"));
            String day = fday.format(d);
            if (!day.equals(lastDay)) {
                lastDay = day;
                TextView h = new TextView(a);
                // Capitalizes the first letter of the formatted day name.
                h.setText(day.substring(0, 1).toUpperCase(Lang.locale()) + day.substring(1));
                h.setTextColor(TEAL);
                h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                h.setTypeface(null, Typeface.BOLD);
                h.setPadding(dp(a, 4), dp(a, 10), 0, dp(a, 4));
                list.addView(h);
            }
            TextView row = new TextView(a);
            row.setTextColor(statusColor(e));
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            row.setPadding(dp(a, 10), dp(a, 8), dp(a, 10), dp(a, 8));
            row.setFocusable(true);
            row.setClickable(true);
            row.setBackground(rowBg(a));
            row.setText(rowText(a, e, ftime.format(d)));
            row.setOnClickListener(new RowClick(a, dlg, list, sub, arr, e));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(a, 3);
            list.addView(row, lp);
            if (first == null) first = row;
        }
        if (first != null) first.requestFocus();
    }

    /**
     * Builds two parallel lists: labels shown in the picker and action codes at the same indices,
     * which Pick maps back through act. Example for a 21:00 match: "Guarda ora" from 20:55 to
     * 23:59:59, a reminder toggle until 20:59:59, and a follow/unfollow entry per named team at
     * any time.
     */
    private static final class RowClick implements View.OnClickListener {
        private final Activity a;
        private final Dialog dlg;
        private final LinearLayout list;
        private final TextView sub;
        private final JSONArray arr;
        private final JSONObject e;
        RowClick(Activity a, Dialog dlg, LinearLayout list, TextView sub, JSONArray arr, JSONObject e) {
            this.a = a; this.dlg = dlg; this.list = list; this.sub = sub; this.arr = arr; this.e = e;
        }
        public void onClick(View v) {
            ArrayList<String> lbl = new ArrayList<String>();
            final ArrayList<String> acts = new ArrayList<String>();
            long now = System.currentTimeMillis();
            // channel is only resolved inside the watch window, so there are no database lookups
            // for events far off.
            Object[] ch = now >= e.optLong("start") - WATCH_BEFORE_MS
                    && now < e.optLong("start") + 3 * 3600_000L ? channel(e) : null;
            if (ch != null) {
                lbl.add(Lang.t("▶  Guarda ora su ") + ch[1]);
                acts.add("watch");
            }
            if (now < e.optLong("start")) {   // dopo l'inizio niente promemoria
                if (hasRem(a, e)) {
                    lbl.add(Lang.t("Togli il promemoria"));
                    acts.add("del");
                } else {
                    lbl.add(Lang.t("🔔  Ricordami"));
                    acts.add("add");
                }
            }
            JSONArray sq = e.optJSONArray("squadre");
            if (sq != null)
                for (int i = 0; i < sq.length(); i++) {
                    String t = sq.optString(i);
                    if (t.length() == 0) continue;
                    if (follows(a, t)) {
                        lbl.add(Lang.t("Smetti di seguire ") + t);
                        acts.add("unf:" + t);
                    } else {
                        lbl.add(Lang.t("⭐  Avvisami sempre per le partite di ") + t);
                        acts.add("fol:" + t);
                    }
                }
            // This is empty only after start with no channel in the window and no named teams.
            if (lbl.isEmpty()) {   // a fine evento non ci sono azioni
                Toast.makeText(a, Lang.t("Evento finito o canale non disponibile"), Toast.LENGTH_SHORT).show();
                return;
            }
            new AlertDialog.Builder(a)
                    .setTitle(e.optString("titolo"))
                    .setItems(lbl.toArray(new String[0]), new Pick(this, acts))
                    .show();
        }
        /**
         * Watch closes the list only if the channel still resolves. Every other action refreshes
         * the list so the bell and the subtitle's team list show the change.
         */
        void act(String act) {
            if ("watch".equals(act)) {
                Object[] ch = channel(e);
                if (ch != null) {
                    dlg.dismiss();
                    watch(a, (int) ch[0], (String) ch[1]);
                }
                return;
            }
            if ("add".equals(act)) {
                addRem(a, e);
                toast(Lang.t("Promemoria messo: avviso 2 minuti prima"));
            } else if ("del".equals(act)) {
                delRem(a, e);
                toast(Lang.t("Promemoria tolto"));
            } else if (act.startsWith("fol:")) {
                setFollow(a, act.substring(4), true);
                // Adds reminders straight away for events in this list that name the newly
                // followed team, without waiting for the next fetch.
                autoTeams(a, arr);
                toast(Lang.t("Ti avviso per ogni partita di ") + act.substring(4));
            } else if (act.startsWith("unf:")) {
                setFollow(a, act.substring(4), false);
                // Unfollowing leaves reminders already created for that team in place.
                toast(Lang.t("Non segui piu' ") + act.substring(4));
            }
            fillList(a, dlg, list, sub, arr);   // scroll in cima, pazienza
        }
        private void toast(String s) { Toast.makeText(a, s, Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Forwards the chosen picker index to RowClick.act; an index outside the action list is
     * ignored.
     */
    private static final class Pick implements DialogInterface.OnClickListener {
        private final RowClick rc;
        private final ArrayList<String> acts;
        Pick(RowClick rc, ArrayList<String> acts) { this.rc = rc; this.acts = acts; }
        public void onClick(DialogInterface d, int which) {
            if (which >= 0 && which < acts.size()) rc.act(acts.get(which));
        }
    }

    /**
     * Checks substrings in a fixed order and returns the first match, with a trophy as default;
     * "MotoGP" hits "moto" and gets the chequered flag.
     */
    static String icon(String cat) {
        String s = cat == null ? "" : cat.toLowerCase(java.util.Locale.ROOT);
        if (s.contains("calcio")) return "⚽";
        if (s.contains("basket")) return "🏀";
        if (s.contains("f1") || s.contains("moto")) return "🏁";
        if (s.contains("tennis")) return "🎾";
        if (s.contains("pallavolo") || s.contains("volley")) return "🏐";
        if (s.contains("boxe") || s.contains("mma")) return "🥊";
        if (s.contains("sci") || s.contains("salto")) return "⛷";
        if (s.contains("nuoto")) return "🏊";
        if (s.contains("ciclismo")) return "🚴";
        if (s.contains("pattinaggio")) return "⛸";
        if (s.contains("atletica")) return "🏃";
        if (s.contains("guida")) return "📺";
        return "🏆";
    }

    /**
     * Separates entries with spaces and colours the bullet and label together with one span.
     */
    private static void legend(SpannableStringBuilder sb, String label, int color) {
        if (sb.length() > 0) sb.append("        ");
        int start = sb.length();
        sb.append("● ").append(label);
        sb.setSpan(new ForegroundColorSpan(color), start, sb.length(), 0);
    }

    /**
     * For a 21:00 start: orange from 20:30 to 20:59, green from 21:00 to 22:59 or whenever the
     * server sets inOnda, and red before 20:30 or after 23:00 without inOnda.
     */
    static int statusColor(JSONObject e) {    // verde / arancio / rosso
        long now = System.currentTimeMillis();
        long start = e.optLong("start");
        if (e.optBoolean("inOnda")
                || (now >= start && now < start + 2 * 3600_000L))
            return GREEN;
        if (now >= start - 30 * 60_000L && now < start) return ORANGE;
        return RED;
    }

    /**
     * The channel text prefers the resolved channel name, then the server label, then a DAZN
     * placeholder for Serie A, then "not yet indicated". Rows without a reminder get spaces in
     * place of the bell so the times line up.
     */
    private static String rowText(Context c, JSONObject e, String time) {
        long now = System.currentTimeMillis();
        long start = e.optLong("start");
        boolean inOnda = e.optBoolean("inOnda")
                || (now >= start && now < start + 2 * 3600_000L);
        Object[] ch = channel(e);
        String where = ch != null ? (String) ch[1]
                : e.optString("canaleDiretta", "");
        if (where.length() == 0
                && "serie a".equalsIgnoreCase(e.optString("competizione")))
            where = Lang.t("DAZN (canale non ancora in guida)");
        return (hasRem(c, e) ? "🔔 " : "     ") + time + "   "
                + icon(e.optString("categoria")) + "  " + e.optString("titolo")
                + "   ·  " + e.optString("competizione")
                + "\n            📺 " + (where.length() > 0 ? where : Lang.t("canale non ancora indicato"))
                + (inOnda ? Lang.t("   ● IN ONDA") : "");
    }

    /**
     * Same state order as pill: focused and pressed share the highlighted look, and the empty
     * default is added last.
     */
    private static Drawable rowBg(Context c) {
        GradientDrawable f = new GradientDrawable();
        f.setColor(0x552DD4BF);
        f.setStroke(dp(c, 2), 0xFFFFFFFF);
        f.setCornerRadius(dp(c, 8));
        GradientDrawable n = new GradientDrawable();
        n.setColor(0x14FFFFFF);
        n.setCornerRadius(dp(c, 8));
        StateListDrawable sel = new StateListDrawable();
        sel.addState(new int[]{android.R.attr.state_focused}, f);
        sel.addState(new int[]{android.R.attr.state_pressed}, f);
        sel.addState(new int[]{}, n);
        return sel;
    }

    /**
     * Background refresh started by Check; the return value is dropped because fetch publishes
     * into events itself.
     */
    private static final class Fetch implements Runnable {
        private final Context c;
        Fetch(Context c) { this.c = c; }
        public void run() {
            fetch(c);
        }
    }

    /**
     * Clicks the channel row in the player once the index is confirmed. The list is found by the
     * resource name lv_ch in the app's package. If the row is off screen, it selects the position
     * once and tries again after 400 ms; if the row is still not laid out, it stops. The child
     * index is relative to the first visible position.
     */
    private static final class Full implements Runnable {
        private final WeakReference<Activity> ar;
        private final int idx;
        private boolean selected;
        Full(Activity a, int idx) {
            ar = new WeakReference<Activity>(a);
            this.idx = idx;
        }
        public void run() {
            Activity a = ar.get();
            if (a == null || a.isFinishing()) return;
            try {   // errori ignorati: mai crash
                android.content.res.Resources rs = a.getResources();
                int id = rs.getIdentifier("lv_ch", "id", a.getPackageName());
                View v = id != 0 ? a.findViewById(id) : null;
                if (!(v instanceof android.widget.AbsListView)) return;
                android.widget.AbsListView lv = (android.widget.AbsListView) v;
                if (idx >= lv.getCount()) return;
                View child = lv.getChildAt(idx - lv.getFirstVisiblePosition());
                if (child == null && !selected) {   // riga fuori vista: prima la seleziono
                    selected = true;
                    lv.setSelection(idx);
                    handler.postDelayed(this, 400);
                    return;
                }
                if (child == null) return;
                lv.performItemClick(child, idx, lv.getItemIdAtPosition(idx));
            } catch (Throwable t) {
                Log.e(TAG, "full: " + t);
            }
        }
    }
}
