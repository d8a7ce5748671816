/*
 * Builds a single "continue watching" list of films and series from the app's local SQLite files
 * and shows it on the dashboard. load() reads three sources in a fixed order: recent films, then
 * resume-player entries looked up in the VOD table, then recent series. It drops films that are
 * nearly finished and normalises positions that look like milliseconds. home() inserts a card
 * after the catch_up view and fills it with counts. A click on the card opens a dialog with
 * category buttons and a poster grid. In that grid a click opens the title, and a long click
 * deletes it from the database files, after which the card is refreshed when the dialog closes.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "Continua a guardare" unico per film e serie.
 *
 * Legge le tabelle dei film visti di recente, del resume player e delle
 * serie viste di recente, scarta cio' che e' finito quasi fino in fondo e
 * mostra il resto in un elenco.
 *
 * Sulla dashboard aggiunge una card accanto al catch up: un clic apre
 * l'elenco, diviso per categoria.
 */
public final class NeraCW {

    private static final String TAG = "NeraCW";

    /** Tag della card nella gerarchia delle view. */
    private static final String CARD_TAG = "nv_cw_card";

    /**
     * Bound to the main looper so Img can hand finished bitmaps back to the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Massimo di voci per i film e per le serie. */
    private static final int PER_TYPE = 10;
    /**
     * Posters per grid row; fillGrid pads the last row up to this count.
     */
    private static final int COLS = 4;
    /**
     * Opaque fill colour of the progress bar under each poster.
     */
    private static final int TEAL = 0xff2dd4bf;

    /**
     * Only static members, so no instances.
     */
    private NeraCW() {}

    /* ----------------------------------------------------- piccoli strumenti */
    private static int dp(Context c, float v) {
        // Converts dp to pixels, rounded; for example 14 dp at density 1.5 gives 21 px.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    /** Sulla dashboard aggiunge o aggiorna la card. */
    public static void onResumed(Activity a) {
        // The class is matched by name suffix, so every other activity is ignored and nothing is
        // added there.
        if (a.getClass().getName().endsWith(".NewDashboardActivity")) home(a);
    }

    /* =========================================================== il database */

    private static SQLiteDatabase open(Context ctx, String name, boolean write) {
        // Returns null when the file does not exist, so each caller simply skips that source
        // instead of creating an empty database.
        File f = ctx.getDatabasePath(name);
        if (!f.exists()) return null;
        return SQLiteDatabase.openDatabase(f.getPath(), null,
                write ? SQLiteDatabase.OPEN_READWRITE : SQLiteDatabase.OPEN_READONLY);
    }

    /** I campi numerici possono essere testo con decimali ("1234.56"): li leggo cosi'. */
    private static long num(String v) {
        // Null or unparsable text gives 0, which the callers treat as unknown.
        if (v == null) return 0L;
        try {
            // Parses as double and truncates, so "1234.56" becomes 1234 and "-0.5" becomes 0.
            return (long) Double.parseDouble(v.trim());
        } catch (Throwable ig) {
            return 0L;
        }
    }

    /** Una voce pronta da mostrare */
    static final class Item {
        /**
         * For series this is set from seriesId, which may be empty when the series was keyed by
         * name.
         */
        String id;          // id del film, o series_id
        boolean series;
        String name;
        /**
         * Built in load() as "S" + season + " E" + episode, or the episode name when both numbers
         * are missing.
         */
        String sub = "";   // "S01 E04", vuoto per i film
        String img = "";    // locandina da scaricare
        String ext = "";    // estensione del file
        String cat = "";
        String num = "";
        String seriesId = "";
        /**
         * May arrive in seconds or milliseconds; finished() and the series check in load() bring
         * it to seconds where they can tell.
         */
        long pos;           // posizione raggiunta
        long dur;           // durata totale
    }

    /**
     * Legge le tabelle delle tre fonti e restituisce cio' che e' ancora da
     * riprendere, dal piu' recente.
     *
     * L'ordine lo da' la colonna "id", dalla piu' alta.
     */
    static ArrayList<Item> load(Context ctx) {
        // Films come first (up to 10 across both film sources), then series (up to 10), so films
        // always precede series regardless of recency.
        ArrayList<Item> out = new ArrayList<Item>();
        // Shared by the first two sources, so a film already taken from the recent table is not
        // added again from the resume player.
        HashSet<String> visti = new HashSet<String>(); // niente doppioni
        SQLiteDatabase db = null;
        Cursor c = null;
        // Counts films from both film sources together against the PER_TYPE cap.
        int film = 0;
        try {
            /* 1) FILM - iptv_movie_streams_recent_watch. */
            db = open(ctx, "iptv_movie_streams_recent_watch.db", false);
            if (db != null) {
                c = db.rawQuery("SELECT stream_id, name, stream_icon," +
                                " container_extension, categoryID, num," +
                                " movie_elapsed_time, movie_duration" +
                                " FROM iptv_movie_streams_recent_watch" +
                                " ORDER BY id DESC", null);
                // Rows stay newest first because of ORDER BY id DESC, and reading stops as soon as
                // 10 films are kept.
                while (c.moveToNext() && film < PER_TYPE) {
                    Item it = new Item();
                    it.id = s(c, 0);
                    // The id is recorded before the finished check, so a finished film also blocks
                    // any resume-player row with the same id.
                    if (it.id.length() == 0 || !visti.add(it.id)) continue;
                    it.name = s(c, 1);
                    it.img = s(c, 2);
                    it.ext = s(c, 3);
                    it.cat = s(c, 4);
                    it.num = s(c, 5);
                    it.pos = num(s(c, 6));
                    it.dur = num(s(c, 7));
                    // finished() also rewrites pos and dur in seconds when one of them looked like
                    // milliseconds.
                    if (finished(it)) continue; // gia' visto (o quasi)
                    out.add(it);
                    film++;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "film: " + t);
        } finally {
            // Handles are cleared so a later finally never closes an old cursor or database a
            // second time.
            close(c, db); c = null; db = null;
        }

        /* 2) FILM DAL RESUME PLAYER - iptv_smarters_tv_box_resume_player.db.
         * Solo i VOD (niente serie ne' live) e solo finche' la lista dei
         * film non e' piena. */
        try {
            db = open(ctx, "iptv_smarters_tv_box_resume_player.db", false);
            // The whole source is skipped when the first one already filled all 10 film places.
            if (db != null && film < PER_TYPE) {
                c = db.rawQuery("SELECT streamID, type," +
                                " stream_time_elapsed, stream_duration" +
                                " FROM iptv_resume_player ORDER BY id DESC",
                        null);
                while (c.moveToNext() && film < PER_TYPE) {
                    String streamID = s(c, 0);
                    // Lower-cased so that "Series" and "series" match alike.
                    String type = s(c, 1).toLowerCase(Locale.ROOT);
                    // Rows that look like series or episodes, have no id, or were already taken
                    // are skipped.
                    if (streamID.length() == 0 || type.contains("series")
                            || type.contains("episod") || visti.contains(streamID)) continue;

                    // The resume table has no name or poster, so they come from the VOD catalogue;
                    // a null result means the id is not a VOD.
                    Item it = vod(ctx, streamID);
                    if (it == null) continue; // non e' un VOD

                    it.pos = num(s(c, 2));
                    it.dur = num(s(c, 3));
                    // Unlike the first source, an entry with no position is dropped here.
                    if (it.pos <= 0L || finished(it)) continue;

                    // Marked only once accepted, so a rejected row does not block a later valid
                    // one with the same id.
                    visti.add(streamID);
                    out.add(it);
                    film++;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "ripresa: " + t);
        } finally {
            close(c, db); c = null; db = null;
        }

        /* 3) SERIE - iptv_series_recent_watch.db: una voce per serie. */
        try {
            db = open(ctx, "iptv_series_recent_watch.db", false);
            if (db != null) {
                c = db.rawQuery("SELECT series_id, series_name, episode_name," +
                                " cover, series_main_image, image," +
                                " season_num, episode_num, elapsed_time," +
                                " episode_duration_sec, cat_id, series_num" +
                                " FROM iptv_series_recent_watch ORDER BY id DESC", null);
                // A separate set, so one series id can appear even if a film shares the same id.
                HashSet<String> serie = new HashSet<String>();
                int nSerie = 0;
                while (c.moveToNext() && nSerie < PER_TYPE) {
                    Item it = new Item();
                    it.series = true;
                    it.seriesId = s(c, 0);
                    // Falls back to the series name as key when series_id is empty, so such rows
                    // are still deduplicated.
                    String key = it.seriesId.length() > 0 ? it.seriesId : s(c, 1);
                    // The first row per key is the newest, so each series shows its latest
                    // episode.
                    if (key.length() == 0 || !serie.add(key)) continue;

                    it.id = it.seriesId;
                    // Uses the episode name when the series name is empty.
                    it.name = s(c, 1).length() > 0 ? s(c, 1) : s(c, 2);
                    // The first of cover, main image and image that starts with "http"; otherwise
                    // empty.
                    it.img = first(s(c, 3), s(c, 4), s(c, 5));
                    String stag = s(c, 6), etag = s(c, 7);
                    // Season "1" and episode "4" give "S01 E04"; with only one number the other
                    // side stays empty, as in "S E04".
                    it.sub = stag.length() > 0 || etag.length() > 0
                            ? "S" + pad(stag) + " E" + pad(etag) : s(c, 2);
                    it.pos = num(s(c, 8));
                    it.dur = num(s(c, 9));
                    /* Se la posizione e' assurda rispetto alla durata, e' in
                     * millisecondi: la riportiamo a secondi. */
                    if (it.dur > 0L && it.pos > it.dur * 5L) it.pos /= 1000L;
                    it.cat = s(c, 10);
                    it.num = s(c, 11);
                    out.add(it);
                    nSerie++;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "serie: " + t);
        } finally {
            close(c, db);
        }
        return out;
    }

    /** Finito = almeno il 97% della durata. */
    private static boolean finished(Item it) {
        // With an unknown duration or position the entry is kept, since it cannot be judged.
        if (it.dur <= 0L || it.pos <= 0L) return false;
        long pos = it.pos, dur = it.dur;
        // A position over 5× the duration is taken as ms, for example 5400000 against 5400 gives
        // 5400. A duration over 500× the position is taken as ms, for example 5400000 against 600
        // gives 5400.
        if (pos > dur * 5L) pos /= 1000L; // stessi ms/s di sopra
        else if (dur > pos * 500L) dur /= 1000L;
        // The normalised values are written back, so the progress bar and left() see seconds too.
        it.pos = pos;
        it.dur = dur;
        // Integer arithmetic: with dur 5400 the limit is 5400 × 97 / 100 = 5238, so pos 5238
        // counts as finished and 5237 does not.
        return pos >= dur * 97L / 100L;
    }

    /**
     * Looks up one stream in iptv_vod_streams; returns null when the file is missing, no row
     * matches, the name is empty, or any error occurs.
     */
    private static Item vod(Context ctx, String id) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = open(ctx, "iptv_live_streams_tv.db", false);
            if (db == null) return null;
            c = db.rawQuery("SELECT name, streamIcon, containerExtension," +
                            " categoryId, num_ FROM iptv_vod_streams" +
                            " WHERE streamId=? LIMIT 1", new String[]{ id });
            if (!c.moveToFirst()) return null;
            Item it = new Item();
            it.id = id;
            it.name = s(c, 0);
            it.img = s(c, 1);
            it.ext = s(c, 2);
            it.cat = s(c, 3);
            it.num = s(c, 4);
            // An empty name makes the entry unusable in the grid, so it is treated as not found.
            return it.name.length() > 0 ? it : null;
        } catch (Throwable ig) {
            return null;
        } finally {
            close(c, db);
        }
    }

    /**
     * All cursor reads go through here, so every field is a trimmed non-null string.
     */
    private static String s(Cursor c, int i) {
        String v = c.getString(i);
        return v == null ? "" : v.trim();
    }

    /**
     * Only values starting with "http" count, so relative paths and blanks are skipped.
     */
    private static String first(String... v) {
        for (String x : v) if (x != null && x.startsWith("http")) return x;
        return "";
    }

    private static String pad(String n) {
        // Pads only a single character, so "4" becomes "04" while "12" and "" stay unchanged.
        return n.length() == 1 ? "0" + n : n;
    }

    /**
     * Each handle may be null, and close errors are swallowed so one failure does not skip the
     * other close.
     */
    private static void close(Cursor c, SQLiteDatabase db) {
        if (c != null) try { c.close(); } catch (Throwable ig) {}
        if (db != null) try { db.close(); } catch (Throwable ig) {}
    }

    /* ===================================================== cancellare una voce */

    /** Cancella una voce per davvero, cosi' non ricompare piu'. */
    static void remove(Context ctx, Item it) {
        // Deletes from the same tables load() reads; otherwise the entry would come back on the
        // next load.
        SQLiteDatabase db = null;
        try {
            // A series deletes every row with that series_id, so all its watched episodes go at
            // once.
            if (it.series) {
                db = open(ctx, "iptv_series_recent_watch.db", true);
                if (db != null)
                    db.delete("iptv_series_recent_watch", "series_id=?", new String[]{ it.seriesId });
            } else {
                db = open(ctx, "iptv_movie_streams_recent_watch.db", true);
                if (db != null)
                    db.delete("iptv_movie_streams_recent_watch", "stream_id=?", new String[]{ it.id });
                /* anche il punto di ripresa, che load() legge come seconda fonte dei film */
                close(null, db);
                // The recent-watch handle is closed just above before db is reused, because
                // finally closes only the last handle.
                db = open(ctx, "iptv_smarters_tv_box_resume_player.db", true);
                if (db != null)
                    db.delete("iptv_resume_player", "streamID=?", new String[]{ it.id });
            }
        } catch (Throwable t) {
            Log.e(TAG, "remove: " + t);
        } finally {
            close(null, db);
        }
    }

    /* ===================================================== la card a schermo */

    static View card(Activity a) {
        /* cerco per tag nell'intera gerarchia */
        try {
            // Searches the whole window, not just the strip, and returns null if the card has not
            // been added or the window is not ready.
            View root = a.getWindow().getDecorView();
            return root.findViewWithTag(CARD_TAG);
        } catch (Throwable t) { return null; }
    }

    private static View byName(Activity a, String name) {
        // Resolves the id by resource name at run time; 0 means no such id exists, and then null
        // is returned.
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        return id != 0 ? a.findViewById(id) : null;
    }

    /** Aggiunge la card subito dopo il catch up (se manca) e la riempie. */
    static void home(Activity a) {
        // Without a catch_up view inside a LinearLayout there is nowhere to insert, and nothing
        // happens.
        View catchup = byName(a, "catch_up");
        if (catchup == null || !(catchup.getParent() instanceof LinearLayout)) return;

        LinearLayout strip = (LinearLayout) catchup.getParent();
        // Found by tag, so repeated resumes reuse the existing card instead of adding another.
        LinearLayout card = (LinearLayout) strip.findViewWithTag(CARD_TAG);
        if (card == null) {
            float d = a.getResources().getDisplayMetrics().density;
            card = new LinearLayout(a);
            card.setTag(CARD_TAG);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);

            StateListDrawable bg = new StateListDrawable();
            // The first matching state wins, so focused and pressed come before the empty state
            // set, which acts as the default.
            bg.addState(new int[]{ android.R.attr.state_focused }, new NeraCard.Frame(d, true));
            bg.addState(new int[]{ android.R.attr.state_pressed }, new NeraCard.Frame(d, true));
            bg.addState(new int[0], new NeraCard.Frame(d, false));
            card.setBackground(bg);
            card.setFocusable(true);
            card.setClickable(true);

            /* stessi parametri del catch up, se sono di un LinearLayout */
            ViewGroup.LayoutParams cb = catchup.getLayoutParams();
            // Copies the catch up's params so the card gets the same size and weight; otherwise it
            // takes weight 1 at full height.
            LinearLayout.LayoutParams lp = cb instanceof LinearLayout.LayoutParams
                    ? new LinearLayout.LayoutParams((LinearLayout.LayoutParams) cb)
                    : new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // Inserted right after catch_up in the same strip.
            strip.addView(card, strip.indexOfChild(catchup) + 1, lp);
            // The listener is set only when the card is created; later calls only refill it.
            card.setOnClickListener(new OpenList(a));
        }
        // Refilled on every call, so counts follow deletions and new viewing.
        fill(a, card);
    }

    private static void fill(Activity a, LinearLayout card) {
        // Old children are cleared first so refills do not stack titles.
        card.removeAllViews();

        /* titolo e contatori di film e serie */
        ArrayList<Item> all = load(a);
        int film = 0, serie = 0;
        for (Item it : all) { if (it.series) serie++; else film++; }

        TextView title = new TextView(a);
        title.setText(Lang.t("CONTINUA A GUARDARE"));
        title.setTextSize(15f);
        title.setTextColor(0xffffffff);
        title.setTypeface(null, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(2);
        card.addView(title, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout n = new LinearLayout(a);
        n.setOrientation(LinearLayout.HORIZONTAL);
        n.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        nlp.topMargin = dp(a, 14f);
        card.addView(n, nlp);
        n.addView(counter(a,
                NeraCard.ICON_MOVIE,
                film, Lang.t("FILM")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        n.addView(counter(a,
                NeraCard.ICON_SERIES,
                serie, Lang.t("SERIE")),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * Builds one icon with "n label" under it; a zero count is drawn in half-transparent white.
     */
    private static View counter(Activity c, String path, int n, String label) {
        LinearLayout b = new LinearLayout(c);
        b.setOrientation(LinearLayout.VERTICAL);
        b.setGravity(Gravity.CENTER_HORIZONTAL);

        ImageView ic = new ImageView(c);
        ic.setImageDrawable(new NeraCard.Icon(path));
        b.addView(ic, new LinearLayout.LayoutParams(dp(c, 34f), dp(c, 34f)));

        TextView t = new TextView(c);
        t.setText(n + " " + label);
        t.setTextSize(13f);
        t.setTextColor(n > 0 ? 0xffffffff : 0x80ffffff);
        t.setTypeface(null, Typeface.BOLD);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, dp(c, 4f), 0, 0);
        b.addView(t);
        return b;
    }

    /* =================================================== l'elenco da sfogliare */

    /**
     * L'ELENCO: a sinistra le categorie (tutti, film, serie), a destra la
     * griglia dei titoli con la barra di avanzamento.
     */
    static void showList(Activity a) {
        try {
            // This first load is used only for the emptiness check and the counts in the category
            // labels.
            final ArrayList<Item> tutti = load(a);
            // With nothing to resume, a toast is shown and no dialog is built.
            if (tutti.isEmpty()) {
                Toast.makeText(a,
                        Lang.t("Qui compariranno i film e le serie lasciati a meta'"),
                        Toast.LENGTH_LONG).show();
                return;
            }

            final Dialog dg = new Dialog(a);
            dg.requestWindowFeature(Window.FEATURE_NO_TITLE);

            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(dp(a, 22f), dp(a, 16f), dp(a, 22f), dp(a, 12f));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xf20f172a);
            bg.setCornerRadius(dp(a, 14f));
            root.setBackground(bg);

            TextView tit = new TextView(a);
            tit.setText(Lang.t("CONTINUA A GUARDARE"));
            tit.setTextSize(18f);
            tit.setTextColor(0xffffffff);
            tit.setTypeface(null, Typeface.BOLD);
            root.addView(tit);

            LinearLayout body = new LinearLayout(a);
            body.setOrientation(LinearLayout.HORIZONTAL);
            body.setPadding(0, dp(a, 12f), 0, dp(a, 8f));
            root.addView(body, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, (int) (a.getResources().getDisplayMetrics().heightPixels * 0.66f)));

            final LinearLayout cats = new LinearLayout(a);
            cats.setOrientation(LinearLayout.VERTICAL);
            // Fixed 150 dp column for the three category buttons.
            body.addView(cats, new LinearLayout.LayoutParams(dp(a, 150f), ViewGroup.LayoutParams.MATCH_PARENT));

            ScrollView sv = new ScrollView(a);
            final LinearLayout grid = new LinearLayout(a);
            grid.setOrientation(LinearLayout.VERTICAL);
            sv.addView(grid);
            LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            gl.setMarginStart(dp(a, 16f));
            body.addView(sv, gl);

            /* le categorie, con i conteggi */
            int nFilm = 0, nSerie = 0;
            for (Item it : tutti) if (it.series) nSerie++; else nFilm++;
            // Modes 0, 1 and 2 map to all, films and series in fillGrid.
            final View allButton = catButton(a, dg, cats, grid, Lang.t("Tutti (") + (nFilm + nSerie) + ")", 0);
            catButton(a, dg, cats, grid, Lang.t("Film (") + nFilm + ")", 1);
            catButton(a, dg, cats, grid, Lang.t("Serie (") + nSerie + ")", 2);

            TextView hint = new TextView(a);
            hint.setText(Lang.t("OK = apri e riprendi      tieni premuto OK = togli dall'elenco      Indietro = chiudi"));
            hint.setTextSize(11f);
            hint.setTextColor(0x99ffffff);
            root.addView(hint);

            dg.setContentView(root);
            Window w = dg.getWindow();
            if (w != null) {
                w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // The dialog spans 92% of the screen width, and its height wraps the content.
                w.setLayout((int) (a.getResources().getDisplayMetrics().widthPixels * 0.92f),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            /* alla chiusura della finestra si aggiorna la card della home */
            dg.setOnDismissListener(new Refresh(a));

            // Starts on "all", and fillGrid reloads the data itself, so the grid reflects the
            // files at that moment.
            fillGrid(a, dg, grid, 0);
            // Marks "all" as the selected category before the dialog appears.
            selectCat(cats, allButton);
            dg.show();
            // Focus is requested after show() so remote-control navigation starts on "all".
            allButton.requestFocus();
        } catch (Throwable t) {
            // Any failure while building is logged, and no dialog is shown.
            Log.e(TAG, "showList: " + t);
        }
    }

    /**
     * Adds one focusable category label to cats and returns it; the click handler refills the grid
     * with this mode.
     */
    private static View catButton(final Activity a, final Dialog dg, final LinearLayout cats,
                                  final LinearLayout grid, String label, final int mode) {
        TextView b = new TextView(a);
        b.setText(label);
        b.setTextSize(15f);
        b.setTextColor(0xffffffff);
        b.setTypeface(null, Typeface.BOLD);
        b.setPadding(dp(a, 14f), dp(a, 12f), dp(a, 14f), dp(a, 12f));
        b.setFocusable(true);
        b.setClickable(true);

        StateListDrawable sd = new StateListDrawable();
        GradientDrawable foc = new GradientDrawable();
        foc.setColor(0x552dd4bf);
        foc.setStroke(dp(a, 2f), 0xffffffff);
        foc.setCornerRadius(dp(a, 8f));
        GradientDrawable sel = new GradientDrawable();
        sel.setColor(0x332dd4bf);
        sel.setCornerRadius(dp(a, 8f));
        sd.addState(new int[]{ android.R.attr.state_focused }, foc);
        sd.addState(new int[]{ android.R.attr.state_pressed }, foc);
        // Selected sits after focused and pressed, so the chosen category keeps a lighter tint
        // when focus moves into the grid.
        sd.addState(new int[]{ android.R.attr.state_selected }, sel);
        sd.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        b.setBackground(sd);

        b.setOnClickListener(new Cat(a, dg, cats, grid, mode));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(a, 6f);
        cats.addView(b, lp);
        return b;
    }

    private static void selectCat(LinearLayout cats, View chosen) {
        // Exactly the chosen child is selected, and all others are cleared.
        for (int i = 0; i < cats.getChildCount(); i++) {
            View v = cats.getChildAt(i);
            v.setSelected(v == chosen);
        }
    }

    /** Riempie la griglia della categoria scelta: 0 = tutti, 1 = film, 2 = serie */
    private static void fillGrid(Activity a, Dialog dg, LinearLayout grid, int mode) {
        // Reloads from disk on every category change, so titles removed by long click disappear.
        grid.removeAllViews();
        LinearLayout row = null;
        int col = 0, shown = 0;
        // col counts only the items shown, so rows break correctly after filtering; for example 6
        // films give rows of 4 and 2.
        for (Item it : load(a)) {
            if (mode == 1 && it.series) continue;
            if (mode == 2 && !it.series) continue;
            // A new row starts at col 0, 4, 8 and so on; row is therefore set before its first
            // use.
            if (col % COLS == 0) {
                row = new LinearLayout(a);
                row.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.bottomMargin = dp(a, 10f);
                grid.addView(row, lp);
            }
            View cell = item(a, dg, it);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMarginEnd(dp(a, 10f));
            row.addView(cell, lp);
            col++; shown++;
        }
        /* riga sempre completa, anche l'ultima di una categoria corta */
        if (row != null) while (row.getChildCount() < COLS)
            row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));

        // Shown when the filter leaves nothing, for example series mode with only films.
        if (shown == 0) {
            TextView none = new TextView(a);
            none.setText(Lang.t("Niente in sospeso in questa categoria"));
            none.setTextColor(0x99ffffff);
            none.setPadding(0, dp(a, 20f), 0, 0);
            grid.addView(none);
        }
    }

    /**
     * Builds one poster cell: a frame with the name, an optional image over it, a progress bar,
     * the title and the remaining time.
     */
    private static View item(Activity a, final Dialog dg, final Item it) {
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(a, 4f), dp(a, 4f), dp(a, 4f), dp(a, 6f));
        col.setFocusable(true);
        col.setClickable(true);
        col.setLongClickable(true);

        StateListDrawable bg = new StateListDrawable();
        GradientDrawable foc = new GradientDrawable();
        foc.setColor(0x332dd4bf);
        foc.setStroke(dp(a, 2f), 0xffffffff);
        foc.setCornerRadius(dp(a, 8f));
        bg.addState(new int[]{ android.R.attr.state_focused }, foc);
        bg.addState(new int[]{ android.R.attr.state_pressed }, foc);
        bg.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
        col.setBackground(bg);

        /* locandina, con il nome sotto finche' l'immagine non c'e' */
        FrameLayout poster = new FrameLayout(a);
        GradientDrawable pr = new GradientDrawable();
        pr.setColor(0xff1e293b);
        pr.setCornerRadius(dp(a, 4f));
        poster.setBackground(pr);

        // Sits under the image in the FrameLayout, so the name stays visible until a poster loads
        // or if it never does.
        TextView iniz = new TextView(a);
        iniz.setText(it.name);
        iniz.setTextColor(0xccffffff);
        iniz.setGravity(Gravity.CENTER);
        poster.addView(iniz, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only http addresses are downloaded, and other values leave just the name.
        if (it.img.startsWith("http")) {
            ImageView img = new ImageView(a);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.addView(img, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Img.load(img, it.img);
        }

        /* la barra di avanzamento in fondo alla locandina */
        LinearLayout bar = new LinearLayout(a);
        bar.setBackgroundColor(0x66000000);
        // The fraction is kept between 3% and 100% so some bar is always visible; pos 1620 of 2700
        // gives 0.6 against a 0.4 blank.
        float frac = it.dur > 0L ? Math.max(0.03f, Math.min(1f, it.pos / (float) it.dur)) : 0.03f;
        View dentro = new View(a);
        dentro.setBackgroundColor(TEAL);
        bar.addView(dentro, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, frac));
        bar.addView(new View(a), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f - frac));
        poster.addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 4f), Gravity.BOTTOM));
        col.addView(poster, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(a, 180f)));

        TextView name = new TextView(a);
        name.setText(it.name);
        name.setTextSize(12f);
        name.setTextColor(0xffffffff);
        name.setTypeface(null, Typeface.BOLD);
        name.setSingleLine(true);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, dp(a, 6f), 0, 0);
        col.addView(name);

        TextView stato = new TextView(a);
        // Series read, for example, "S01 E04  ·  " followed by the time left; films show only the
        // time left.
        stato.setText((it.series ? it.sub + "  ·  " : "") + left(it));
        stato.setTextSize(10f);
        stato.setTextColor(0xb3ffffff);
        stato.setSingleLine(true);
        col.addView(stato);

        // One object handles both click and long click for this item.
        Act act = new Act(a, dg, it);
        col.setOnClickListener(act);
        col.setOnLongClickListener(act);
        return col;
    }

    private static String left(Item it) {
        // With unknown values the label says only that it can be resumed.
        if (it.dur <= 0L || it.pos <= 0L) return Lang.t("da riprendere");
        /* minuti rimasti: oltre 100000 la durata e' in millisecondi,
         * altrimenti in secondi */
        long unit = it.dur > 100000L ? 60000L : 60L;
        return Lang.left(Math.max(1, (it.dur - it.pos) / unit));
    }

    /**
     * Starts the detail screen by class name; a missing class or failed start is caught and
     * logged.
     */
    static void open(Activity a, Item it) {
        try {
            if (it.series) {
                /* gli extra che il dettaglio della serie legge, vuoti se non li abbiamo */
                Intent in = new Intent(a,
                        Class.forName("com.dravinex.newvisionbox.view.activity.SeriesDetailActivity"));
                in.putExtra("series_num", it.num);
                in.putExtra("series_name", it.name);
                in.putExtra("series_streamType", "series");
                in.putExtra("series_seriesID", it.seriesId);
                in.putExtra("series_cover", it.img);
                for (String k : new String[]{ "series_plot", "series_cast", "series_director",
                        "series_genre", "series_releaseDate", "series_last_modified",
                        "series_rating", "series_youtube_trailer", "series_backdrop" })
                    in.putExtra(k, "");
                in.putExtra("series_categoryId", it.cat);
                a.startActivity(in);
            } else {
                Intent in = new Intent(a,
                        Class.forName("com.dravinex.newvisionbox.view.activity.ViewDetailsActivity"));
                in.putExtra("Stream Id", it.id);
                in.putExtra("movie", it.name);
                // Passes the player stored in the "selectedPlayer" preferences, or "" when none is
                // set.
                in.putExtra("selectedPlayer", a.getSharedPreferences("selectedPlayer",0).getString("selectedPlayer",""));
                in.putExtra("streamType", "movie");
                in.putExtra("containerExtension", it.ext);
                in.putExtra("categoryID", it.cat);
                in.putExtra("num", it.num);
                a.startActivity(in);
            }
        } catch (Throwable t) {
            Log.e(TAG, "open: " + t);
        }
    }

    /** Un clic sulla card apre l'elenco. */
    private static final class OpenList implements View.OnClickListener {
        /**
         * Weak, so the card's listener does not keep a destroyed activity alive; clicks are
         * ignored once it is gone or finishing.
         */
        private final WeakReference<Activity> ref;
        OpenList(Activity a) { this.ref = new WeakReference<Activity>(a); }
        @Override public void onClick(View v) {
            Activity a = ref.get();
            if (a != null && !a.isFinishing()) showList(a);
        }
    }

    private static final class Refresh implements DialogInterface.OnDismissListener {
        /**
         * Rebuilds the dashboard card when the dialog closes, including after a click that opens a
         * title.
         */
        private final Activity a;
        Refresh(Activity a) { this.a = a; }
        @Override public void onDismiss(DialogInterface d) {
            // Errors are swallowed, so a failed refresh only leaves the old card.
            try { home(a); } catch (Throwable ig) {}
        }
    }

    /**
     * One per category button; it selects that button and refills the grid with its mode.
     */
    private static final class Cat implements View.OnClickListener {
        private final Activity a; private final Dialog dg;
        private final LinearLayout cats, grid; private final int mode;
        Cat(Activity a, Dialog dg, LinearLayout cats, LinearLayout grid, int mode) {
            this.a = a; this.dg = dg; this.cats = cats; this.grid = grid; this.mode = mode;
        }
        @Override public void onClick(View v) {
            selectCat(cats, v);
            fillGrid(a, dg, grid, mode);
        }
    }

    /**
     * Scarica le locandine: cache in RAM e due thread. Finito il download,
     * la stessa istanza torna sul thread principale per mostrare l'immagine.
     */
    static final class Img implements Runnable {
        /**
         * Size is counted per entry by LruCache's default sizeOf, so at most 30 bitmaps stay in
         * memory.
         */
        private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(30);
        /**
         * At most two downloads run at once; the rest wait in the queue.
         */
        private static final ExecutorService pool = Executors.newFixedThreadPool(2);
        private final WeakReference<ImageView> ref;
        private final String url;
        /**
         * Null during the download run; once set, the same instance is posted to the main thread
         * and takes the display branch of run().
         */
        private Bitmap bm;
        private Img(ImageView v, String url) { this.ref = new WeakReference<ImageView>(v); this.url = url; }

        static void load(ImageView v, String url) {
            // The view's tag records the latest address, so a late download for an older address
            // is not shown.
            v.setTag(url); // se nel frattempo la riuso per un'altra locandina
            Bitmap hit = cache.get(url);
            // A cache hit is shown at once without any thread.
            if (hit != null) { v.setImageBitmap(hit); return; }
            pool.execute(new Img(v, url));
        }

        @Override public void run() {
            // Second run, on the main thread: the bitmap is set only if the view still exists and
            // still wants this address.
            if (bm != null) {
                ImageView v = ref.get();
                if (v != null && url.equals(v.getTag())) v.setImageBitmap(bm);
                return;
            }
            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setConnectTimeout(8000);
                con.setReadTimeout(8000);
                InputStream in = con.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0 && out.size() < 4 * 1024 * 1024) out.write(buf, 0, n);
                in.close();
                byte[] data = out.toByteArray();
                /* decodifica ridotta, larga almeno 240 px, per non consumare
                 * troppa memoria */
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only the size, without allocating pixels.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, o);
                int scale = 1;
                while (o.outWidth / (scale * 2) >= 240) scale *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                bm = BitmapFactory.decodeByteArray(data, 0, data.length, o2);
                // Undecodable data is neither cached nor shown.
                if (bm == null) return;
                cache.put(url, bm);
                // Posts this same object back, and run() then takes the display branch.
                mainHandler.post(this);
            } catch (Throwable t) {
            } finally {
                // Any download error leaves the name placeholder, and the connection is always
                // released.
                if (con != null) con.disconnect();
            }
        }
    }

    /** Un clic apre il titolo; un clic LUNGO lo toglie dall'elenco. */
    private static final class Act implements View.OnClickListener, View.OnLongClickListener {
        private final Activity a; private final Dialog dg; private final Item it;
        Act(Activity a, Dialog dg, Item it) { this.a = a; this.dg = dg; this.it = it; }
        /**
         * The dialog is closed before opening, so Refresh updates the card under the new screen.
         */
        @Override public void onClick(View v) { try { dg.dismiss(); } catch (Throwable t) {} open(a, it); }
        @Override public boolean onLongClick(View v) {
            // Deletes from the files first, then hides the cell; INVISIBLE keeps its slot, so the
            // rest of the grid does not shift.
            remove(a, it);
            v.setVisibility(View.INVISIBLE);
            v.setFocusable(false);
            Toast.makeText(a, Lang.t("Tolto da Continua a guardare"),
                    Toast.LENGTH_SHORT).show();
            /* l'elenco si chiude da solo quando e' vuoto */
            if (load(a).isEmpty()) try { dg.dismiss(); } catch (Throwable t) {}
            // Returns true so the long press is not also handled as a click.
            return true;
        }
    }
}
