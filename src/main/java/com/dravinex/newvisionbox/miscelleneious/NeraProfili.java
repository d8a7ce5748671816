/*
 * Keeps up to four family profiles, each with its own saved copy of the app's SQLite databases,
 * and adds a profile button and a "Chi guarda?" chooser to the dashboard. Profile data lives as a
 * JSON array in private preferences, along with the current id and flags that onResumed, switchTo
 * and the dialog handlers share. A switch closes the cached helper, checkpoints the WAL and saves
 * the live files. It then puts the chosen profile's files in place and relaunches the app. Kids
 * profiles add a PIN check for Settings, leaving, adding and managing, plus a global-layout
 * listener that hides list rows whose text matches an adult pattern.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profili per famiglia con isolamento completo: ogni profilo ha la propria copia
 * dei DB SQLite dell'app. Cambiare profilo = chiudere le connessioni (anche la
 * cache statica dell'helper DB), ribaltare i file e riavviare l'app.
 *
 * Profilo Bambini: le liste con testi per adulti vengono nascoste (filtro
 * best-effort) e per uscire dal profilo o aprire le Impostazioni serve il PIN.
 */
public final class NeraProfili {
    private static final String TAG = "NeraProfili";
    /**
     * Preferences file holding the "list" JSON array, the current id "cur", and the
     * "just_switched" and "kids_on" flags.
     */
    private static final String PREF = "nv_prof";

    // File DB dell'app da isolare (restano nella data dir).
    private static final String[] FILES = {
            "iptv_smarters_tv.db",
            "iptv_movie_streams_recent_watch.db",
            "iptv_series_recent_watch.db",
            "iptv_smarters_tv_box_resume_player.db"
    };
    /**
     * Each database is handled together with its journal, WAL and shared-memory side files, so a
     * snapshot keeps uncommitted WAL pages consistent with the main file.
     */
    private static final String[] SUFFIX = {"", "-journal", "-wal", "-shm"};

    private NeraProfili() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Converts dp to whole pixels using the display density; for example 28 dp at density 2.0
     * gives 56 px.
     */
    private static int px(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    // ---- dati profili ----

    static JSONArray list(Context c) {
        // Reads the stored profile array and seeds it on first use, so every caller gets at least
        // one profile. Any parse or preference failure yields an empty array instead of an
        // exception.
        try {
            JSONArray a = new JSONArray(sp(c).getString("list", "[]"));
            if (a.length() == 0) {
                // Primo avvio: crea il profilo Principale e lo rende corrente.
                a.put(new JSONObject().put("id", "p1").put("name", Lang.t("Principale"))
                        .put("color", COLORS[0]).put("kids", false));
                // The seed also marks p1 as current, so curId and the saved list agree from the
                // start.
                sp(c).edit().putString("list", a.toString()).putString("cur", "p1").apply();
            }
            return a;
        } catch (Throwable t) {
            // An empty array makes byId return a new empty JSONObject, so callers fall back to
            // their optString and optBoolean defaults.
            return new JSONArray();
        }
    }

    /**
     * Calls list first so the seed, and the "cur" it writes, exists before the id is read.
     */
    static String curId(Context c) {
        list(c); // assicura il seed
        return sp(c).getString("cur", "p1");
    }

    static JSONObject cur(Context c) {
        return byId(c, curId(c));
    }

    /**
     * Linear search by id. An unknown id falls back to the first profile, so callers always get an
     * object; for example, asking for "p9" when only p1 and p2 exist returns p1.
     */
    static JSONObject byId(Context c, String id) {
        JSONArray a = list(c);
        for (int i = 0; i < a.length(); i++) {
            if (id.equals(a.optJSONObject(i).optString("id"))) return a.optJSONObject(i);
        }
        return a.length() > 0 ? a.optJSONObject(0) : new JSONObject();
    }

    /**
     * Writes the whole array back with apply, which is asynchronous; list reads the in-memory
     * preferences, so later reads in the same process see the change.
     */
    private static void saveList(Context c, JSONArray a) {
        sp(c).edit().putString("list", a.toString()).apply();
    }

    // ---- hook onResume: profilo Bambini + picker all'avvio del dashboard ----

    public static void onResumed(Activity a) {
        // Runs for every resumed activity; Kids.onResumed skips player and dashboard screens on
        // its own.
        Kids.onResumed(a); // Bambini: filtro dei contenuti per adulti nelle liste
        // Settings and parental-control screens are gated by class-name suffix: in a kids profile
        // a PIN dialog appears unless a correct PIN was already entered since the last dashboard
        // resume.
        if (a.getClass().getName().endsWith(".SettingsActivity")
                || a.getClass().getName().endsWith(".ParentalControlActivitity")) {
            try {
                JSONObject p = cur(a);
                if (p.optBoolean("kids") && !settingsOk) askPinOrLeave(a, p);
            } catch (Throwable ignore) {}
            return;
        }
        // Everything below applies only to the dashboard.
        if (!a.getClass().getName().endsWith(".NewDashboardActivity")) return;
        // Resuming the dashboard clears the Settings pass, so the next Settings visit in a kids
        // profile asks for the PIN again.
        settingsOk = false;
        try {
            addButton(a);
            // Picker solo quando il dashboard e' una nuova istanza (avvio),
            // non dopo un cambio profilo e solo se ci sono piu' profili.
            boolean fresh = lastHome == null || lastHome.get() != a;
            // Comparing with the remembered instance tells a new dashboard apart from the same one
            // resuming after a child screen; the weak reference lets a finished activity be
            // collected.
            lastHome = new WeakReference<>(a);
            // switchTo sets this flag just before relaunching; the new dashboard consumes and
            // clears it so the chooser does not pop up right after a switch.
            boolean justSwitched = sp(a).getBoolean("just_switched", false);
            if (justSwitched) sp(a).edit().putBoolean("just_switched", false).apply();
            if (fresh && !switching && !justSwitched && list(a).length() > 1) showChooser(a);
            switching = false;
        } catch (Throwable ex) {
            Log.e(TAG, "onResumed: " + ex);
        }
    }

    /**
     * Last dashboard instance seen by onResumed, used only for the identity check.
     */
    private static WeakReference<Activity> lastHome;

    /**
     * Set by Leave after a correct PIN and cleared on each dashboard resume.
     */
    private static boolean settingsOk;

    private static boolean switching;

    /**
     * Creates the profile button once, then refreshes its label on every call. The tag lookup
     * finds an existing button so repeated resumes do not add duplicates.
     */
    private static void addButton(Activity a) {
        View root = a.findViewById(android.R.id.content);
        TextView btn = root != null ? (TextView) root.findViewWithTag(BTN_TAG) : null;
        JSONObject p = cur(a);
        if (btn == null) {
            btn = NeraEventi.pill(a, "");
            btn.setTag(BTN_TAG);
            btn.setOnClickListener(new Open(a));
            // The button is inserted by NeraHub.addTop with the argument 1.
            NeraHub.addTop(a, btn, 1);
        }
        btn.setText("\u25cf  " + p.optString("name", Lang.t("Profilo"))
                + (p.optBoolean("kids") ? Lang.t("  (bambini)") : ""));
        // Pallino del colore profilo davanti al nome.
        android.text.SpannableString s = new android.text.SpannableString(btn.getText());
        // Colours only character 0, the bullet, with the profile colour; the name keeps the
        // button's own colour.
        s.setSpan(new android.text.style.ForegroundColorSpan(p.optInt("color", TEAL)), 0, 1, 0);
        btn.setText(s);
    }

    /**
     * View tag used to find the already-added profile button.
     */
    private static final String BTN_TAG = "nv_prof_btn";
    private static final int TEAL = 0xFF2DD4BF; // colore di default dei profili
    /**
     * Palette for new profiles, chosen in order by how many profiles already exist; COLORS[0] goes
     * to the seeded profile.
     */
    private static final int[] COLORS = {TEAL, 0xFFF59E0B, 0xFFEC4899, 0xFF6366F1, 0xFF22C55E, 0xFFEF4444};
    /**
     * Upper bound on profiles: the chooser hides the add tile at this count, and Finish refuses to
     * create past it.
     */
    private static final int MAX = 4;

    // ---- picker ----

    private static final class Open implements View.OnClickListener {
        /**
         * The dashboard activity the chooser is opened on.
         */
        private final Activity a;

        Open(Activity a) {
            this.a = a;
        }

        @Override
        public void onClick(View v) {
            showChooser(a);
        }
    }

    /**
     * Builds the chooser as a frameless Dialog: a title, one tile per profile, an add tile while
     * under MAX, and a hint line. Each profile tile's Pick handles both click and long press for
     * its id. Any failure is logged and no dialog is shown.
     */
    static void showChooser(Activity a) {
        try {
            final Dialog d = new Dialog(a);
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);
            LinearLayout all = new LinearLayout(a);
            all.setOrientation(LinearLayout.VERTICAL);
            all.setGravity(Gravity.CENTER_HORIZONTAL);
            all.setPadding(px(a, 28), px(a, 20), px(a, 28), px(a, 16));
            android.graphics.drawable.GradientDrawable bg = new android.graphics.drawable.GradientDrawable();
            bg.setColor(0xF20F172A); // leggibile anche su poster chiari
            bg.setCornerRadius(px(a, 14));
            all.setBackground(bg);

            TextView t = new TextView(a);
            t.setText(Lang.t("Chi guarda?"));
            t.setTextColor(Color.WHITE);
            t.setTextSize(22);
            t.setTypeface(null, android.graphics.Typeface.BOLD);
            all.addView(t);

            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(0, px(a, 18), 0, px(a, 10));
            all.addView(row);
            JSONArray profiles = list(a);
            String cur = curId(a);
            // Remembers the current profile's tile so focus can start there.
            View preferred = null;
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject p = profiles.optJSONObject(i);
                View tile = tile(a, p.optString("name"), p.optInt("color", TEAL), p.optBoolean("kids"),
                        p.optString("id").equals(cur));
                Pick h = new Pick(a, d, p.optString("id"));
                tile.setOnClickListener(h);
                tile.setOnLongClickListener(h);
                row.addView(tile);
                if (p.optString("id").equals(cur)) preferred = tile;
            }
            // The add tile reuses the profile tile layout with a "+" avatar and a fixed slate
            // colour.
            if (profiles.length() < MAX) {
                View tile = tile(a, "+", 0xFF334155, false, false);
                ((TextView) ((LinearLayout) tile).getChildAt(1)).setText(Lang.t("Aggiungi"));
                tile.setOnClickListener(new Add(a, d));
                row.addView(tile);
            }
            TextView hint = new TextView(a);
            hint.setText(Lang.t("OK = scegli      tieni premuto OK = rinomina o elimina"));
            hint.setTextColor(0x99FFFFFF);
            hint.setTextSize(11);
            all.addView(hint);
            d.setContentView(all);
            Window w = d.getWindow();
            // A transparent window background lets the rounded dark panel show instead of the
            // default dialog frame.
            if (w != null) w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            d.show();
            // Focus is requested after show so remote or D-pad navigation starts on the current
            // profile.
            if (preferred != null) preferred.requestFocus();
        } catch (Throwable ex) {
            Log.e(TAG, "chooser: " + ex);
        }
    }

    /**
     * Builds one focusable tile: a 72 dp coloured circle with the initial, a single-line name 96
     * dp wide, and an optional BAMBINI badge.
     */
    private static View tile(Activity a, String name, int color, boolean kids, boolean sel) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setGravity(Gravity.CENTER_HORIZONTAL);
        col.setPadding(px(a, 10), px(a, 10), px(a, 10), px(a, 8));
        col.setFocusable(true);
        col.setClickable(true);
        col.setLongClickable(true);
        android.graphics.drawable.GradientDrawable card = new android.graphics.drawable.GradientDrawable();
        card.setColor(0x332DD4BF);
        card.setStroke(px(a, 2), Color.WHITE);
        card.setCornerRadius(px(a, 10));
        android.graphics.drawable.StateListDrawable st = new android.graphics.drawable.StateListDrawable();
        // StateListDrawable uses the first matching state. The empty state set matches everything,
        // so it must be added last; the card shows only when the tile is focused or pressed.
        st.addState(new int[]{android.R.attr.state_focused}, card);
        st.addState(new int[]{android.R.attr.state_pressed}, card);
        st.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        col.setBackground(st);

        TextView av = new TextView(a);
        // The avatar shows the uppercased first character of the name, for example "luca" gives
        // "L", or the literal "+" for the add tile.
        av.setText("+".equals(name) ? "+" : name.substring(0, 1).toUpperCase());
        av.setTextColor(Color.WHITE);
        av.setTextSize(30);
        av.setTypeface(null, android.graphics.Typeface.BOLD);
        av.setGravity(Gravity.CENTER);
        android.graphics.drawable.GradientDrawable circle = new android.graphics.drawable.GradientDrawable();
        circle.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        circle.setColor(color);
        // The current profile gets a white ring round its avatar.
        if (sel) circle.setStroke(px(a, 3), Color.WHITE);
        av.setBackground(circle);
        col.addView(av, new LinearLayout.LayoutParams(px(a, 72), px(a, 72)));

        TextView nm = new TextView(a);
        nm.setText(name);
        nm.setTextColor(Color.WHITE);
        nm.setTextSize(13);
        nm.setGravity(Gravity.CENTER);
        nm.setSingleLine(true);
        nm.setPadding(0, px(a, 6), 0, 0);
        col.addView(nm, new LinearLayout.LayoutParams(px(a, 96), ViewGroup.LayoutParams.WRAP_CONTENT));

        // The badge is a third child, below the name.
        if (kids) {
            TextView k = new TextView(a);
            k.setText(Lang.t("BAMBINI"));
            k.setTextColor(0xFFF59E0B);
            k.setTextSize(10);
            k.setTypeface(null, android.graphics.Typeface.BOLD);
            k.setGravity(Gravity.CENTER);
            col.addView(k, new LinearLayout.LayoutParams(px(a, 96), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return col;
    }

    // ---- switch profilo: isolamento completo + riavvio ----

    static void switchTo(Activity a, String id) {
        // Saves the live databases of the current profile into files/nv_profili/<from>, installs
        // those of <id> (or removes them if it has none), records the new current id and
        // relaunches. Choosing the current profile does nothing.
        try {
            String from = curId(a);
            if (from.equals(id)) return;
            // Gets the database directory from the parent of a dummy database path.
            File dbDir = a.getDatabasePath("x").getParentFile();
            File store = new File(a.getFilesDir(), "nv_profili");
            File fromDir = new File(store, from);
            File toDir = new File(store, id);
            fromDir.mkdirs();
            // Calls ExitVpn.hold with 8000L before the file work starts.
            ExitVpn.hold(8000L);
            // The cached helper must be closed first, or the app keeps open handles on files that
            // are about to be copied and replaced.
            closeStatic();
            // Porta il WAL dentro il file principale prima di copiare.
            for (String f : FILES) checkpoint(a, new File(dbDir, f));
            // Salva i DB del profilo corrente.
            for (String f : FILES) {
                // Each saved file is deleted before copying, so a side file that no longer exists
                // live does not survive as a stale copy from an earlier save.
                for (String s : SUFFIX) {
                    File live = new File(dbDir, f + s);
                    File saved = new File(fromDir, f + s);
                    saved.delete();
                    if (live.exists()) copyFile(live, saved);
                }
            }
            // Ripristina quelli del profilo scelto (o li toglie se non ne ha): prima tutte le
            // copie, poi le sostituzioni, cosi' una copia fallita lascia intatto il profilo attuale.
            ArrayList<File[]> swap = new ArrayList<>();
            for (String f : FILES) {
                for (String s : SUFFIX) {
                    File live = new File(dbDir, f + s);
                    File saved = new File(toDir, f + s);
                    // Shared-memory files are never restored: the live one is always deleted, and
                    // SQLite rebuilds that index when the database is opened again.
                    if (s.equals("-shm")) {
                        swap.add(new File[]{ null, live });
                    } else if (saved.exists()) {
                        // The copy goes to a .nvtmp file in the same directory, so the later
                        // renameTo only renames a file within one directory.
                        File tmp = new File(dbDir, f + s + ".nvtmp");
                        copyFile(saved, tmp);
                        swap.add(new File[]{ tmp, live });
                    } else {
                        swap.add(new File[]{ null, live });
                    }
                }
            }
            // Second pass: each temp file replaces its live file, and each entry with no source
            // deletes the live file. A profile with no saved copy therefore starts without these
            // databases.
            for (File[] m : swap) if (m[0] != null) m[0].renameTo(m[1]); else m[1].delete();
            // Records whether the new profile is a kids profile; Kids reads this flag on every
            // layout.
            applyKids(a, byId(a, from).optBoolean("kids"), byId(a, id).optBoolean("kids"));
            // commit writes synchronously, so "cur" and "just_switched" are stored before the
            // relaunch below.
            sp(a).edit().putString("cur", id).putBoolean("just_switched", true).commit();
            Toast.makeText(a, Lang.t("Profilo ") + byId(a, id).optString("name") + Lang.t(": riavvio dell'app..."),
                    Toast.LENGTH_LONG).show();
            // After the relaunch the app reopens the swapped files under the new profile.
            restart(a);
        } catch (Throwable ex) {
            Log.e(TAG, "switch: " + ex);
        }
    }

    /**
     * Copies in 64 KB chunks until read reports end of stream; both streams close through
     * try-with-resources even on failure.
     */
    private static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[65536];
            while (true) {
                int n = in.read(buf);
                if (n <= 0) break;
                out.write(buf, 0, n);
            }
        }
    }

    /**
     * Relaunches the app's launcher activity in a new, cleared task so every screen restarts on
     * the new files.
     */
    private static void restart(Activity a) {
        try {
            Intent launch = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
            // Without a launch intent the current activity is only recreated.
            if (launch == null) {
                a.recreate();
                return;
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            a.startActivity(launch);
        } catch (Throwable ex) {
            Log.e(TAG, "restart: " + ex);
        }
    }

    // Chiude e azzera l'helper SQLite tenuto in cache statica dall'app.
    private static void closeStatic() {
        // Reads the static field "a" of class d.l.a.k.b.n by reflection, using the names exactly
        // as given, closes it if it is an SQLiteOpenHelper, then nulls the field.
        try {
            Field f = Class.forName("d.l.a.k.b.n").getDeclaredField("a");
            f.setAccessible(true);
            Object helper = f.get(null);
            if (helper instanceof SQLiteOpenHelper) ((SQLiteOpenHelper) helper).close();
            // Nulling the field means the closed helper is not reused; a failure is only logged
            // and the switch goes on.
            f.set(null, null);
        } catch (Throwable ex) {
            Log.e(TAG, "closeStatic: " + ex);
        }
    }

    /**
     * Opens the database file directly and runs a TRUNCATE checkpoint, which in SQLite moves WAL
     * contents into the main file and empties the WAL. Missing files are skipped, and errors are
     * ignored.
     */
    private static void checkpoint(Context c, File f) {
        if (!f.exists()) return;
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            Cursor cursor = db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
            cursor.moveToFirst();
            cursor.close();
        } catch (Throwable ignore) {
        } finally {
            try {
                if (db != null) db.close();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Stores the target profile's kids flag synchronously; the fromKids argument is not read.
     */
    private static void applyKids(Context c, boolean fromKids, boolean toKids) {
        sp(c).edit().putBoolean("kids_on", toKids).commit();
    }

    /**
     * Flag read by Kids on each layout pass to decide whether rows are hidden or restored.
     */
    static boolean kidsOn(Context c) {
        return sp(c).getBoolean("kids_on", false);
    }

    // ---- rinomina / elimina ----

    private static void rename(Activity a, Dialog d, String id) {
        // Prefills the field with the current name; Rename applies the edit when OK is pressed.
        EditText tx = new EditText(a);
        tx.setSingleLine(true);
        tx.setText(byId(a, id).optString("name"));
        new AlertDialog.Builder(a).setTitle(Lang.t("Nuovo nome")).setView(tx)
                .setPositiveButton(Lang.t("OK"), new Rename(a, d, id, tx))
                .setNegativeButton(Lang.t("Annulla"), null).show();
    }

    /**
     * Removes the profile entry, deletes the files directly inside its saved folder and then the
     * folder, and reopens the chooser. Manage offers delete only for a profile other than the
     * current one.
     */
    private static void delete(Activity a, Dialog d, String id) {
        try {
            JSONArray profiles = list(a);
            JSONArray kept = new JSONArray();
            for (int i = 0; i < profiles.length(); i++) {
                // Every entry whose id differs is kept, so any duplicate of the id is removed as
                // well.
                if (!id.equals(profiles.optJSONObject(i).optString("id"))) kept.put(profiles.opt(i));
            }
            saveList(a, kept);
            File dir = new File(new File(a.getFilesDir(), "nv_profili"), id);
            // listFiles gives null when the folder does not exist, for example for a profile that
            // was never left.
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) f.delete();
            }
            // Deleting the folder only succeeds once it is empty.
            dir.delete();
            try {
                d.dismiss();
            } catch (Throwable ignore) {
            }
            // The chooser is rebuilt so the deleted tile disappears and the add tile can come
            // back.
            showChooser(a);
        } catch (Throwable ex) {
            Log.e(TAG, "delete: " + ex);
        }
    }

    // ---- PIN ----

    private static EditText pinField(Activity a, String hint) {
        // Numeric password-style field; the length filter caps input at 6 digits, and NewPinOk
        // requires at least 4.
        EditText e = new EditText(a);
        e.setHint(hint);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        e.setGravity(Gravity.CENTER);
        return e;
    }

    /**
     * Asks for a new PIN twice and hands a valid one to done. Cancel drops profile creation,
     * because done is never called.
     */
    private static void newPin(Activity a, PinDone done) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(px(a, 20), px(a, 8), px(a, 20), 0);
        EditText p1 = pinField(a, Lang.t("PIN (4-6 cifre)"));
        EditText p2 = pinField(a, Lang.t("Ripeti il PIN"));
        col.addView(p1);
        col.addView(p2);
        new AlertDialog.Builder(a).setTitle(Lang.t("PIN del genitore"))
                .setMessage(Lang.t("Servira' per uscire dal profilo bambini.")).setView(col)
                .setPositiveButton(Lang.t("OK"), new NewPinOk(a, p1, p2, done))
                .setNegativeButton(Lang.t("Annulla"), null).show();
    }

    /**
     * Asks for the PIN stored on profile p and runs ok only on a match; a wrong PIN shows a toast
     * and nothing else happens.
     */
    private static void askPin(Activity a, JSONObject p, Runnable ok, String title) {
        EditText e = pinField(a, "PIN");
        LinearLayout box = new LinearLayout(a);
        box.setPadding(px(a, 20), px(a, 8), px(a, 20), 0);
        box.addView(e, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        new AlertDialog.Builder(a).setTitle(title).setView(box)
                .setPositiveButton(Lang.t("OK"), new PinOk(a, p.optString("pin", ""), e, ok))
                .setNegativeButton(Lang.t("Annulla"), null).show();
    }

    // Impostazioni dal profilo Bambini: PIN giusto = resta, altrimenti esce.
    private static void askPinOrLeave(Activity a, JSONObject p) {
        // Unlike askPin, this dialog cannot be dismissed with back or an outside touch; both
        // buttons go to Leave, so the screen either stays unlocked or finishes.
        EditText e = pinField(a, "PIN");
        LinearLayout box = new LinearLayout(a);
        box.setPadding(px(a, 20), px(a, 8), px(a, 20), 0);
        box.addView(e, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Leave leave = new Leave(a, p.optString("pin", ""), e);
        new AlertDialog.Builder(a).setTitle(Lang.t("Profilo bambini: PIN per le Impostazioni")).setView(box)
                .setCancelable(false).setPositiveButton(Lang.t("OK"), leave)
                .setNegativeButton(Lang.t("Indietro"), leave).show();
    }

    /**
     * Callback that receives a confirmed PIN, or null when the new profile needs none.
     */
    interface PinDone {
        void withPin(String pin);
    }

    // ---- profilo Bambini: nasconde le voci delle liste con testi per adulti ----

    static final class Kids implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Case-insensitive keywords; find() matches them anywhere in a row's text.
         */
        private static final Pattern ADULT = Pattern.compile("(?i)(adult|adulti|xxx|\\+18|18\\+|porn|hot club|erotic|playboy|hustler|private tv|redlight|dorcel|brazzers)");
        // vista nascosta -> altezza originale
        private static final WeakHashMap<View, Integer> hidden = new WeakHashMap<>();
        /**
         * Guards against a nested call while a scan is running on this listener.
         */
        private boolean busy;
        private final WeakReference<Activity> ar;

        Kids(Activity a) {
            ar = new WeakReference<>(a);
        }

        /**
         * Attaches one listener per window and skips player and dashboard screens. The decor view
         * keeps the listener as a tag under key 0x7E110001, so later resumes of the same activity
         * add nothing.
         */
        static void onResumed(Activity a) {
            String name = a.getClass().getName();
            if (name.contains("Player") || name.endsWith(".NewDashboardActivity")) return;
            View decor = a.getWindow().getDecorView();
            if (decor.getTag(0x7E110001) != null) return; // gia' agganciato
            Kids kids = new Kids(a);
            decor.setTag(0x7E110001, kids);
            decor.getViewTreeObserver().addOnGlobalLayoutListener(kids);
        }

        @Override
        public void onGlobalLayout() {
            Activity a = ar.get();
            // The activity is held weakly; once it is gone the listener does nothing.
            if (a == null || busy) return;
            busy = true;
            try {
                // Scans on every layout pass even when the kids flag is off, so rows hidden
                // earlier are restored after switching away from a kids profile.
                scan(a.getWindow().getDecorView(), NeraProfili.kidsOn(a));
            } catch (Throwable ignore) {
            }
            busy = false;
        }

        /**
         * Walks the view tree and stops at the first list it meets on each branch, either a
         * RecyclerView (matched by class name) or an AbsListView. Each direct child of that list
         * is a row judged by its text; rows are not scanned for nested lists.
         */
        private static void scan(View v, boolean on) {
            if (!(v instanceof ViewGroup)) return;
            ViewGroup g = (ViewGroup) v;
            boolean isList = g.getClass().getName().contains("RecyclerView") || g instanceof AbsListView;
            for (int i = 0; i < g.getChildCount(); i++) {
                View child = g.getChildAt(i);
                if (!isList) {
                    scan(child, on);
                    continue;
                }
                // A row is hidden only when the kids flag is on and some TextView inside it
                // matches.
                boolean hide = on && adultText(child);
                Integer saved = hidden.get(child);
                // Only a row that is not already hidden is changed, so repeated layout passes,
                // including those caused by these height changes, find nothing left to do and
                // settle.
                if (hide && saved == null) {
                    // The original height is remembered first, with WRAP_CONTENT recorded when the
                    // row has no layout params.
                    hidden.put(child, child.getLayoutParams() != null ? child.getLayoutParams().height
                            : ViewGroup.LayoutParams.WRAP_CONTENT);
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp != null) {
                        // The row shrinks to 1 px, becomes invisible and loses focus, so D-pad
                        // navigation skips it.
                        lp.height = 1;
                        child.setLayoutParams(lp);
                    }
                    child.setVisibility(View.INVISIBLE);
                    child.setFocusable(false);
                } else if (!hide && saved != null) {
                    // Restores the recorded height and visibility. The map is static and weakly
                    // keyed, so it is shared by every window, and rows that are discarded drop out
                    // of it.
                    hidden.remove(child);
                    ViewGroup.LayoutParams lp = child.getLayoutParams();
                    if (lp != null) {
                        lp.height = saved;
                        child.setLayoutParams(lp);
                    }
                    child.setVisibility(View.VISIBLE);
                    child.setFocusable(true);
                }
            }
        }

        /**
         * Depth-first search that returns true at the first TextView whose text matches; other
         * views count as clean.
         */
        private static boolean adultText(View v) {
            if (v instanceof TextView) {
                return ADULT.matcher(String.valueOf(((TextView) v).getText())).find();
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    if (adultText(g.getChildAt(i))) return true;
                }
            }
            return false;
        }
    }

    // ---- OK = cambia, tienilo premuto = rinomina / elimina ----

    private static final class Pick implements View.OnClickListener, View.OnLongClickListener {
        /**
         * The chooser's activity, the chooser dialog, and the id of the tile's profile.
         */
        private final Activity a;
        private final Dialog d;
        private final String id;

        Pick(Activity a, Dialog d, String id) {
            this.a = a;
            this.d = d;
            this.id = id;
        }

        /**
         * Tapping the current profile only closes the chooser. Leaving a kids profile needs that
         * profile's PIN; otherwise the switch runs at once.
         */
        @Override
        public void onClick(View v) {
            if (id.equals(curId(a))) {
                d.dismiss(); // gia' quello
                return;
            }
            JSONObject fromP = cur(a);
            if (fromP.optBoolean("kids")) askPin(a, fromP, new Switch(a, d, id), Lang.t("PIN per uscire dal profilo bambini"));
            else new Switch(a, d, id).run();
        }

        @Override
        public boolean onLongClick(View v) {
            // Long press opens rename/delete. A PIN is needed when either side is a kids profile:
            // the current profile's PIN if it is kids, otherwise the target's. For example, an
            // adult current profile long-pressing a kids tile asks for the kids tile's PIN.
            JSONObject prof = byId(a, id);
            JSONObject cur = cur(a);
            Runnable doIt = new Manage(a, d, id);
            // Returning true consumes the long press, so no click follows.
            if (cur.optBoolean("kids") || prof.optBoolean("kids"))
                askPin(a, cur.optBoolean("kids") ? cur : prof, doIt, Lang.t("PIN del profilo bambini"));
            else doIt.run();
            return true;
        }
    }

    /**
     * Closes the chooser before switching; a dismiss failure is ignored so switchTo still runs.
     */
    private static final class Switch implements Runnable {
        private final Activity a;
        private final Dialog d;
        private final String id;

        Switch(Activity a, Dialog d, String id) {
            this.a = a;
            this.d = d;
            this.id = id;
        }

        @Override
        public void run() {
            try {
                d.dismiss();
            } catch (Throwable ignore) {
            }
            switchTo(a, id);
        }
    }

    /**
     * Adding from a kids profile requires that profile's PIN before the form opens.
     */
    private static final class Add implements View.OnClickListener {
        private final Activity a;
        private final Dialog d;

        Add(Activity a, Dialog d) {
            this.a = a;
            this.d = d;
        }

        @Override
        public void onClick(View v) {
            if (cur(a).optBoolean("kids")) askPin(a, cur(a), new AddForm(a, d), Lang.t("PIN del profilo bambini"));
            else new AddForm(a, d).run();
        }
    }

    /**
     * Shows the new-profile form; the dialog values reach Create through the EditText and CheckBox
     * it is given.
     */
    private static final class AddForm implements Runnable {
        private final Activity a;
        private final Dialog d;

        AddForm(Activity a, Dialog d) {
            this.a = a;
            this.d = d;
        }

        @Override
        public void run() {
            LinearLayout col = new LinearLayout(a);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setPadding(px(a, 20), px(a, 8), px(a, 20), 0);
            final EditText name = new EditText(a);
            name.setHint(Lang.t("Nome (es. Luca)"));
            name.setSingleLine(true);
            col.addView(name);
            final CheckBox kids = new CheckBox(a);
            kids.setText(Lang.t("Profilo bambini (niente categorie per adulti, PIN per uscire)"));
            col.addView(kids);
            new AlertDialog.Builder(a)
                    .setTitle(Lang.t("Nuovo profilo")).setView(col)
                    .setPositiveButton(Lang.t("Crea"), new Create(a, d, name, kids))
                    .setNegativeButton(Lang.t("Annulla"), null).show();
        }
    }

    /**
     * Turns the form into a name and routes kids profiles through PIN setup before Finish.
     */
    private static final class Create implements DialogInterface.OnClickListener {
        private final Activity a;
        private final Dialog d;
        private final EditText name;
        private final CheckBox kids;

        Create(Activity a, Dialog d, EditText name, CheckBox kids) {
            this.a = a;
            this.d = d;
            this.name = name;
            this.kids = kids;
        }

        @Override
        public void onClick(DialogInterface i, int w) {
            String nm = name.getText().toString().trim();
            if (nm.length() == 0) {
                // A blank name defaults to "Bambini" for kids, or "Profilo " plus the next count;
                // with two profiles that gives "Profilo 3".
                if (kids.isChecked()) nm = Lang.t("Bambini");
                else nm = Lang.t("Profilo ") + (list(a).length() + 1);
            }
            // Names are cut to 14 characters; Rename applies the same cap.
            if (nm.length() > 14) nm = nm.substring(0, 14);
            if (kids.isChecked()) {
                newPin(a, new Finish(a, d, nm));
            } else new Finish(a, d, nm).withPin(null);
        }
    }

    /**
     * Appends the new profile, then replaces the chooser with a fresh one showing it.
     */
    private static final class Finish implements PinDone {
        private final Activity a;
        private final Dialog d;
        private final String nm;

        Finish(Activity a, Dialog d, String nm) {
            this.a = a;
            this.d = d;
            this.nm = nm;
        }

        @Override
        public void withPin(String pin) {
            try {
                JSONArray profiles = list(a);
                // Rechecked here because the list may have reached MAX since the chooser was
                // drawn.
                if (profiles.length() >= MAX) return;
                int max = 0;
                for (int i = 0; i < profiles.length(); i++) {
                    try {
                        // The new id is one above the highest number after the first character;
                        // ids that do not parse are skipped. For example, p1, p2 and p4 give p5.
                        max = Math.max(max, Integer.parseInt(profiles.optJSONObject(i).optString("id").substring(1)));
                    } catch (Throwable ignore) {
                    }
                }
                // The colour cycles through the palette by current count, so with three profiles
                // the new one gets COLORS[3].
                JSONObject np = new JSONObject()
                        .put("id", "p" + (max + 1)).put("name", nm)
                        .put("color", COLORS[profiles.length() % COLORS.length])
                        .put("kids", pin != null);
                // A PIN is stored only for kids profiles, and having one is what makes kids true.
                if (pin != null) np.put("pin", pin);
                profiles.put(np);
                saveList(a, profiles);
                try {
                    d.dismiss();
                } catch (Throwable ignore) {
                }
                showChooser(a);
            } catch (Throwable ex) {
                Log.e(TAG, "create: " + ex);
            }
        }
    }

    private static final class Rename implements DialogInterface.OnClickListener {
        private final Activity a;
        private final Dialog d;
        private final String id;
        private final EditText tx;

        Rename(Activity a, Dialog d, String id, EditText tx) {
            this.a = a;
            this.d = d;
            this.id = id;
            this.tx = tx;
        }

        @Override
        public void onClick(DialogInterface i, int w) {
            try {
                String nm = tx.getText().toString().trim();
                // A blank name changes nothing; the rename dialog still closes.
                if (nm.length() == 0) return;
                if (nm.length() > 14) nm = nm.substring(0, 14);
                JSONArray profiles = list(a);
                // Every entry with this id is renamed.
                for (int j = 0; j < profiles.length(); j++)
                    if (id.equals(profiles.optJSONObject(j).optString("id"))) profiles.optJSONObject(j).put("name", nm);
                saveList(a, profiles);
                try {
                    d.dismiss();
                } catch (Throwable ignore) {
                }
                addButton(a); // il nome corrente puo' essere cambiato
                // The chooser is rebuilt so its tiles show the new name.
                showChooser(a);
            } catch (Throwable ignore) {
            }
        }
    }

    private static final class NewPinOk implements DialogInterface.OnClickListener {
        private final Activity a;
        private final EditText p1;
        private final EditText p2;
        private final PinDone done;

        NewPinOk(Activity a, EditText p1, EditText p2, PinDone done) {
            this.a = a;
            this.p1 = p1;
            this.p2 = p2;
            this.done = done;
        }

        @Override
        public void onClick(DialogInterface i, int w) {
            String pin = p1.getText().toString();
            String again = p2.getText().toString();
            // Accepts 4 to 6 matching digits, the upper limit coming from the field filter; for
            // example "1234" twice passes, while "123" or "1234" against "1235" do not.
            if (pin.length() >= 4 && pin.equals(again)) {
                done.withPin(pin);
                return;
            }
            Toast.makeText(a, Lang.t(pin.length() < 4 ? "Il PIN deve avere almeno 4 cifre" : "I due PIN non coincidono"),
                    Toast.LENGTH_LONG).show();
            // On failure the PIN dialog opens again, empty, with the same callback.
            newPin(a, done);
        }
    }

    /**
     * Compares typed text with the stored PIN. An empty stored PIN never matches, so ok never runs
     * for a profile without a PIN.
     */
    private static final class PinOk implements DialogInterface.OnClickListener {
        private final Activity a;
        private final String pin;
        private final EditText e;
        private final Runnable ok;

        PinOk(Activity a, String pin, EditText e, Runnable ok) {
            this.a = a;
            this.pin = pin;
            this.e = e;
            this.ok = ok;
        }

        @Override
        public void onClick(DialogInterface i, int w) {
            if (pin.length() > 0 && pin.equals(e.getText().toString())) ok.run();
            else Toast.makeText(a, Lang.t("PIN errato"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles both buttons of the Settings PIN dialog.
     */
    private static final class Leave implements DialogInterface.OnClickListener {
        private final Activity a;
        private final String pin;
        private final EditText e;

        Leave(Activity a, String pin, EditText e) {
            this.a = a;
            this.pin = pin;
            this.e = e;
        }

        @Override
        public void onClick(DialogInterface i, int w) {
            // A correct PIN unlocks Settings screens until the next dashboard resume.
            if (w == DialogInterface.BUTTON_POSITIVE && pin.length() > 0 && pin.equals(e.getText().toString())) {
                settingsOk = true;
                return;
            }
            if (w == DialogInterface.BUTTON_POSITIVE) Toast.makeText(a, Lang.t("PIN errato"), Toast.LENGTH_SHORT).show();
            // Any other outcome, a wrong PIN or Indietro, closes the guarded screen.
            a.finish();
        }
    }

    /**
     * Offers rename and delete for one profile, then routes the chosen item.
     */
    private static final class Manage implements Runnable, DialogInterface.OnClickListener {
        private final Activity a;
        private final Dialog d;
        private final String id;

        Manage(Activity a, Dialog d, String id) {
            this.a = a;
            this.d = d;
            this.id = id;
        }

        @Override
        public void run() {
            // il profilo corrente non si puo' eliminare
            String[] items = id.equals(curId(a)) ? new String[]{Lang.t("Rinomina")}
                    : new String[]{Lang.t("Rinomina"), Lang.t("Elimina")};
            // The current profile gets only Rename, so it can never be deleted.
            new AlertDialog.Builder(a).setTitle(byId(a, id).optString("name")).setItems(items, this).show();
        }

        @Override
        public void onClick(DialogInterface i, int w) {
            // Item 0 is always Rename, and item 1 is Delete only when it was offered.
            if (w == 0) rename(a, d, id);
            else if (w == 1) delete(a, d, id);
        }
    }
}
