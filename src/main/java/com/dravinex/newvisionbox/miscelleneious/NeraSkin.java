package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;
import java.util.WeakHashMap;

/**
 * "Skin" dell'app: un filtro di colore applicato a testi, sfondi, icone e tinte di tutte
 * le schermate. Ci sono temi semplici, combinazioni a due colori, un tema RGB animato e
 * i temi delle squadre (con stemma e sfondo generato sulla pagina principale).
 * L'utente può anche scegliere immagini proprie di stemma e sfondo, salvate per skin.
 * La voce "Skin" viene aggiunta in cima alle Impostazioni.
 */
public final class NeraSkin {

    /**
     * Tag used for every log line of this class, so filtering on it shows install, menu, badge,
     * image and download messages together.
     */
    private static final String TAG = "NeraSkin";
    /**
     * Preference file that holds the chosen skin and the team background style. MODE_PRIVATE in
     * sp() keeps it inside the app.
     */
    private static final String PREFS = "nv_skin_prefs";
    /**
     * Stored value is a skin index from 0 to TOTAL-1. loadSkin() and updateLabel() fall back to 0
     * when it is out of range.
     */
    private static final String KEY = "nv_skin";
    private static final String KEY_STYLE = "nv_bg_style";   // stile dello sfondo squadre
    private static final String MENU_TAG = "nv_skin_menu";
    /**
     * Matched with endsWith on the class name, so any activity whose name ends this way counts as
     * the home page.
     */
    private static final String HOME = ".NewDashboardActivity";
    /**
     * The badge ImageView is found again by this tag on later calls, so it is reused rather than
     * added twice.
     */
    private static final String BADGE_TAG = "nv_team_badge";

    /** distintivo in basso a sinistra */
    private static final boolean BADGE_BOTTOM = true;

    /** rientro del distintivo dal bordo sinistro e dal fondo (in dp) */
    private static final int BADGE_X = 18;
    /**
     * Margins are multiplied by display density at use. At density 2, BADGE_X 18 and BADGE_Y 10
     * become 36 px and 20 px.
     */
    private static final int BADGE_Y = 10;

    /** larghezza del distintivo (dp); l'altezza è 1,2 volte la larghezza */
    private static final int BADGE_W = 50;

    /**
     * Index in NAMES of the animated entry. loadSkin() and ANIM_TICK compare the current skin with
     * it.
     */
    private static final int ANIM = 16;          // colore a rotazione
    /**
     * Skins 7 to 15 read DUO_BG/DUO_AC at index s - 7. Skins 1 to 6 are no longer loaded from
     * preferences, and loadSkin() maps them to 0.
     */
    private static final int FIRST_DUO = 7;      // prima combinazione a due colori
    /**
     * Equals NAMES.length (17). Team i is skin FIRST_TEAM + i.
     */
    private static final int FIRST_TEAM = 17;    // prima skin squadra

    // colori originali dell'app (sfondo e accento), di partenza per le combinazioni
    private static final int SRC_BG_R = 15;
    /**
     * Together with SRC_BG_R and SRC_BG_B, this is the dark source colour that duoMatrix() maps
     * onto each scheme's dark colour.
     */
    private static final int SRC_BG_G = 19;
    private static final int SRC_BG_B = 40;
    /**
     * Accent source colour. duoMatrix() sends exactly this RGB triple to the scheme's accent
     * colour.
     */
    private static final int SRC_AC_R = 81;
    private static final int SRC_AC_G = 139;
    private static final int SRC_AC_B = 255;

    /**
     * Order is significant: the position is the skin index, THEMES refers to these positions, and
     * TOTAL adds TEAMS.length to the length.
     */
    static final String[] NAMES = {
            Lang.t("Blu (originale)"), "Turchese", Lang.t("Viola"), Lang.t("Rosso"),
            Lang.t("Oro"), Lang.t("Verde"), Lang.t("Nero / Grigio"),
            "⚡ Cyberpunk", "⚡ Matrix", "⚡ Tron", "⚡ Synthwave",
            "⚡ Lava", "⚡ Nebula", "⚡ Artico", Lang.t("⚡ Nero & Oro"), "⚡ Toxic",
            Lang.t("🌈 RGB Gaming (animata)")
    };

    // Filtri semplici: variazione di TONALITÀ (°) e SATURAZIONE (0 = grigio)
    private static final float[] HUE = {0, -50, 60, 140, -175, -90, 0};
    /**
     * Saturation 1 together with hue 0 leaves buildMatrix() with an identity matrix. Saturation 0
     * gives pure grey.
     */
    private static final float[] SAT = {1.0f, 1.8f, 2.0f, 2.2f, 2.2f, 2.0f, 0.0f};

    /** combinazioni a due colori: {sfondo scuro R,G,B} + {acceso R,G,B} */
    private static final int[][] DUO_BG = {
            {45, 8, 70}, {3, 32, 12}, {12, 12, 18}, {60, 12, 75},
            {55, 10, 4}, {22, 12, 70}, {14, 50, 80},
            {16, 14, 11}, {28, 0, 45}
    };
    /**
     * One entry per duo skin, in step with DUO_BG. Both need exactly ANIM - FIRST_DUO (9) rows, so
     * skins 7 to 15 all have a pair.
     */
    private static final int[][] DUO_AC = {
            {255, 40, 170}, {0, 255, 70}, {255, 120, 0}, {255, 150, 40},
            {255, 70, 0}, {180, 130, 255}, {170, 240, 255},
            {255, 195, 60}, {190, 255, 0}
    };

    // leghe e, per ognuna, gli indici in TEAMS delle sue squadre
    static final String[] LEAGUES = {Lang.t("Italia"), Lang.t("Germania"), Lang.t("Inghilterra"), Lang.t("Spagna")};
    /**
     * One row per entry of LEAGUES. The values are TEAMS indices, and the row order is the order
     * shown in the league sub-menu.
     */
    private static final int[][] LEAGUE_TEAMS = {
            range(0, 20),
            new int[]{20, 21, 22, 24, 25, 26, 27, 57, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67},
            concat(range(28, 38), range(47, 57)),
            range(38, 47)
    };

    /** interi da from (incluso) a to (escluso) */
    private static int[] range(int from, int to) {
        // A 'to' smaller than 'from' gives a negative size and throws. Equal bounds give an empty
        // array.
        int[] r = new int[to - from];
        for (int i = 0; i < r.length; i++) r[i] = from + i;
        return r;
    }

    /** a seguito da b */
    private static int[] concat(int[] a, int[] b) {
        // Keeps a's elements first, then b's. The English row relies on this to list 28-37 before
        // 47-56.
        int[] r = new int[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** posizione della squadra nella lega data (-1 se non ne fa parte) */
    private static int posInLeague(int league, int team) {
        // Linear scan over at most about 20 entries. It returns the first match, so a duplicated
        // team id would always report its first position.
        for (int i = 0; i < LEAGUE_TEAMS[league].length; i++) if (LEAGUE_TEAMS[league][i] == team) return i;
        return -1;
    }

    /** i 68 nomi delle squadre; la skin della squadra i è FIRST_TEAM + i */
    static final String[] TEAMS = {
            // Italia — indici 0‑19
            "Juventus", "Inter", "Milan", "Napoli", "Roma", "Lazio", "Fiorentina", "Atalanta",
            "Torino", "Bologna", "Cagliari", "Como", "Cremonese", "Genoa", "Lecce", "Parma",
            "Pisa", "Sassuolo", "Udinese", "Verona",
            // Germania — indici 20‑27; Inghilterra da 28
            "Bayern Monaco", "Borussia Dortmund", "Bayer Leverkusen", "Schalke 04", "Werder Brema",
            "Eintracht Francoforte", "RB Lipsia", "Wolfsburg", "Manchester United",
            // Inghilterra — indici 29‑37
            "Liverpool", "Chelsea", "Arsenal", "Manchester City", "Tottenham", "Newcastle",
            "Aston Villa", "Everton", "West Ham",
            // Spagna — indici 38‑46
            "Real Madrid", "Barcellona", "Atletico Madrid", "Siviglia", "Valencia",
            "Athletic Bilbao", "Real Betis", "Villarreal", "Real Sociedad",
            // Inghilterra — indici 47‑56
            "Bournemouth", "Brentford", "Brighton", "Burnley", "Crystal Palace", "Fulham",
            "Leeds United", "Nottingham Forest", "Sunderland", "Wolverhampton",
            // Germania — indici 57‑67
            "Amburgo", "Augsburg", "Bochum", "Borussia Monchengladbach", "Colonia", "Heidenheim",
            "Hoffenheim", "Mainz", "St Pauli", "Stoccarda", "Union Berlino"
    };

    /** ogni squadra: colore dello sfondo scuro {R,G,B} e colore vivo {R,G,B} */
    private static final int[][] TEAM_BG = {
            {14, 14, 14}, {4, 10, 36}, {30, 4, 4}, {0, 30, 70},         // Juve, Inter, Milan, Napoli
            {62, 10, 16}, {10, 34, 62}, {40, 12, 70}, {6, 8, 30},       // Roma, Lazio, Fiorentina, Atalanta
            {58, 10, 16}, {10, 18, 60}, {40, 6, 14}, {4, 14, 50},       // Torino, Bologna, Cagliari, Como
            {30, 30, 30}, {40, 6, 20}, {50, 14, 4}, {6, 14, 50},        // Cremonese, Genoa, Lecce, Parma
            {4, 10, 36}, {0, 34, 16}, {14, 14, 14}, {4, 14, 50},        // Pisa, Sassuolo, Udinese, Verona
            {55, 4, 12}, {14, 14, 14}, {24, 4, 4}, {0, 20, 62},         // Bayern, Dortmund, Leverkusen, Schalke 04
            {0, 42, 22}, {14, 14, 14}, {10, 18, 50}, {10, 40, 14},      // Werder Brema, Eintracht Francoforte, RB Lipsia, Wolfsburg
            {28, 4, 4}, {42, 0, 12}, {0, 16, 56}, {52, 8, 8},           // Man United, Liverpool, Chelsea, Arsenal
            {10, 30, 56}, {10, 15, 40}, {10, 10, 10}, {52, 10, 30},     // Man City, Tottenham, Newcastle, Aston Villa
            {0, 20, 62}, {52, 10, 26}, {18, 18, 32}, {10, 20, 70},      // Everton, West Ham, Real Madrid, Barcellona
            {20, 26, 62}, {32, 4, 4}, {14, 14, 14}, {32, 4, 4},         // Atlético, Siviglia, Valencia, Athletic Bilbao
            {0, 40, 20}, {34, 32, 4}, {0, 26, 70}, {40, 6, 10},         // Betis, Villarreal, Real Sociedad, Bournemouth
            {40, 6, 10}, {0, 20, 60}, {40, 8, 24}, {10, 16, 50},        // Brentford, Brighton, Burnley, Crystal Palace
            {14, 14, 14}, {6, 14, 50}, {40, 4, 8}, {40, 6, 10},         // Fulham, Leeds, Nottm Forest, Sunderland
            {30, 24, 4}, {4, 14, 50}, {40, 6, 10}, {0, 20, 60},         // Wolves, Amburgo, Augsburg, Bochum
            {14, 14, 14}, {40, 4, 8}, {6, 14, 50}, {0, 20, 62}, {42, 4, 8}, // Gladbach, Colonia, Heidenheim, Hoffenheim, Mainz
            {30, 18, 10}, {40, 6, 10}, {40, 4, 8}                       // St Pauli, Stoccarda, Union Berlino
    };
    /**
     * Parallel to TEAM_BG and TEAMS: the row at index s - FIRST_TEAM is the accent of skin s. A
     * missing row would break buildMatrix() and Badge for that team.
     */
    private static final int[][] TEAM_AC = {
            {235, 235, 235}, {0, 104, 232}, {230, 20, 30}, {18, 160, 230},
            {250, 180, 30}, {135, 206, 250}, {160, 90, 230}, {40, 110, 220},
            {170, 30, 40}, {200, 30, 45}, {200, 30, 50}, {40, 110, 220},
            {200, 20, 40}, {200, 30, 40}, {250, 210, 20}, {250, 210, 0},
            {30, 110, 220}, {0, 170, 80}, {235, 235, 235}, {250, 210, 0},
            {220, 0, 40}, {253, 225, 0}, {230, 30, 30}, {30, 100, 210},
            {30, 170, 90}, {225, 0, 15}, {220, 20, 60}, {100, 190, 50},
            {218, 41, 28}, {200, 16, 46}, {40, 100, 225}, {255, 40, 40},
            {108, 171, 221}, {240, 240, 250}, {190, 190, 190}, {149, 191, 229},
            {40, 90, 200}, {120, 180, 230}, {254, 190, 16}, {165, 0, 68},
            {203, 53, 36}, {215, 25, 32}, {238, 115, 0}, {238, 37, 35},
            {0, 150, 70}, {255, 230, 0}, {30, 100, 200}, {218, 41, 28},
            {227, 6, 19}, {0, 87, 184}, {150, 30, 80}, {40, 90, 200},
            {235, 235, 235}, {255, 205, 0}, {221, 0, 0}, {235, 23, 46}, {253, 185, 19},
            {0, 104, 180}, {186, 20, 40}, {0, 86, 164}, {0, 150, 70}, {237, 28, 36},
            {227, 6, 19}, {23, 92, 170}, {200, 16, 46}, {170, 120, 80}, {227, 34, 25},
            {213, 0, 28}
    };

    /**
     * 17 + 68 = 85 skins. Anything from 17 to 84 is a team.
     */
    static final int TOTAL = NAMES.length + TEAMS.length;  // indici 0‑16 base, ≥17 squadre

    /** temi mostrati nel menu (indici in NAMES) */
    private static final int[] THEMES = {0, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /** sigle delle squadre, in ordine coi nomi (per lo stemma generato) */
    static final String[] TEAM_ABBR = {"JUV","INT","MIL","NAP","ROM","LAZ","FIO","ATA","TOR","BOL",
            "CAG","COM","CRE","GEN","LEC","PAR","PIS","SAS","UDI","VER","BAY","BVB","B04","S04",
            "SVW","SGE","RBL","WOB","MUN","LIV","CHE","ARS","MCI","TOT","NEW","AVL","EVE","WHU",
            "RMA","BAR","ATM","SEV","VAL","ATH","BET","VIL","RSO","BOU","BRE","BHA","BUR","CRY",
            "FUL","LEE","NFO","SUN","WOL",
            "HSV","FCA","BOC","BMG","KOE","FCH","TSG","M05","STP","VFB","FCU"
    };

    // immagini personalizzate scelte dall'utente: 0 = stemma (PNG), 1 = sfondo (JPG).
    // La bitmap resta in memoria per NON decomprimere il file a ogni ridisegno:
    // si ricarica solo se il file cambia.
    private static final String[] IMG_PREFIX = {"nv_badge_", "nv_bg_"};
    /**
     * Indexed like IMG_PREFIX. The badge keeps PNG so transparency survives, and the background
     * uses JPEG.
     */
    private static final String[] IMG_EXT = {".png", ".jpg"};

    /** lato massimo in pixel di ciascuna immagine, ridotta prima di salvarla */
    private static final int[] IMG_MAX = {256, 1280};
    /**
     * Cached decoded images per slot. Setting one to null is the signal used elsewhere to force a
     * reload.
     */
    private static final Bitmap[] imgBmp = new Bitmap[2];
    /**
     * -1 means nothing loaded. It is compared with File.lastModified() to detect a replaced file.
     */
    private static final long[] imgStamp = {-1, -1};
    /**
     * Path of the cached file. It differs per skin, so a skin switch invalidates the cache even
     * when timestamps match.
     */
    private static final String[] imgPath = new String[2];
    /** vecchi nomi fissi dei file: li cancello una volta sola */
    private static boolean oldImgsRemoved = false;

    /** estensioni riconosciute per la cartella Download */
    private static final String[] IMG_EXTS =
            {".jpg", ".jpeg", ".png", ".webp", ".bmp", ".gif"};
    // dimensione massima di un'immagine scaricata da un link
    private static final long IMG_MAX_BYTES = 20L * 1024 * 1024;
    /** colori delle maglie per lo sfondo squadre generato */
    private static final int[] TEAM_K1 = {        // primo colore (ARGB)
            -1513240, -16756536, -3009506, -15556378, -7597021, -7876870, -10213216, -16756536,
            -8907746, -4975576, -5891794, -16758853, -6645094, -4910565, -535529, -667648,
            -15658735, -16734640, -1513240, -16764019, -2359256, -139008, -1696226, -14787896,
            -14772656, -15658735, -1513240, -10174926, -2479844, -3665874, -16562540, -1113849,
            -9655331, -1513240, -15658735, -8781764, -14203768, -8772038, -1513240, -5963708,
            -3459804, -1513240, -1513240, -1170141, -16738746, -6656, -16756566, -2479844,
            -1898989, -16754760, -9691835, -14989937, -1513240, -1513240, -2293760, -1370325,
            -149229, -1513240, -4582360, -16755036, -1513240, -1513240, -1898989, -15246166,
            -3665874, -9745874, -1513240, -2818020
    };
    /**
     * Second jersey colour, read at the same index as TEAM_K1 by applyBackground().
     */
    private static final int[] TEAM_K2 = {        // secondo colore (ARGB)
            -15658735, -15658735, -15658735, -16766886, -677346, -1513240, -1513240, -15658735,
            -1513240, -15456136, -16768933, -1513240, -3665874, -16768933, -3009506, -16764019,
            -16754760, -15658735, -15658735, -667648, -1513240, -15658735, -15658735, -1513240,
            -1513240, -2031601, -2354116, -1513240, -15658735, -14155764, -1513240, -1513240,
            -1513240, -15523241, -1513240, -6963227, -1513240, -14962201, -82416, -16757352,
            -1513240, -2680544, -15658735, -1513240, -1513240, -16766886, -1513240, -15658735,
            -1513240, -1513240, -6695190, -3927506, -15658735, -14859638, -1513240, -1513240,
            -14475488, -16106356, -1513240, -1513240, -15658735, -1237980, -16761991, -1513240,
            -1513240, -1513240, -1891815, -1513240
    };
    /**
     * Position in this array is the value stored under KEY_STYLE. BgDrawable treats 1 as the
     * splash style and anything else as the jersey style.
     */
    static final String[] BG_STYLES = {Lang.t("Maglia"), Lang.t("Esplosione")};

    /** sfondi originali sostituiti da BgDrawable (memoria debole) */
    private static final WeakHashMap<View, Drawable> origBg = new WeakHashMap<>();
    /**
     * -1 means no team photo has been looked up yet. After a lookup it holds the team index even
     * if loading failed.
     */
    private static int teamPhotoIdx = -1;
    private static Bitmap teamPhotoBmp;
    /** fotografie grandi nascoste sotto lo sfondo scelto (memoria debole) */
    private static final WeakHashMap<View, Drawable> hiddenPhotos = new WeakHashMap<>();

    /**
     * Volatile, but only the main thread reaches install() through activity code. It guarantees
     * the lifecycle callbacks are registered once per process.
     */
    private static volatile boolean installed = false;
    /**
     * -1 never matches a loaded value, so the first loadSkin() always builds the filter.
     */
    private static int skin = -1;                 // -1 = non ancora letta
    private static float animHue = 0;
    /**
     * Null for skin 0. setColorFilter(null) then clears earlier tints, and transform() returns
     * colours unchanged.
     */
    private static ColorMatrixColorFilter filter = null;

    // elementi già ridipinti: si rifanno solo quando cambia la skin
    private static final WeakHashMap<Drawable, Integer> doneDrawables = new WeakHashMap<>();
    /**
     * Value layout is {base colour, colour we last set, skin}. See tintText().
     */
    private static final WeakHashMap<TextView, int[]> textColors = new WeakHashMap<>();
    /**
     * One LayoutWatcher per decor view. The weak key lets the entry go away with the window.
     */
    private static final WeakHashMap<View, Boolean> listening = new WeakHashMap<>();
    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static boolean animRunning = false;
    /**
     * Only 0 or 1, not a count. The last resume or pause callback wins, and the animation stops
     * recolouring while it is 0.
     */
    private static int resumed = 0;               // attività in primo piano (per l'animazione)

    private NeraSkin() {}

    // ----- impostazioni -----

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void loadSkin(Context c) {
        // Reads the stored choice, not the in-memory one, so a choice saved from another activity
        // is picked up on the next resume.
        int s = sp(c).getInt(KEY, 0);
        // fuori intervallo o colore semplice 1‑6 (non più nel menu): torna al blu
        if (s < 0 || s >= TOTAL || (s >= 1 && s < FIRST_DUO)) s = 0;
        // Early return keeps 'filter' as is. The animated skin replaces 'filter' from ANIM_TICK
        // without going through here.
        if (s == skin) return;   // invariato
        skin = s;
        if (skin == 0) {
            filter = null;
            return;
        }
        // One shared filter instance is set on every tinted drawable. Replacing it requires
        // re-tinting, which happens when 'skin' changes.
        filter = new ColorMatrixColorFilter(buildMatrix(skin));
        // startAnim() is a no-op if the tick is already scheduled, so repeated loads do not start
        // parallel loops.
        if (skin == ANIM) startAnim();
    }

    /** costruisce la matrice di colore della skin, usata sia dal filtro sia dai colori singoli */
    static ColorMatrix buildMatrix(int s) {
        ColorMatrix m = new ColorMatrix();
        // Animated skin: saturation doubled, then rotated by animHue. ANIM_TICK advances animHue
        // by 2 degrees every 120 ms, a full turn in about 21.6 s.
        if (s == ANIM) {
            m.setSaturation(2.0f);
            m.postConcat(hueMatrix(animHue));
        } else if (s >= FIRST_TEAM) {
            m.set(duoMatrix(TEAM_BG[s - FIRST_TEAM], TEAM_AC[s - FIRST_TEAM]));
        } else if (s >= FIRST_DUO) {
            m.set(duoMatrix(DUO_BG[s - FIRST_DUO], DUO_AC[s - FIRST_DUO]));
        } else {
            // Skipping the identity steps keeps skin 0 an exact identity matrix.
            if (SAT[s] != 1f) m.setSaturation(SAT[s]);
            if (HUE[s] != 0) m.postConcat(hueMatrix(HUE[s]));
        }
        return m;
    }

    /**
     * matrice che porta bianco, sfondo originale e accento originale rispettivamente su
     * bianco, sfondo scuro dato e accento dato: dest * inversa(sorgente)
     */
    private static float[] duoMatrix(int[] bg, int[] ac) {
        // The columns are three reference colours: white, the original background and the original
        // accent. Their determinant is about -192270, so the inverse below never divides by zero.
        double[][] src = {
                {255, SRC_BG_R, SRC_AC_R},
                {255, SRC_BG_G, SRC_AC_G},
                {255, SRC_BG_B, SRC_AC_B}
        };
        // Target columns. White maps to white, so white text and icons stay white under every duo
        // and team skin.
        double[][] dst = {
                {255, bg[0], ac[0]},
                {255, bg[1], ac[1]},
                {255, bg[2], ac[2]}
        };
        double m00 = src[0][0], m01 = src[0][1], m02 = src[0][2];
        double m10 = src[1][0], m11 = src[1][1], m12 = src[1][2];
        double m20 = src[2][0], m21 = src[2][1], m22 = src[2][2];
        // Cofactors of the first row, used both for the determinant and for the first column of
        // the inverse.
        double c00 = m11 * m22 - m12 * m21;
        double c01 = -(m10 * m22 - m12 * m20);
        double c02 = m10 * m21 - m11 * m20;
        double det = m00 * c00 + m01 * c01 + m02 * c02;
        double[][] inv = {
                {c00 / det, -(m01 * m22 - m02 * m21) / det, (m01 * m12 - m02 * m11) / det},
                {c01 / det, (m22 * m00 - m02 * m20) / det, -(m12 * m00 - m02 * m10) / det},
                {c02 / det, -(m21 * m00 - m20 * m01) / det, (m00 * m11 - m01 * m10) / det}
        };
        // ColorMatrix layout is 4 rows of 5 floats (R,G,B,A,offset), so 3x3 entry (r,col) goes at
        // r*5+col. Offsets 4, 9 and 14 stay 0, so black maps to black.
        float[] out = new float[20];
        for (int r = 0; r < 3; r++) {
            for (int col = 0; col < 3; col++) {
                double sum = 0;
                // Plain dest * inverse(src). The result sends (81,139,255) exactly to 'ac' and
                // (15,19,40) exactly to 'bg'. Other colours follow linearly and can exceed 0..255,
                // which clamp() and the filter cut off.
                for (int k = 0; k < 3; k++) sum += dst[r][k] * inv[k][col];
                out[r * 5 + col] = (float) sum;
            }
        }
        out[18] = 1f;   // alfa invariato
        return out;
    }

    private static void startAnim() {
        // animRunning stays true until the tick notices skin != ANIM, so a second call while
        // running does nothing.
        if (animRunning) return;
        animRunning = true;
        ui.postDelayed(ANIM_TICK, 120);
    }

    private static final Runnable ANIM_TICK = new Runnable() {
        @Override public void run() {
            // The only stop condition. Switching skin away from ANIM ends the loop on the next
            // tick without rescheduling.
            if (skin != ANIM) {       // l'utente ha cambiato colore
                animRunning = false;
                return;
            }
            try {
                // ruoto il colore solo quando l'app e' davvero in primo piano
                if (resumed > 0) {
                    // Wraps at 360, so the hue stays within 0 to 358 in steps of 2.
                    animHue = (animHue + 2f) % 360f;
                    // A new filter object is needed because the old one is immutable. It is pushed
                    // to every drawable recorded in doneDrawables.
                    filter = new ColorMatrixColorFilter(buildMatrix(ANIM));
                    // filtro nuovo sugli stessi Drawable
                    for (Drawable d : doneDrawables.keySet().toArray(new Drawable[0]))
                        if (d != null) {
                            d.setColorFilter(filter);
                            d.invalidateSelf();
                        }
                    // Forces currentMatrix() to rebuild: skin is unchanged, but animHue moved.
                    cachedSkin = -2;   // la matrice dei colori singoli va ricalcolata
                    // Copy of the key set, because tintLists(v, true) writes back into this same
                    // map during the loop.
                    for (View v : tintLists.keySet().toArray(new View[0]))
                        if (v != null) tintLists(v, true);   // ridipingo dai colori base
                }
            } catch (Throwable t) {
                // A failing tick is only logged. The reschedule below still runs, so the animation
                // continues.
                Log.e(TAG, "anim: " + t);
            }
            // Rescheduled even while in background. Only the recolouring is skipped when resumed
            // is 0.
            ui.postDelayed(this, 120);   // circa 8 cambi al secondo
        }
    };

    /** liste di tinta già ricolorate: {sfondo base, primo piano base, sfondo nuovo, primo piano nuovo, skin} */
    private static final WeakHashMap<View, Object[]> tintLists = new WeakHashMap<>();

    // ----- installazione -----

    public static void install(final Activity act) {
        try {
            // Loads the skin before walking views, so the first walk already uses the stored
            // choice.
            loadSkin(act);
            if (!installed) {
                installed = true;
                // Marks the app as in foreground until the first pause or resume callback arrives
                // from the registered listener.
                resumed = 1;
                // Registered on the Application, so every later activity is handled without
                // calling install() again.
                act.getApplication().registerActivityLifecycleCallbacks(new Callbacks());
                ExitVpn.seed(act);
                act.getWindow().getDecorView().post(new NeraHub.FirstHome(act));
                Log.i(TAG, "installato, skin=" + skin);
            }
            // Runs on every install() call, not only the first, so each calling activity gets
            // painted.
            applyTo(act);
            // mostro/aggiorno lo stemma se ho aperto l'app sulla pagina principale
            if (act.getClass().getName().endsWith(HOME)) updateBadge(act);
        } catch (Throwable t) {
            Log.e(TAG, "install: " + t);
        }
    }

    /** salta player, overlay e attività esterne */
    private static boolean skip(Activity act) {
        // Only this app's own package is styled. Player and recording screens are excluded by name
        // fragments so their video and overlays keep their colours.
        String an = act.getClass().getName();
        return !an.startsWith("com.dravinex.newvisionbox.")
                || an.contains("IJKPlayer") || an.contains("EXOPlayer") || an.contains("ExoPlayer")
                || an.contains("ExoDownloaded") || an.contains("HoneyPlayer")
                || an.endsWith(".demo.PlayerActivity") || an.contains("RecordingActivity")
                || an.contains("YouTubePlayer") || an.contains("ExpandedControls");
    }

    static void applyTo(Activity act) {
        // Null or excluded activities are left untouched, including background and layout
        // listener.
        if (act == null || skip(act)) return;
        View root = act.getWindow().getDecorView();
        // Walks the whole decor view, so system bars and dialogs' decor inside the window are
        // covered too.
        walk(root);
        applyBackground(act);
        // a ogni nuovo layout della finestra ripasso la gerarchia
        if (!listening.containsKey(root)) {
            listening.put(root, Boolean.TRUE);
            root.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutWatcher(root));
        }
    }

    /** ripassa la gerarchia dopo un layout, al massimo una volta per giro del main thread */
    private static final class LayoutWatcher
            implements ViewTreeObserver.OnGlobalLayoutListener, Runnable {
        private final View root;
        private boolean posted = false;
        LayoutWatcher(View root) { this.root = root; }
        /**
         * Global layout can fire many times per frame. The 'posted' flag turns a burst into a
         * single walk.
         */
        @Override public void onGlobalLayout() {
            if (posted) return;
            posted = true;
            root.post(this);
        }
        @Override public void run() {
            // Cleared before walking, so a layout triggered by the walk itself can schedule one
            // more pass.
            posted = false;
            try {
                walk(root);
            } catch (Throwable ignore) {
            }
        }
    }

    /** callbacks delle attività */
    private static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override public void onActivityCreated(Activity a, Bundle b) {}

        /**
         * onActivityCreated, SaveInstanceState and the empty callbacks are required by the
         * interface. Only start, resume, pause, stop and destroy do work here.
         */
        @Override public void onActivityStarted(Activity a) {
            ExitVpn.onStarted(a);
        }

        @Override public void onActivityResumed(Activity a) {
            NeraCmd.onResume(a);
            NeraHub.onResumed(a);

            // Set before styling. Excluded screens such as players set 0, which pauses the RGB
            // animation while they are on top.
            resumed = skip(a) ? 0 : 1;
            try {
                // The skin may have changed in another activity, so it is reloaded before
                // re-applying.
                loadSkin(a);
                applyTo(a);
                // sulla pagina impostazioni inietto il menu Skin (una volta sola)
                if (a.getClass().getName().endsWith(".SettingsActivity")) addSkinMenu(a);
                // se l'attività in primo piano è la home, aggiorno lo stemma
                if (a.getClass().getName().endsWith(HOME)) updateBadge(a);
                // Series detail pages get an extra hook from another class, in the same try block
                // so its errors are only logged.
                if (a.getClass().getName().endsWith(".SeriesDetailActivity"))
                    EpisodeJump.installNera(a);
            } catch (Throwable t) {
                Log.e(TAG, "onResumed: " + t);
            }
        }

        @Override public void onActivityPaused(Activity a) {
            // Any pause sets the flag to 0. The next resume of a non-excluded activity sets it
            // back.
            resumed = 0;
            NeraHub.onPaused(a);
        }

        @Override public void onActivityStopped(Activity a) {
            ExitVpn.onStopped(a);
        }

        @Override public void onActivitySaveInstanceState(Activity a, Bundle o) {}

        @Override public void onActivityDestroyed(Activity a) {
            ExitVpn.onDestroyed(a);
        }
    }

    private static void walk(View v) {
        if (v == null) return;
        String cls = v.getClass().getName();
        // Surface, GL and player views are skipped together with their whole subtree.
        if (v instanceof SurfaceView || cls.contains("GLView") || cls.contains("PlayerView")) return;

        // A background with its own tint list is handled by tintLists(). The colour filter is only
        // used when there is none.
        if (v.getBackgroundTintList() == null) tintDrawable(v.getBackground());
        tintLists(v);
        if (v instanceof ImageView) {
            ImageView iv = (ImageView) v;
            if (iv.getImageTintList() == null) {
                Drawable d = iv.getDrawable();
                // Only vector drawables are filtered, so bitmaps and photos in ImageViews keep
                // their real colours.
                if (isVector(d)) tintDrawable(d);
            }
        }
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            tintText(tv);
            for (Drawable d : tv.getCompoundDrawables()) if (isVector(d)) tintDrawable(d);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Recursion depth equals the view hierarchy depth. Each node is visited once per walk.
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i));
        }
    }

    private static boolean isVector(Drawable d) {
        // Matches by class-name substring, so both platform and support vector classes qualify.
        return d != null && d.getClass().getName().contains("VectorDrawable");
    }

    private static void tintDrawable(Drawable d) {
        if (d == null) return;
        // Skin number last applied to this drawable. The same drawable met again in the same skin
        // costs nothing.
        Integer done = doneDrawables.get(d);
        if (done != null && done == skin) return;   // già pronto per questa skin
        doneDrawables.put(d, skin);
        // With skin 0, filter is null, which removes any earlier tint from the drawable.
        d.setColorFilter(filter);
        d.invalidateSelf();
    }

    /** liste di tinta dello sfondo e del pulsante/immagine, da ricolorare con la skin */
    private static void tintLists(View v) { tintLists(v, false); }

    /** forceRepaint: ricolora dai colori base anche se la skin non è cambiata (animazione RGB) */
    private static void tintLists(View v, boolean forceRepaint) {
        // Either list can be null. A view with neither is not recorded.
        ColorStateList bg = v.getBackgroundTintList();
        ColorStateList fg = null;
        boolean compound = v instanceof CompoundButton;
        if (compound) fg = ((CompoundButton) v).getButtonTintList();
        else if (v instanceof ImageView) fg = ((ImageView) v).getImageTintList();
        if (bg == null && fg == null) return;
        Object[] done = tintLists.get(v);
        // Identity check against the lists set on our last visit. If the app has since replaced
        // them, the new lists become the base. Otherwise the saved bases are used so the transform
        // is not applied twice.
        if (done != null && done[2] == bg && done[3] == fg) {
            // forceRepaint bypasses the skin check. The animation needs a new colour while 'skin'
            // stays 16.
            if (!forceRepaint && (Integer) done[4] == skin) return;   // già pronto
            // parto dai colori base salvati
            bg = (ColorStateList) done[0];
            fg = (ColorStateList) done[1];
        }
        ColorStateList bgN = recolor(bg);
        ColorStateList fgN = recolor(fg);
        if (bg != null) v.setBackgroundTintList(bgN);
        if (fg != null) {
            if (compound) ((CompoundButton) v).setButtonTintList(fgN);
            else ((ImageView) v).setImageTintList(fgN);
        }
        // The stored bases are the untransformed lists, so returning to skin 0 restores them
        // exactly.
        tintLists.put(v, new Object[]{bg, fg, bgN, fgN, skin});
    }

    /** lista a tinta unica col colore di base trasformato */
    private static ColorStateList recolor(ColorStateList s) {
        // With no filter, the original list is returned unchanged, with its states intact.
        if (s == null || filter == null) return s;
        // Only the default colour is transformed, and the result is a single-colour list:
        // per-state colours of the original are not carried over.
        return ColorStateList.valueOf(transform(s.getDefaultColor()));
    }

    /** salvo per ogni TextView il colore BASE + l'ultima skin applicata, e ridipingo solo
     *  quando la skin cambia davvero */
    private static void tintText(TextView tv) {
        ColorStateList stateColors = tv.getTextColors();
        // Stateful lists are left alone so pressed and selected colours still work.
        if (stateColors != null && stateColors.isStateful()) return;   // stato (selezionata/premuta): non tocco
        int cur = tv.getCurrentTextColor();
        int[] done = textColors.get(tv);   // forma {colore base, ultimo trasf., skin}
        // Nothing changed since our last write in this skin, so there is nothing to do.
        if (done != null && done[1] == cur && done[2] == skin) return;
        // colore base: quello salvato da questa stessa view, oppure il corrente se non l'ho mai visto
        int base = (done != null && done[1] == cur) ? done[0] : cur;
        int want = transform(base);
        textColors.put(tv, new int[]{base, want, skin});
        // Skips the setter when the colour is already right, avoiding a relayout.
        if (want != cur) tv.setTextColor(want);
    }

    /** applica la matrice di colore a un singolo colore */
    static int transform(int c) {
        // Skin 0: every colour passes through unchanged.
        if (filter == null) return c;
        // Unsigned shift keeps alpha in 0..255. It is copied back unchanged.
        int a = (c >>> 24) & 0xff;
        int r = (c >> 16) & 0xff;
        int g = (c >> 8) & 0xff;
        int b = c & 0xff;
        // Greys are kept because the duo and team matrices map white to white but would tint
        // mid-greys.
        if (r == g && g == b) return c;   // grigi/bianchi/neri: lasciali stare
        float[] m = currentMatrix();
        // Row 0 of the 4x5 matrix with its offset m[4]. Rows 1 and 2 start at 5 and 10.
        float nr = m[0] * r + m[1] * g + m[2] * b + m[4];
        float ng = m[5] * r + m[6] * g + m[7] * b + m[9];
        float nb = m[10] * r + m[11] * g + m[12] * b + m[14];
        return (a << 24) | (clamp(nr) << 16) | (clamp(ng) << 8) | clamp(nb);
    }

    // matrice della skin corrente, ricalcolata solo quando la skin cambia
    private static float[] cachedArr = null;
    /**
     * -2 never equals a real skin, so it marks the cache as stale (also used by ANIM_TICK).
     */
    private static int cachedSkin = -2;

    private static float[] currentMatrix() {
        // Rebuilt only when the skin differs or after ANIM_TICK invalidated it, so per-colour work
        // stays cheap.
        if (cachedSkin != skin || cachedArr == null) {
            cachedArr = buildMatrix(skin).getArray();
            cachedSkin = skin;
        }
        return cachedArr;
    }

    private static int clamp(float v) {
        // Rounds to nearest. Example: 254.6 gives 255, 12.4 gives 12, -3 gives 0, 300 gives 255.
        return v < 0 ? 0 : v > 255 ? 255 : (int) (v + 0.5f);
    }

    private static ColorMatrix hueMatrix(float degrees) {
        // Rotation around the luminance axis with weights 0.213/0.715/0.072. Each row sums to 1 at
        // every angle, so greys stay grey, and 0 degrees gives the identity.
        double rad = Math.toRadians(degrees);
        float cos = (float) Math.cos(rad);
        float sin = (float) Math.sin(rad);
        float[] m = new float[20];
        m[0] = 0.213f + cos * 0.787f + sin * -0.213f;
        m[1] = 0.715f + cos * -0.715f + sin * -0.715f;
        m[2] = 0.072f + cos * -0.072f + sin * 0.928f;
        m[3] = 0;
        m[4] = 0;
        m[5] = 0.213f + cos * -0.213f + sin * 0.143f;
        m[6] = 0.715f + cos * 0.285f + sin * 0.140f;
        m[7] = 0.072f + cos * -0.072f + sin * -0.283f;
        m[8] = 0;
        m[9] = 0;
        m[10] = 0.213f + cos * -0.213f + sin * -0.787f;
        m[11] = 0.715f + cos * -0.715f + sin * 0.715f;
        m[12] = 0.072f + cos * 0.928f + sin * 0.072f;
        m[13] = 0;
        m[14] = 0;
        m[15] = 0;
        m[16] = 0;
        m[17] = 0;
        m[18] = 1;
        m[19] = 0;
        return new ColorMatrix(m);
    }

    // ----- menu Skin nelle Impostazioni -----

    private static void addSkinMenu(final Activity act) {
        // Expects the settings screen to have a ScrollView whose first child is a LinearLayout.
        // Any other layout leaves the menu out and only logs.
        View sv = firstScroll(act.getWindow().getDecorView());
        if (sv == null || !(sv instanceof ViewGroup)) {
            Log.w(TAG, "griglia impostazioni non trovata");
            return;
        }
        ViewGroup outer = (ViewGroup) sv;
        if (outer.getChildCount() == 0 || !(outer.getChildAt(0) instanceof LinearLayout)) {
            Log.w(TAG, "griglia impostazioni non trovata");
            return;
        }
        LinearLayout grid = (LinearLayout) outer.getChildAt(0);
        // gia presente? aggiorno solo il nome
        for (int i = 0; i < grid.getChildCount(); i++) {
            View v = grid.getChildAt(i);
            if (MENU_TAG.equals(v.getTag())) {
                updateLabel((TextView) v, act);
                return;
            }
        }

        // All sizes below are dp converted by density. At density 2, the 44dp height is 88 px.
        float dp = act.getResources().getDisplayMetrics().density;
        TextView tv = new TextView(act);
        tv.setTag(MENU_TAG);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tv.setTextColor(0xffffffff);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        int p = (int) (12 * dp);
        tv.setPadding(p, 0, p, 0);

        GradientDrawable normal = new GradientDrawable();
        normal.setColor(0x661e2a4a);
        normal.setCornerRadius(12 * dp);
        normal.setStroke((int) (1.5f * dp), 0xff518bff);
        GradientDrawable focus = new GradientDrawable();
        focus.setColor(0xaa2a4a8a);
        focus.setCornerRadius(12 * dp);
        focus.setStroke((int) (3 * dp), 0xffffffff);

        StateListDrawable sld = new StateListDrawable();
        // Focused and pressed share the highlighted look. The empty state set must come last
        // because StateListDrawable picks the first match.
        sld.addState(new int[]{android.R.attr.state_focused}, focus);
        sld.addState(new int[]{android.R.attr.state_pressed}, focus);
        sld.addState(new int[]{}, normal);
        tv.setBackground(sld);
        tv.setFocusable(true);
        tv.setClickable(true);

        tv.setOnClickListener(new MenuClick(act));

        updateLabel(tv, act);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * dp));
        lp.setMargins(0, 0, 0, (int) (14 * dp));
        int m = (int) (8 * dp);
        // This second call decides the final margins: 8dp left, top and right, 10dp bottom.
        lp.setMargins(m, m, m, (int) (10 * dp));
        // Inserted at position 0 so the entry sits at the top of the settings list.
        grid.addView(tv, 0, lp);
        // Painted now, because the layout watcher would only reach it on the next layout pass.
        walk(tv);      // la mia View nuova non ha il colore applicato: la dipingo ORA
        Log.i(TAG, "voce Skin aggiunta");
    }

    /** clic sulla voce Skin: compare il menu di scelta */
    private static final class MenuClick implements View.OnClickListener {
        private final Activity act;
        MenuClick(Activity a) { act = a; }

        @Override public void onClick(View vv) {
            try {
                // Reads the stored skin to pre-select the current entry.
                int cur = sp(act).getInt(KEY, 0);
                // azioni sulle immagini, in coda dopo temi e leghe:
                // actions[] le copre esattamente, nello stesso ordine
                ArrayList<String> acts = new ArrayList<>();
                ArrayList<Integer> ids = new ArrayList<>();
                acts.add(Lang.t("🖼 Scegli immagine stemma…"));
                ids.add(ACT_PICK_BADGE);
                // The remove option appears only when a badge file exists for the current skin.
                if (imgFile(act, 0).exists()) {
                    acts.add(Lang.t("✖ Rimuovi immagine stemma"));
                    ids.add(ACT_DEL_BADGE);
                }
                acts.add(Lang.t("🖼 Scegli immagine di sfondo…"));
                ids.add(ACT_PICK_BG);
                if (imgFile(act, 1).exists()) {
                    acts.add(Lang.t("✖ Rimuovi immagine di sfondo"));
                    ids.add(ACT_DEL_BG);
                }
                acts.add(Lang.t("Stile sfondo squadre: ") + BG_STYLES[sp(act).getInt(KEY_STYLE, 0) % BG_STYLES.length]);
                ids.add(ACT_STYLE);
                // Menu order is THEMES (11 rows), LEAGUES (4 rows), then image actions, so action
                // k is row 15 + k.
                String[] items = new String[THEMES.length + LEAGUES.length + acts.size()];
                int checked = -1;
                for (int i = 0; i < THEMES.length; i++) {
                    items[i] = NAMES[THEMES[i]];
                    if (THEMES[i] == cur) checked = i;
                }
                // sottomenu per lega (con la squadra attuale già segnata)
                for (int lg = 0; lg < LEAGUES.length; lg++) {
                    int ix = THEMES.length + lg;
                    items[ix] = Lang.t("⚽ Squadre ") + LEAGUES[lg] + "  ▸";
                    // cur - FIRST_TEAM is negative for non-team skins, so posInLeague returns -1
                    // and the league rows stay unchecked. Example: skin 22 is team 5, which is
                    // position 5 in league 0, so row 11 is checked.
                    if (posInLeague(lg, cur - FIRST_TEAM) >= 0) checked = ix;
                }
                // ultimi: azioni immagini
                int[] actions = new int[ids.size()];
                for (int k = 0; k < acts.size(); k++) {
                    items[THEMES.length + LEAGUES.length + k] = acts.get(k);
                    actions[k] = ids.get(k);
                }
                new AlertDialog.Builder(act)
                        .setTitle(Lang.t("Scegli la skin"))
                        .setSingleChoiceItems(items, checked, new Choose(act, -1, actions))
                        .setNegativeButton(Lang.t("Annulla"), null)
                        .show();
            } catch (Throwable t) {
                Log.e(TAG, "menu: " + t);
            }
        }
    }

    /** risponde alla scelta nel menu principale oppure nella lista squadre di una lega */
    private static final class Choose implements DialogInterface.OnClickListener {
        private final Activity act;
        private final int league;   // -1 = menu principale, altrimenti lega della lista squadre
        private final int[] actions;  // azioni immagini del menu principale
        Choose(Activity a, int league, int[] actions) {
            this.act = a;
            this.league = league;
            this.actions = actions;
        }

        @Override public void onClick(DialogInterface d, int num) {
            try {
                // Dismissed first, so dialogs opened below are not stacked on this one.
                d.dismiss();
                int idx;
                if (league < 0) {
                    // Rows 0-10 are themes, 11-14 leagues, 15 and up image actions.
                    int k = num - THEMES.length - LEAGUES.length;   // azione immagini?
                    if (actions != null && k >= 0 && k < actions.length) {
                        switch (actions[k]) {
                            case ACT_PICK_BADGE:
                                chooseSource(act, 0);
                                break;
                            case ACT_PICK_BG:
                                chooseSource(act, 1);
                                break;
                            case ACT_DEL_BADGE:
                                imgFile(act, 0).delete();
                                // Nulling the cache makes userImage() find the missing file and
                                // clear its slot on the next read.
                                imgBmp[0] = null;       // così si ricarica
                                toast(act, Lang.t("Immagine stemma rimossa"));
                                return;
                            case ACT_DEL_BG:
                                imgFile(act, 1).delete();
                                imgBmp[1] = null;
                                // The background is re-applied at once so the original comes back.
                                // The badge is refreshed on the next home resume.
                                applyTo(act);
                                toast(act, Lang.t("Immagine di sfondo rimossa"));
                                return;
                            case ACT_STYLE:
                                // Cycles through BG_STYLES. With 2 styles it alternates 0, 1, 0.
                                int next = (sp(act).getInt(KEY_STYLE,0)+1) % BG_STYLES.length;
                                sp(act).edit().putInt(KEY_STYLE,next).apply();
                                applyTo(act);
                                toast(act, Lang.t("Stile sfondo squadre: ")+BG_STYLES[next]);
                                return;
                            default:
                                break;
                        }
                        return;
                    }
                }
                if (league < 0) {
                    // Row 11 opens league 0, row 14 league 3.
                    if (num >= THEMES.length) {
                        showLeague(act, num - THEMES.length);   // apro la lista squadre della lega
                        return;
                    }
                    idx = THEMES[num];
                } else {
                    // Team skin = FIRST_TEAM + TEAMS index of the row picked in that league's list.
                    idx = FIRST_TEAM + LEAGUE_TEAMS[league][num];                        // scelta dentro la lega
                }
                // Stored first, so loadSkin() then reads the new value.
                sp(act).edit().putInt(KEY, idx).apply();
                loadSkin(act);
                applyTo(act);
                // Finds the existing tagged entry and only relabels it.
                addSkinMenu(act);     // aggiorno l'etichetta
                Log.i(TAG, "skin -> " + nameOf(idx));
            } catch (Throwable t) {
                Log.e(TAG, "choose: " + t);
            }
        }
    }

    /** sottomenu: la lista delle squadre di UNA lega (con quella attuale segnata) */
    private static void showLeague(final Activity act, int league) {
        int n = LEAGUE_TEAMS[league].length;
        String[] items = new String[n];
        for (int i = 0; i < n; i++) items[i] = TEAMS[LEAGUE_TEAMS[league][i]];
        int cur = sp(act).getInt(KEY, 0);
        // Position of the current team in this league. A team outside it or a non-team skin gives
        // -1, meaning nothing pre-selected.
        int p = posInLeague(league, cur - FIRST_TEAM);
        new AlertDialog.Builder(act)
                .setTitle(Lang.t("⚽ Squadre ") + LEAGUES[league])
                .setSingleChoiceItems(items, (p < 0 || p >= n) ? -1 : p, new Choose(act, league, null))
                .setNegativeButton(Lang.t("Indietro"), null)
                .show();
    }

    private static View firstScroll(View v) {
        // Depth-first, so the first ScrollView found in child order is used.
        if (v instanceof ScrollView) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = firstScroll(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    static String nameOf(int idx) {
        // Values of FIRST_TEAM and above name a team with a ball prefix. Callers bound idx to
        // 0..TOTAL-1.
        return idx >= FIRST_TEAM ? "⚽ " + TEAMS[idx - FIRST_TEAM] : NAMES[idx];
    }

    private static void updateLabel(TextView tv, Context c) {
        int cur = sp(c).getInt(KEY, 0);
        // Same fallback as loadSkin(): bad stored values and the retired 1..6 read as 0.
        if (cur < 0 || cur >= TOTAL || (cur >= 1 && cur < FIRST_DUO)) cur = 0;
        tv.setText("Skin:  " + nameOf(cur) + "   ▾");
    }

    // ----- stemma squadra nella home -----

    /**
     * Distintivo in basso a sinistra con accanto il nome della squadra: lo stemma scelto
     * dall'utente oppure uno scudo generato. Con la foto della squadra come sfondo il
     * distintivo generato non compare; senza squadra né stemma si toglie tutto.
     */
    static void updateBadge(Activity act) {
        try {
            View content = act.findViewById(android.R.id.content);
            // The badge is layered on android.R.id.content, which must be a FrameLayout. Otherwise
            // nothing is drawn.
            if (!(content instanceof FrameLayout)) return;
            FrameLayout root = (FrameLayout) content;
            View old = root.findViewWithTag(BADGE_TAG);
            Bitmap custom = customBadge(act);
            // Uses the in-memory skin, while the custom badge file is keyed by the stored one. The
            // two agree after loadSkin().
            int s = skin;
            boolean team = s >= FIRST_TEAM && s < TOTAL;
            // When the team has a photo in assets, the generated shield and name are dropped. A
            // custom badge still shows.
            if (custom == null && team && teamPhoto(act, s - FIRST_TEAM) != null) team = false;
            // Neither a custom badge nor a team to show: remove both views if present.
            if (custom == null && !team) {
                if (old != null) root.removeView(old);
                View oldName = root.findViewWithTag("nv_team_badge_name");
                if (oldName != null) root.removeView(oldName);
                return;
            }
            ImageView badge = old instanceof ImageView ? (ImageView) old : null;
            if (badge == null) {
                float dp = act.getResources().getDisplayMetrics().density;
                badge = new ImageView(act);
                badge.setTag(BADGE_TAG);
                badge.setFocusable(false);
                badge.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // 50dp wide and 60dp tall. At density 2 that is 100x120 px, matching Badge's
                // design box.
                int w = (int) (dp * BADGE_W);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, (int) (w * 1.2f),
                        Gravity.BOTTOM | Gravity.START);
                lp.setMargins((int) (dp * BADGE_X), 0, 0, (int) (dp * BADGE_Y));
                root.addView(badge, lp);
            }
            if (custom != null) {
                // A custom image wins over the generated shield even on team skins.
                badge.setImageBitmap(custom);
            } else {
                int t = skin - FIRST_TEAM;
                badge.setImageDrawable(new Badge(TEAM_AC[t], TEAM_BG[t], TEAM_ABBR[t]));
            }
            // Moved to the front on every call so views the page adds later do not cover it.
            badge.bringToFront();
            View oldName = root.findViewWithTag("nv_team_badge_name");
            // A custom badge on a non-team skin has no name label next to it.
            if (!team) {
                if (oldName != null) root.removeView(oldName);
                return;
            }
            TextView name = oldName instanceof TextView ? (TextView) oldName : null;
            if (name == null) {
                float dp = act.getResources().getDisplayMetrics().density;
                name = new TextView(act);
                name.setTag("nv_team_badge_name");
                name.setFocusable(false);
                name.setTextColor(0xffffffff);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                name.setTypeface(Typeface.DEFAULT_BOLD);
                name.setShadowLayer(4 * dp, 0, 1 * dp, 0xcc000000);
                name.setGravity(Gravity.CENTER_VERTICAL);
                name.setSingleLine(true);
                int w = (int) (dp * BADGE_W);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (w * 1.2f), Gravity.BOTTOM | Gravity.START);
                // Left margin is badge margin + badge width + 8dp gap. At density 2: 36 + 100 + 16
                // = 152 px.
                lp.setMargins((int) (BADGE_X * dp) + w + (int) (8 * dp), 0, 0, (int) (dp * BADGE_Y));
                root.addView(name, lp);
            }
            // Uppercased with the default locale.
            name.setText(TEAMS[skin - FIRST_TEAM].toUpperCase());
            name.bringToFront();
        } catch (Throwable t) {
            Log.e(TAG, "badge: " + t);
        }
    }

    /** scudo generato: due metà coi colori della squadra, fascia scura e sigla */
    static final class Badge extends Drawable {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path shield = new Path();
        private final int leftColor;
        private final int rightColor;
        private final String txt;

        Badge(int[] ac, int[] bg, String txt) {
            // Opaque team accent colour for the left half.
            leftColor = 0xff000000 | ac[0] << 16 | ac[1] << 8 | ac[2];
            // sfondo scuro schiarito tre volte
            rightColor = 0xff000000 | Math.min(255, bg[0] * 3) << 16 | Math.min(255, bg[1] * 3) << 8
                    | Math.min(255, bg[2] * 3);
            this.txt = txt;
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            // disegno in un riquadro 100x120, scalato e centrato
            float s = Math.min(b.width() / 100f, b.height() / 120f);
            float x = b.left + (b.width() - 100f * s) / 2f;
            float y = b.top + (b.height() - 120f * s) / 2f;
            canvas.save();
            canvas.translate(x, y);
            canvas.scale(s, s);
            shield.reset();
            shield.moveTo(8, 6);
            shield.lineTo(92, 6);
            shield.lineTo(92, 58);
            // The two quadratic curves meet at (50,116), the tip of the shield.
            shield.quadTo(92, 98, 50, 116);
            shield.quadTo(8, 98, 8, 58);
            shield.close();
            // ombra
            p.setStyle(Paint.Style.FILL);
            p.setColor(0x66000000);
            canvas.save();
            // Shadow offset by (2,3) design units, drawn before the fill so it sits underneath.
            canvas.translate(2, 3);
            canvas.drawPath(shield, p);
            canvas.restore();
            // metà sinistra, metà destra e fascia centrale
            canvas.save();
            // Fill colours are clipped to the shield outline. The border is drawn after restore so
            // it is not clipped.
            canvas.clipPath(shield);
            p.setColor(leftColor);
            canvas.drawRect(0, 0, 50, 120, p);
            p.setColor(rightColor);
            canvas.drawRect(50, 0, 100, 120, p);
            p.setColor(0xcc000000);
            canvas.drawRect(0, 40, 100, 70, p);
            canvas.restore();
            // bordo bianco
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(5);
            p.setColor(0xffffffff);
            canvas.drawPath(shield, p);
            // sigla
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xffffffff);
            p.setFakeBoldText(true);
            p.setTextAlign(Paint.Align.CENTER);
            p.setTextSize(24);
            // Baseline 64 with 24-unit text centres the code inside the band from 40 to 70.
            canvas.drawText(txt, 50, 64, p);
            canvas.restore();
        }

        @Override public void setAlpha(int alpha) {}

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

        /**
         * The filter is ignored, so the skin never recolours the generated team colours.
         */
        @Override public void setColorFilter(ColorFilter cf) {}

        /**
         * Matches the 100x120 design box, so wrap-content sizing gives an unscaled shield.
         */
        @Override public int getIntrinsicWidth() { return 100; }

        @Override public int getIntrinsicHeight() { return 120; }
    }

    // ----- immagini personalizzate (stemma/sfondo) -----
    // salvate in files/ (niente SD né permessi), restano fra una sessione e l'altra

    /** file immagine {0 = stemma, 1 = sfondo} della skin salvata: un'immagine PER SKIN.
     * Rimuovo anche i vecchi nomi fissi, una volta sola. */
    private static File imgFile(Context c, int which) {
        // Old fixed-name files are removed once per process, on the first lookup of any image.
        if (!oldImgsRemoved) {
            oldImgsRemoved = true;
            new File(c.getFilesDir(), "nv_badge.png").delete();
            new File(c.getFilesDir(), "nv_bg.jpg").delete();
        }
        int s = sp(c).getInt(KEY, 0);
        // Names carry the stored skin, e.g. skin 23 uses nv_badge_23.png and nv_bg_23.jpg. Each
        // skin has its own images.
        return new File(c.getFilesDir(), IMG_PREFIX[which] + s + IMG_EXT[which]);
    }

    /** carica da disco SOLO se il file o la data sono cambiati */
    private static Bitmap userImage(Context c, int which) {
        File f = imgFile(c, which);
        // A missing file clears the slot, so a deleted image stops showing immediately.
        if (!f.exists()) {
            imgBmp[which] = null;
            imgStamp[which] = -1;
            imgPath[which] = null;
            return null;
        }
        String p = f.getAbsolutePath();   // cambio di skin: cambia anche il file
        // Decodes again only if the cache is empty, the file was rewritten, or the skin (and so
        // the path) changed.
        if (imgBmp[which] == null || imgStamp[which] != f.lastModified()
                || !p.equals(imgPath[which])) {
            // A failed decode stores null, so the next call tries again.
            imgBmp[which] = BitmapFactory.decodeFile(p);
            imgStamp[which] = f.lastModified();
            imgPath[which] = p;
        }
        return imgBmp[which];
    }

    /** lo stemma personalizzato (PNG), oppure null se non c'è */
    private static Bitmap customBadge(Context c) {
        return userImage(c, 0);
    }

    /**
     * Apre il selettore di immagini di sistema; il risultato arriva a un Fragment senza
     * interfaccia aggiunto all'attività.
     */
    static void pickImage(Activity act, int which) {
        try {
            PickFrag f = new PickFrag();
            Bundle b = new Bundle();
            b.putInt("mode", which);
            f.setArguments(b);
            // The result must arrive in a component with onActivityResult. The headless fragment
            // provides it. commitAllowingStateLoss avoids a crash when called after state was
            // saved.
            act.getFragmentManager().beginTransaction().add(f, "nv_pick").commitAllowingStateLoss();
        } catch (Throwable t) {
            Log.e(TAG, "pick: " + t);
        }
    }

    /**
     * These values match the cases in Choose and the ids MenuClick puts in its action rows.
     */
    private static final int ACT_PICK_BADGE = 1;   // galleria
    private static final int ACT_DEL_BADGE = 2;
    private static final int ACT_PICK_BG = 3;
    private static final int ACT_DEL_BG = 4;
    private static final int ACT_STYLE = 5;

    /** scelta della fonte dell'immagine: galleria, cartella Download o link */
    static void chooseSource(final Activity act, final int which) {
        try {
            // la voce galleria compare solo se c'è un'app che sa scegliere immagini
            Intent probe = new Intent(Intent.ACTION_GET_CONTENT);
            probe.setType("image/*");
            probe.addCategory(Intent.CATEGORY_OPENABLE);
            final boolean hasApp = !act.getPackageManager()
                    .queryIntentActivities(probe, 0).isEmpty();

            // mapping voce -> azione, nell'ordine in cui si mostra
            final ArrayList<String> names = new ArrayList<>();
            // Row position maps to source through this list, since the gallery row may be missing.
            final ArrayList<Integer> srcs = new ArrayList<>();   // 0=galleria,1=cartella,2=link
            if (hasApp) {
                names.add(Lang.t("🖼  Galleria / file"));
                srcs.add(0);
            }
            names.add(Lang.t("📁  Cartella Download"));
            srcs.add(1);
            names.add(Lang.t("🔗  Link internet"));
            srcs.add(2);
            new AlertDialog.Builder(act)
                    .setTitle(Lang.t(which == 0 ? "Immagine stemma: da dove?"
                            : "Immagine di sfondo: da dove?"))
                    .setItems(names.toArray(new String[0]), new SrcClick(act, which, srcs))
                    .setNegativeButton(Lang.t("Annulla"), null)
                    .show();
        } catch (Throwable t) {
            Log.e(TAG, "source: " + t);
        }
    }

    /** click su una fonte dell'immagine */
    static final class SrcClick implements DialogInterface.OnClickListener {
        private final Activity act;
        private final int which;
        private final ArrayList<Integer> srcs;
        SrcClick(Activity a, int which, ArrayList<Integer> srcs) {
            act = a;
            this.which = which;
            this.srcs = srcs;
        }
        @Override public void onClick(DialogInterface d, int num) {
            // num is the row index in the shown list, so srcs.get(num) is always in range.
            int src = srcs.get(num);
            if (src == 0) pickImage(act, which);
            else if (src == 1) openDownloads(act, which);
            else askLink(act, which);
        }
    }

    private static final int REQ_PERM = 4712;

    /** vero se ho il permesso di leggere le immagini */
    private static boolean canReadFiles(Activity act) {
        // Below API 23 there are no runtime permissions. From API 33 image access uses
        // READ_MEDIA_IMAGES instead of READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;   // ≤ Android 5.1: permesso dal manifest
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? android.Manifest.permission.READ_MEDIA_IMAGES
                : android.Manifest.permission.READ_EXTERNAL_STORAGE;
        return act.checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** mostra le immagini della cartella Download, chiedendo prima il permesso se manca */
    static void openDownloads(final Activity act, final int which) {
        // Without permission, a headless fragment asks for it, and its callback continues to
        // showDownloadList().
        if (!canReadFiles(act)) {
            try {
                PickFrag f = new PickFrag();
                Bundle b = new Bundle();
                b.putInt("mode", which);
                b.putBoolean("perm", true);
                f.setArguments(b);
                act.getFragmentManager().beginTransaction()
                        .add(f, "nv_perm").commitAllowingStateLoss();
            } catch (Throwable t) {
                Log.e(TAG, "perm: " + t);
            }
            return;
        }
        showDownloadList(act, which);
    }

    private static boolean isImageName(String n) {
        // Compared on lower case with the default locale, so "PHOTO.JPG" counts as an image.
        String l = n.toLowerCase();
        for (String e : IMG_EXTS) if (l.endsWith(e)) return true;
        return false;
    }

    /** l'elenco dei file (anche dopo che l'utente ha concesso il permesso) */
    static void showDownloadList(final Activity act, final int which) {
        try {
            final ArrayList<File> found = new ArrayList<>();
            // 1) lettura diretta della cartella
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // listFiles() returns null when the folder cannot be read, which falls through to
            // MediaStore.
            File[] fs = dir != null ? dir.listFiles() : null;
            if (fs != null) for (File f : fs)
                if (f.isFile() && isImageName(f.getName())) found.add(f);
            // 2) se non ho letto niente, passo a MediaStore
            if (found.isEmpty()) {
                Cursor cu = null;
                try {
                    cu = act.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    while (cu != null && cu.moveToNext()) {
                        String p = cu.getString(0);
                        if (p != null && p.contains("/Download/")) found.add(new File(p));
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "mediastore: " + t);
                } finally {
                    // Closed in finally even if the query or iteration throws.
                    if (cu != null) cu.close();
                }
            }
            // Both sources empty: report it instead of showing an empty dialog.
            if (found.isEmpty()) {
                toast(act, Lang.t("Nessuna immagine nella cartella Download"));
                return;
            }
            // la più recente in cima
            Collections.sort(found, new NewestFirst());
            final File[] files = found.toArray(new File[0]);
            String[] names = new String[files.length];
            for (int i = 0; i < files.length; i++) names[i] = files[i].getName();
            new AlertDialog.Builder(act)
                    .setTitle("📁 Download")
                    .setItems(names, new FileClick(act, which, files))
                    .setNegativeButton(Lang.t("Annulla"), null)
                    .show();
        } catch (Throwable t) {
            Log.e(TAG, "downloads: " + t);
            toast(act, Lang.t("Impossibile leggere la cartella Download"));
        }
    }

    static final class NewestFirst implements Comparator<File> {
        @Override public int compare(File a, File b) {
            long ma = a.lastModified(), mb = b.lastModified();
            // Compared without subtraction, so large timestamp differences cannot overflow an int.
            // Equal times return 0.
            return ma > mb ? -1 : (ma < mb ? 1 : 0);
        }
    }

    /** click su un file della cartella Download */
    static final class FileClick implements DialogInterface.OnClickListener {
        private final Activity act;
        private final int which;
        private final File[] files;
        FileClick(Activity a, int which, File[] files) {
            act = a;
            this.which = which;
            this.files = files;
        }
        @Override public void onClick(DialogInterface dd, int num) {
            useImage(act, Uri.fromFile(files[num]), which);
        }
    }

    /** click su "Scarica": scarico e uso come un'immagine della galleria */
    static final class LinkClick implements DialogInterface.OnClickListener {
        private final Activity act;
        private final int which;
        private final EditText in;
        LinkClick(Activity a, int which, EditText in) {
            act = a;
            this.which = which;
            this.in = in;
        }
        @Override public void onClick(DialogInterface dd, int num) {
            String url = in.getText().toString().trim();
            // Only http and https links pass. Other schemes are rejected before any thread starts.
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                toast(act, "Il link deve iniziare con http:// o https://");
                return;
            }
            downloadImage(act, url, which);
        }
    }

    /** usa un'immagine locale (copia interna + aggiornamento + toast) */
    private static void useImage(Activity act, Uri uri, int which) {
        try {
            // False from saveImage() means the file could not be decoded as an image.
            if (saveImage(act, uri, which)) {
                toast(act, Lang.t(which == 0
                        ? "Stemma salvato: lo vedi nella schermata principale"
                        : "Sfondo salvato"));
                // Re-applies the background right away. A new badge shows on the next home resume.
                applyTo(act);            // riapplico subito lo sfondo
            } else {
                toast(act, Lang.t("Immagine non valida"));
            }
        } catch (Throwable t) {
            Log.e(TAG, "use: " + t);
            toast(act, Lang.t("Immagine non valida"));
        }
    }

    /** mini-finestra per incollare il link di un'immagine online */
    static void askLink(final Activity act, final int which) {
        final EditText in = new EditText(act);
        in.setSingleLine(true);
        in.setHint("https://...");
        // Pre-filled with the scheme and cursor at the end, so the user only pastes the rest.
        in.setText("https://");          // pre-scritto
        in.setSelection(in.getText().length());
        in.setInputType(
                android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        new AlertDialog.Builder(act)
                .setTitle(Lang.t("🔗 Link dell'immagine"))
                .setView(in)
                .setPositiveButton(Lang.t("Scarica"), new LinkClick(act, which, in))
                .setNegativeButton(Lang.t("Annulla"), null)
                .show();
    }

    /** toast lungo; un errore qui non deve mai far cadere il chiamante */
    private static void toast(Context c, String msg) {
        try {
            // Any failure while showing the toast is swallowed, so the caller's flow continues.
            if (c != null) Toast.makeText(c, msg, Toast.LENGTH_LONG).show();
        } catch (Throwable ignore) {
        }
    }

    /** scarica l'immagine dal link e la usa (max 20 MB) */
    private static void downloadImage(final Activity act, final String url, final int which) {
        toast(act, Lang.t("Scarico l'immagine..."));
        // Network access is not allowed on the main thread, so the job runs on its own thread.
        new Thread(new DownloadJob(act, url, which)).start();
    }

    /** il lavoro di rete gira fuori dal thread principale: poi torna su per usare il file */
    static final class DownloadJob implements Runnable {
        private final Activity act;
        private final String url;
        private final int which;
        private File tmp;
        private boolean done;
        DownloadJob(Activity a, String url, int which) {
            act = a;
            this.url = url;
            this.which = which;
        }
        @Override public void run() {
            // The same object runs twice: first on the worker thread with tmp null, then via
            // runOnUiThread with tmp set.
            if (tmp != null) {        // secondo giro: SONO tornato sul main thread
                if (done) useImage(act, Uri.fromFile(tmp), which);
                else toast(act, Lang.t("Download non riuscito: controlla il link"));
                tmp.delete();         // cancello QUI, dopo aver usato il file
                return;
            }
            // Local variable shadows the field until the work is done. The field is set just
            // before posting back. The fixed name means a new download overwrites the previous
            // temporary file.
            File tmp = new File(act.getCacheDir(), "nv_dl_img");
            boolean ok = false;
            try {
                String u = url;
                HttpURLConnection con = null;
                // Redirects are followed by hand because HttpURLConnection does not follow
                // redirects that switch between http and https. After 5 hops the last redirect
                // response is not 200, so the download fails.
                for (int hop = 0; hop < 5; hop++) {     // seguo a mano i redirect (massimo 5)
                    con = (HttpURLConnection) new URL(u).openConnection();
                    con.setConnectTimeout(10000);
                    con.setReadTimeout(20000);
                    con.setInstanceFollowRedirects(false);
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android) DraviNex");
                    int code = con.getResponseCode();
                    if (code >= 300 && code < 400 && con.getHeaderField("Location") != null) {
                        // The Location header may be relative, so it is resolved against the
                        // current URL.
                        u = new URL(new URL(u), con.getHeaderField("Location")).toString();
                        con.disconnect();
                        continue;
                    }
                    break;
                }
                // Only 200 counts as success. Other codes leave ok false.
                if (con != null && con.getResponseCode() == 200) {
                    InputStream in = con.getInputStream();
                    FileOutputStream out = new FileOutputStream(tmp);
                    byte[] buf = new byte[16384];
                    int rd, tot = 0;
                    try {
                        while ((rd = in.read(buf)) > 0) {
                            tot += rd;
                            // Cap of 20 MiB (20,971,520 bytes), checked before writing the chunk.
                            // Exceeding it throws and ok stays false.
                            if (tot > IMG_MAX_BYTES) throw new IOException(Lang.t("troppo grande"));
                            out.write(buf, 0, rd);
                        }
                    } finally {
                        // Both streams are closed even when the size check throws.
                        out.close();
                        in.close();
                    }
                    ok = true;
                }
            } catch (Throwable t) {
                Log.e(TAG, "download: " + t);
            }
            done = ok;
            this.tmp = tmp;
            // Posts this same job back to the main thread to use the file and show toasts.
            act.runOnUiThread(this);     // torno sul main thread (tocchi UI)
        }
    }

    /** ridimensiona e salva l'immagine scelta nel file della skin */
    private static boolean saveImage(Context c, Uri uri, int which) throws IOException {
        int max = IMG_MAX[which];
        ContentResolver cr = c.getContentResolver();
        // passata 1: leggo solo le dimensioni (nulla in memoria)
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // First pass reads only width and height. A non-image gives 0 or -1 and returns false.
        opt.inJustDecodeBounds = true;
        InputStream is = cr.openInputStream(uri);
        BitmapFactory.decodeStream(is, null, opt);
        if (is != null) is.close();
        if (opt.outWidth <= 0 || opt.outHeight <= 0) return false;
        // fattore potenza di 2: posso decodificare ridotto già in partenza
        int sample = 1;
        while (Math.max(opt.outWidth, opt.outHeight) / (sample * 2) >= max) sample *= 2;
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inSampleSize = sample;
        is = cr.openInputStream(uri);
        Bitmap src = BitmapFactory.decodeStream(is, null, opt2);
        if (is != null) is.close();
        if (src == null) return false;
        // Exact downscale of the remainder. 2000x1500 becomes 1280x960. Images already within max
        // are saved at their size.
        float fac = (float) max / Math.max(src.getWidth(), src.getHeight());
        // Math.max(1, ...) keeps both sides at least 1 px for very thin images.
        if (fac < 1f) src = Bitmap.createScaledBitmap(src, Math.max(1, (int) (src.getWidth() * fac)),
                Math.max(1, (int) (src.getHeight() * fac)), true);
        // Written to the current skin's file, overwriting any previous image for that skin.
        FileOutputStream out = new FileOutputStream(imgFile(c, which));
        try {
            // PNG keeps transparency for the badge. The background uses JPEG at quality 88.
            if (which == 0)
                src.compress(Bitmap.CompressFormat.PNG, 100, out);
            else
                src.compress(Bitmap.CompressFormat.JPEG, 88, out);
        } finally {
            out.close();
        }
        // Clearing the cache forces the next userImage() to read the new file.
        imgBmp[which] = null;      // al prossimo giro ricarica
        return true;
    }

    // ----- sfondo della pagina -----

    /** primo contenitore a tutto schermo (fino a 3 livelli) che ha uno sfondo */
    private static View bgRoot(View v, int depth) {
        if (v == null || depth > 3) return null;
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Only full-size containers qualify. A child that is not MATCH_PARENT in both directions
        // stops the search on that branch.
        if (lp != null && (lp.width != ViewGroup.LayoutParams.MATCH_PARENT
                || lp.height != ViewGroup.LayoutParams.MATCH_PARENT)) return null;
        // origBg.containsKey lets a view found earlier still match after its background was
        // replaced or cleared.
        if (v.getBackground() != null || origBg.containsKey(v)) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = bgRoot(g.getChildAt(i), depth + 1);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Sfondo della pagina: l'immagine scelta dall'utente, oppure (solo sulla home) la foto
     * della squadra o uno sfondo generato coi suoi colori. Senza nessuno dei due torna
     * lo sfondo originale.
     */
    private static void applyBackground(Activity act) {
        View content = act.findViewById(android.R.id.content);
        if (!(content instanceof ViewGroup)) return;
        ViewGroup g = (ViewGroup) content;
        if (g.getChildCount() == 0) return;
        View target = bgRoot(g.getChildAt(0), 0);
        // Falls back to the first content child when no full-size view with a background exists
        // within 3 levels.
        if (target == null) target = g.getChildAt(0);
        Bitmap custom = userImage(act, 1);
        boolean team = skin >= FIRST_TEAM && skin < TOTAL;
        // lo sfondo squadra resta sulla home
        boolean offHome = team && custom == null && !act.getClass().getName().endsWith(HOME);
        if (offHome) team = false;
        Drawable cur = target.getBackground();
        if (custom == null && !team) {
            // Restores the saved original only if the current background is ours.
            if (cur instanceof BgDrawable && origBg.containsKey(target)) {
                target.setBackground(origBg.get(target));
            }
            // Puts back any large photo hidden by an earlier pass.
            clearPhotos(target, 0, false);
            // Off the home page with a team skin, the filter is removed from the original
            // background, leaving it unfiltered.
            if (offHome && target.getBackground() != null) target.getBackground().setColorFilter(null);
            return;
        }
        // A view that never had a background is not given one.
        if (cur == null && !origBg.containsKey(target)) return;
        boolean ours = cur instanceof BgDrawable;
        // The original is saved only once. Replacing our own drawable again must not record it as
        // the original.
        if (!ours) origBg.put(target, cur);
        int t = team ? skin - FIRST_TEAM : 0;
        int style = sp(act).getInt(KEY_STYLE, 0);
        Bitmap photo = custom == null && team ? teamPhoto(act, t) : null;
        BgDrawable bg;
        if (custom != null) bg = new BgDrawable(custom, 0, 0, 0, 0);
        else if (photo != null) bg = new BgDrawable(photo, 1, 0, 0, 0);
        else bg = new BgDrawable(null, TEAM_K1[t], TEAM_K2[t], t, style == 1 ? 1 : 0);
        // Large photos underneath are hidden so the new background is not covered.
        clearPhotos(target, 0, true);
        // An equal drawable is kept, along with its cached bitmap, which avoids regenerating the
        // image on every layout walk.
        if (ours && ((BgDrawable) cur).same(bg)) return;
        target.setBackground(bg);
    }

    /** foto della squadra dagli asset (tengo in memoria solo l'ultima) */
    private static Bitmap teamPhoto(Context c, int team) {
        // Only the last team is cached. Switching back and forth decodes again.
        if (team == teamPhotoIdx) return teamPhotoBmp;
        teamPhotoIdx = team;
        teamPhotoBmp = null;
        InputStream in = null;
        try {
            in = c.getAssets().open("nv_teams/"
                    + TEAMS[team].toLowerCase(Locale.ROOT).replace(' ', '_') + ".jpg");
            // A missing asset throws, is ignored and leaves null cached for this index, so it is
            // not retried until another team is asked for.
            teamPhotoBmp = BitmapFactory.decodeStream(in);
        } catch (Throwable ignore) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable ignore) {
                }
            }
        }
        return teamPhotoBmp;
    }

    /** hide = true: nasconde le fotografie grandi (almeno 480x270) sotto la radice, fino a
     *  6 livelli; hide = false: le rimette */
    private static void clearPhotos(View v, int depth, boolean hide) {
        if (v == null || depth > 6) return;
        // The root itself is skipped: its background is the one replaced or restored by
        // applyBackground().
        if (depth > 0) {
            Drawable d = v.getBackground();
            if (hide && d instanceof BitmapDrawable) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                // Only bitmaps of at least 480x270 count as photos. Smaller bitmap backgrounds
                // such as icons stay visible.
                if (b != null && b.getWidth() >= 480 && b.getHeight() >= 270) {
                    hiddenPhotos.put(v, d);
                    // Transparent colour, so the new page background shows through.
                    v.setBackground(new ColorDrawable(Color.TRANSPARENT));
                }
            } else if (!hide && hiddenPhotos.containsKey(v)) {
                // Restores only views hidden earlier. remove() also drops the entry.
                v.setBackground(hiddenPhotos.remove(v));
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) clearPhotos(g.getChildAt(i), depth + 1, hide);
        }
    }

    /**
     * Fragment senza interfaccia: apre la galleria oppure chiede il permesso di lettura,
     * e riceve il risultato.
     */
    public static final class PickFrag extends Fragment {
        /**
         * Distinct from REQ_PERM (4712), so results of the two requests cannot be confused.
         */
        private static final int REQ = 4711;
        private boolean started = false;

        private int which() {
            Bundle a = getArguments();
            return a != null ? a.getInt("mode", 0) : 0;
        }

        @Override public void onCreate(Bundle b) {
            super.onCreate(b);
            // After recreation, 'started' comes back true, so the picker or permission prompt is
            // not launched a second time.
            if (b != null) started = b.getBoolean("started");   // dopo una rotazione NON rilancio
            if (started) return;
            started = true;
            // ramo permesso: lettura della cartella Download
            if (getArguments() != null && getArguments().getBoolean("perm")) {
                requestPermissions(new String[]{
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                                ? android.Manifest.permission.READ_MEDIA_IMAGES
                                : android.Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQ_PERM);
                return;
            }
            try {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.setType("image/*");
                i.addCategory(Intent.CATEGORY_OPENABLE);
                startActivityForResult(
                        Intent.createChooser(i, Lang.t(which() == 0 ? "Scegli immagine stemma"
                                : "Scegli immagine di sfondo")),
                        REQ);
            } catch (Throwable t) {
                // No app can handle the chooser. The fragment removes itself after telling the
                // user.
                toast(getActivity(), Lang.t("Nessuna galleria disponibile su questo dispositivo"));
                done();
            }
        }

        @Override public void onSaveInstanceState(Bundle out) {
            super.onSaveInstanceState(out);
            out.putBoolean("started", started);
        }

        @Override public void onActivityResult(int code, int result, Intent data) {
            // Results with other request codes are ignored and the fragment stays attached.
            if (code != REQ) return;
            Activity act = getActivity();
            if (result == Activity.RESULT_OK && data != null)
                try {
                    if (data.getData() != null && act != null) {
                        if (saveImage(act, data.getData(), which())) {
                            toast(act, Lang.t(which() == 0
                                    ? "Stemma salvato: lo vedi nella schermata principale"
                                    : "Sfondo salvato"));
                            applyTo(act);
                        } else toast(act, Lang.t("Immagine non valida"));
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "result: " + t);
                    toast(act, Lang.t("Immagine non valida"));
                }
            // Removed in every case, including cancel, so fragments do not pile up on the
            // activity.
            done();
        }

        @Override public void onRequestPermissionsResult(int code, String[] perms, int[] grants) {
            Activity act = getActivity();
            if (act != null) {
                // An empty grants array (request interrupted) counts as denied.
                if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED)
                    showDownloadList(act, which());
                else toast(act, Lang.t(
                        "Serve il permesso di accesso ai file per leggere la cartella Download"));
            }
            done();
        }

        private void done() {
            try {
                // Failures here, e.g. the activity already gone, are ignored.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            } catch (Throwable ignore) {
            }
        }
    }

    /**
     * Sfondo della pagina: foto della squadra (k1 == 1), immagine dell'utente (k1 == 0,
     * sfocata dietro e intera sopra) oppure sfondo generato coi colori k1/k2.
     */
    static final class BgDrawable extends Drawable {
        /**
         * FILTER_BITMAP smooths the strong upscaling of the blur and of half-resolution renders.
         */
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final Matrix m = new Matrix();
        private final Bitmap photo;
        private final int k1;
        private final int k2;
        /**
         * The seed drives Random in the render methods, so a team always gets the same pattern.
         */
        private final int seed;
        private final int style;
        private Bitmap cache, blur;
        BgDrawable(Bitmap photo, int k1, int k2, int seed, int style) {
            this.photo = photo; this.k1 = k1; this.k2 = k2; this.seed = seed; this.style = style;
        }
        boolean same(BgDrawable other) {
            // Compares photo by identity, so a reloaded bitmap counts as different.
            return other.photo == photo && other.k1 == k1 && other.k2 == k2 && other.style == style;
        }
        @Override public void setAlpha(int alpha) {}
        /**
         * Ignores the skin filter, so user photos and team colours are shown unaltered.
         */
        @Override public void setColorFilter(ColorFilter cf) {}
        /**
         * Reported opaque: draw() always covers the bounds.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            int w = b.width(), h = b.height();
            // Empty bounds draw nothing and nothing is rendered.
            if (w <= 0 || h <= 0) return;
            Bitmap bg = photo;
            if (bg == null) {
                // Generated at half resolution, then scaled up. 1920x1080 gives a 960x540 bitmap,
                // kept until the bounds change.
                int rw = Math.max(1, w / 2), rh = Math.max(1, h / 2);  // generato a metà risoluzione
                if (cache == null || cache.getWidth() != rw || cache.getHeight() != rh)
                    cache = (style == 1) ? renderSplash(rw, rh) : render(rw, rh);
                bg = cache;
            }
            paint.setColor(0xff000000);
            canvas.save();
            canvas.clipRect(b);
            // foto della squadra: riempie la larghezza, ancorata in alto
            if (photo != null && k1 == 1) {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(1f);
                paint.setColorFilter(new ColorMatrixColorFilter(cm));
            }
            if (photo != null && k1 == 1) {
                // Cover scaling centred horizontally and anchored at the top, so the lower part is
                // cropped on tall screens.
                float scale = Math.max(w / (float) photo.getWidth(), h / (float) photo.getHeight());
                m.setScale(scale, scale);
                m.postTranslate(b.left + (w - photo.getWidth() * scale) / 2f,
                        b.top);
                paint.setColor(0xff000000);
                canvas.drawBitmap(photo, m, paint);
            } else if (photo != null) {
                if (blur == null) {
                    // Shrinking by 24 then stretching gives a cheap blur. 1280x720 becomes 53x30.
                    // Computed once per drawable.
                    int bw = Math.max(1, photo.getWidth() / 24);
                    int bh = Math.max(1, photo.getHeight() / 24);
                    blur = Bitmap.createScaledBitmap(photo, bw, bh, true);
                }
                float scale = Math.max(w / (float) blur.getWidth(), h / (float) blur.getHeight());
                m.setScale(scale, scale);
                m.postTranslate(b.left + (w - blur.getWidth() * scale) / 2f,
                        b.top + (h - blur.getHeight() * scale) / 2f);
                canvas.drawBitmap(blur, m, paint);

                // Dims the blurred layer by about 35% (0x59 = 89 of 255).
                paint.setColor(0x59000000);
                canvas.drawRect(b, paint);

                paint.setColor(0xff000000);
                // The full image is drawn uncropped on top (contain fit), centred, with the blur
                // filling the margins.
                float contain = Math.min(w / (float) photo.getWidth(), h / (float) photo.getHeight());
                m.setScale(contain, contain);
                m.postTranslate(b.left + (w - photo.getWidth() * contain) / 2f,
                        b.top + (h - photo.getHeight() * contain) / 2f);
                canvas.drawBitmap(photo, m, paint);
            } else {
                // Generated backgrounds also use cover scaling, centred, doubling the
                // half-resolution render.
                float scale = Math.max(w / (float) bg.getWidth(), h / (float) bg.getHeight());
                m.setScale(scale, scale);
                m.postTranslate(b.left + (w - bg.getWidth() * scale) / 2f,
                        b.top + (h - bg.getHeight() * scale) / 2f);
                canvas.drawBitmap(bg, m, paint);
            }
            // Cleared before the veil so the gradient is not affected by the photo's filter.
            paint.setColorFilter(null);
            // velo scuro sfumato perché sopra si legga
            paint.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    (photo != null && k1 == 1)
                            ? new int[]{0x4d000000, 0x1a000000, 0x66000000}
                            : new int[]{0x8c000000, 0x66000000, 0xa6000000},
                    null, Shader.TileMode.CLAMP));
            canvas.drawRect(b, paint);
            paint.setShader(null);
            canvas.restore();
        }
        private Bitmap renderSplash(int w, int h) {
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The fixed offset gives splash its own pattern, independent of render() for the same
            // team.
            Random r = new Random(seed + 2000);
            // sfondo: sfumatura da grigio chiaro al colore della maglia
            p.setShader(new LinearGradient(0, 0, w, 0,
                    new int[]{0xffeeeeee, mix(0xffeeeeee, k1, 0.35f), k1},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
            c.drawRect(0, 0, w, h, p); p.setShader(null);
            // cloud layer: large soft blobs, biased to the right
            int bigW = Math.max(w, h);
            for (int i = 0; i < 170; i++) {
                // The power 0.6 pushes points toward the high end. Centres span 0.3w to 1.1w, so
                // clouds gather on the right and some overflow the edge.
                float cx = w * (0.3f + 0.8f * (float)Math.pow(r.nextFloat(), 0.6));
                float cy = h * r.nextFloat();
                float rad = bigW * (0.03f + 0.16f * r.nextFloat());
                boolean acc = r.nextFloat() < 0.38f;
                // About 38% of blobs use k2. The others use k1, sometimes lightened 35% toward
                // white.
                int base = acc ? k2 : (r.nextFloat() < 0.3f ? mix(k1, 0xffffffff, 0.35f) : k1);
                int alpha = acc ? 70 + r.nextInt(90) : 90 + r.nextInt(120);
                int inner = (alpha << 24) | (base & 0x00ffffff);
                // Halo alpha is a third of the core. The outer stop is fully transparent, so blobs
                // have soft edges.
                int halo = ((alpha / 3) << 24) | (base & 0x00ffffff);
                p.setShader(new RadialGradient(cx, cy, rad, new int[]{inner, halo, base & 0x00ffffff}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                c.drawCircle(cx, cy, rad, p);
            }
            p.setShader(null);
            // sparkles
            for (int i = 0; i < 260; i++) {
                // Sparkles in a band from 0.18w to 0.63w, mixing both colours.
                float cx = w * (0.18f + 0.45f * r.nextFloat());
                float cy = h * r.nextFloat();
                float rad = 1f + r.nextFloat() * bigW * 0.012f;
                int col = r.nextFloat() < 0.5f ? k1 : k2;
                p.setColor((col & 0x00ffffff) | (((120 + r.nextInt(130))) << 24));
                c.drawCircle(cx, cy, rad, p);
            }
            for (int i = 0; i < 500; i++) {
                // Small dots of k2 only, in the right 65% of the width.
                float cx = w * (0.35f + 0.65f * r.nextFloat());
                float cy = h * r.nextFloat();
                int alpha = 90 + r.nextInt(140);
                p.setColor((k2 & 0x00ffffff) | (alpha << 24));
                c.drawCircle(cx, cy, 0.6f + r.nextFloat() * 2.2f, p);
            }
            return out;
        }

        /** miscela opaca fra due colori (t = 0 -> from, t = 1 -> to) */
        private static int mix(int from,int to,float t){
            // Alpha of both inputs is ignored and the result is always opaque. Example: t = 0.35
            // from 0xeeeeee toward pure red gives (244,155,155).
            int r1=(from>>16)&255,g1=(from>>8)&255,b1=from&255;
            int r2=(to>>16)&255,g2=(to>>8)&255,b2=to&255;
            return 0xff000000|((int)(r1+(r2-r1)*t)<<16)|((int)(g1+(g2-g1)*t)<<8)|((int)(b1+(b2-b1)*t));
        }

        private Bitmap render(int w, int h) {
            Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(out);
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Two flat halves, k1 left and k2 right, split at the centre.
            float mid = w * 0.5f;
            p.setColor(k1); c.drawRect(0, 0, mid, h, p);
            p.setColor(k2); c.drawRect(mid, 0, w, h, p);
            // pennellate diagonali chiare e scure
            Random r = new Random(seed + 1000);
            p.setStrokeCap(Paint.Cap.ROUND);
            // Stroke count grows with area. 960x540 gives 576 strokes.
            int strokes = (w * h) / 900;
            for (int i = 0; i < strokes; i++) {
                float x = -w * 0.15f + w * 1.3f * r.nextFloat();
                float y = h * 1.3f * r.nextFloat();
                float len = h * (0.08f + 0.35f * r.nextFloat());
                p.setStrokeWidth(1f + r.nextFloat() * Math.max(2f, w / 140f));
                boolean lit = r.nextFloat() < 0.5f;
                // Light strokes are fainter (alpha 8-35) than dark ones (alpha 20-69).
                int al = lit ? (8 + r.nextInt(28)) : (20 + r.nextInt(50));
                p.setColor(lit ? ((al << 24) | 0x00ffffff) : ((al << 24) | 0x00000000));
                // Direction (0.5, -0.866) draws every stroke up and to the right at 60 degrees.
                c.drawLine(x, y, x + len * 0.5f, y + len * -0.866f, p);
            }
            // righe orizzontali sottili ogni 3 px
            p.setStrokeWidth(1f);
            // Faint dark scan lines every 3 px of the half-resolution bitmap, about every 6 px on
            // screen.
            for (int y = 0; y < h; y += 3) {
                p.setColor(0x14000000);
                c.drawLine(0, y, w, y, p);
            }
            // 7 strisce verticali alternate al centro
            float fw = Math.max(2f, w / 160f);
            // Seven stripes centred on the split. With w = 960: fw = 6 and startX = 480 - 21 =
            // 459.
            float startX = mid - (fw * 7) / 2f;
            for (int i = 0; i < 7; i++) {
                // Masking with 0xcc caps stripe alpha at 204, so the halves show slightly through.
                p.setColor(((i % 2 == 0) ? k2 : k1) & 0xccffffff);
                c.drawRect(startX + i * fw, 0, startX + (i + 1) * fw, h, p);
            }
            return out;
        }
    }
}
