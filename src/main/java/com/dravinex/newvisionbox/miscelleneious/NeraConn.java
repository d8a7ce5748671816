package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Connessione al portale tramite VPN (o tunnel).
 *
 *  - avvio/splash: stabilisce la connessione prima del login e poi
 *    rilancia lo splash.
 *  - home (dashboard): riapplica la scelta salvata oppure propone una VPN
 *    in base al paese, o chiede quale usare se ce ne sono piu' di una.
 *  - bottone in basso a sinistra: riavvia la connessione corrente, passa
 *    al tunnel o alle altre VPN (con PIN).
 */
public final class NeraConn {

    private static final String TAG = "NeraConn";
    private static final String P = "nv_conn";
    private static final String K_REMEMBER = "remember";
    private static final String K_MODE = "mode";          // "tunnel" | "vpn"
    private static final String K_SRV = "vpn_srv";        // vpn ricordata
    private static final String K_SRV_OK = "vpn_srv_ok10"; // server VPN confermato
    private static final String K_PENDING = "pending";    // richiesta del pannello da applicare
    private static final String K_TUN_STREAM = "tun_stream"; // ultimo server canali tunnel
    private static final String K_TUN_LIST = "tun_list";
    private static final String K_VPN_STREAM = "vpn_stream"; // ultimo server canali VPN
    private static final String K_VPN_LIST = "vpn_list";
    private static final String K_CERT = "cert_hash";     // hash del profilo importato
    private static final String K_COUNTRY = "country";    // ultimo paese letto
    private static final String PROFILE = "cert_dravinex_udp.ovpn"; // profilo usato per l'import
    private static final String PANEL = "nv_vpn_panel.ovpn";        // profilo servito dal pannello
    // rifaccio fetchVpnConfig al massimo ogni 30 minuti, non a ogni heartbeat
    private static final long CFG_REFRESH_MS = 30L * 60L * 1000L;
    private static long lastCfg = 0L;
    private static Context appCtxForTag;
    private static final String CERT = "com.fastech.fastechbox.view.activity.CertSetupThread";
    private static final String SPLASH = "com.dravinex.newvisionbox.view.activity.SplashActivity";
    private static final String BTN_TAG = "nv_conn_btn";
    private static final long VPN_WAIT_MS = 20000L;

    private static final Handler ui = new Handler(Looper.getMainLooper());
    private static boolean started = false;   // gia' decisa in questa sessione
    private static boolean waiting = false;   // gia' in attesa della VPN
    private static boolean dialogUp = false;  // blocca dialog sovrapposti
    private static boolean gateOk = false;    // gate concluso
    private static boolean saveModeSwitch = false; // abilita il salvataggio dei cambi di modo
    private static final java.util.HashMap<String, String> names = new java.util.HashMap<String, String>();
    private static final java.util.HashMap<String, String> zones = new java.util.HashMap<String, String>();
    private static String pendingSrv = null;  // server VPN scelto in attesa di PIN
    static String mode = null;                // "tunnel", "vpn" oppure null se non connessi

    private NeraConn() {}

    private static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(P, 0);
    }

    /**
     * Gate: chiamato dallo splash prima del login. Mostra lo splash con una
     * riga di stato e avvia la connessione in background; a connessione
     * pronta rilancia l'app. Ritorna true se ha preso in mano l'avvio.
     */
    public static boolean gate(Activity a) {
        try {
            if (gateOk || a == null) return false;
            started = true;
            int id = a.getResources().getIdentifier("activity_splash", "layout",
                    a.getPackageName());
            if (id != 0) a.setContentView(id);
            gateStatus(a, Lang.t("Connessione in corso..."));
            new Thread(new Begin(a), "nv-conn").start();
            return true;
        } catch (Throwable t) {
            Log.e(TAG, "gate: " + t);
            gateOk = true;
            return false;
        }
    }

    /** Riga informativa sullo splash mentre si aspetta la connessione. */
    private static void gateStatus(Activity a, String msg) {
        if (gateOk) return;
        try {
            View c = a.findViewById(android.R.id.content);
            if (!(c instanceof FrameLayout)) return;
            FrameLayout root = (FrameLayout) c;
            TextView tv = (TextView) root.findViewWithTag("nv_gate");
            if (tv == null) {
                float d = a.getResources().getDisplayMetrics().density;
                tv = new TextView(a);
                tv.setTag("nv_gate");
                tv.setTextColor(Color.WHITE);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
                tv.setShadowLayer(4f, 0f, 0f, Color.BLACK);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                lp.bottomMargin = (int) (40 * d);
                root.addView(tv, lp);
            }
            tv.setText(msg);
        } catch (Throwable ignored) {}
    }

    /**
     * Fine attesa: la prima volta sistema i profili e rilancia l'app; dopo,
     * rilancia solo se il server e' cambiato.
     */
    private static void done(Activity a, boolean changed) {
        if (!gateOk) {
            gateOk = true;
            fixProfiles(a.getApplicationContext());
            relaunch(a);
            return;
        }
        if (changed) relaunch(a);
    }

    /**
     * Riscrive con l'indirizzo IP del server di login i profili salvati nel
     * database che puntano ancora a un indirizzo non IP.
     */
    private static void fixProfiles(Context ctx) {
        SQLiteDatabase db = null;
        try {
            java.io.File f = ctx.getDatabasePath("iptv_smarters_multi_user.db");
            if (!f.exists()) return;
            String good = loginServer(ctx);
            if (good == null || !isIpUrl(good)) return;
            db = SQLiteDatabase.openDatabase(f.getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            for (String table : new String[]{"multi_user"}) {
                Cursor c = null;
                try {
                    boolean mu = "multi_user".equals(table);
                    c = db.rawQuery("SELECT auto_id, magportal"
                            + (mu ? ", magportal2" : "") + " FROM " + table,
                            null);
                    while (c.moveToNext()) {
                        long id = c.getLong(0);
                        String p1 = c.getString(1);
                        String p2 = mu ? c.getString(2) : null;
                        boolean d1 = p1 != null && p1.length() > 0
                                && !isIpUrl(p1);
                        boolean d2 = p2 != null && p2.length() > 0
                                && !isIpUrl(p2);
                        if (!d1 && !d2) continue;
                        android.content.ContentValues cv =
                                new android.content.ContentValues();
                        if (d1) cv.put("magportal", good);
                        if (d2) cv.put("magportal2", good);
                        db.update(table, cv, "auto_id=?",
                                new String[]{String.valueOf(id)});
                        Log.i(TAG, "profilo " + table + "#" + id + ": "
                                + (d1 ? p1 : p2) + " -> " + good);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "fixProfiles " + table + ": " + t);
                } finally {
                    if (c != null) {
                        try { c.close(); } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "fixProfiles: " + t);
        } finally {
            if (db != null) {
                try { db.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /** True se l'host dell'URL e' un indirizzo IPv4. */
    private static boolean isIpUrl(String u) {
        return host(u).matches("\\d{1,3}(\\.\\d{1,3}){3}");
    }

    /** Home (dashboard): bottone server + decisione della connessione. */
    public static void onDashboard(Activity a) {
        if (a == null) return;
        try {
            addButton(a);        // il bottone compare sempre, anche a VPN spenta
            NeraInfo.add(a);
            syncStreamHost(a.getApplicationContext());
            if (started) return;
            started = true;
            new Thread(new Begin(a), "nv-conn").start();
        } catch (Throwable t) {
            Log.e(TAG, "onDashboard: " + t);
        }
    }

    /**
     * Decide la connessione: richiesta pendente, VPN gia' attiva o scelta
     * ricordata portano alla VPN; con una sola VPN si usa quella; altrimenti
     * si propone la VPN per il paese o si chiede quale usare.
     */
    private static void decide(final Activity a, final String cc) {
        if (a.isFinishing()) { started = false; return; }
        saveModeSwitch = true;

        SharedPreferences p = sp(a);
        String pending = p.getString(K_PENDING, "");
        Log.i(TAG, "paese=" + cc + " pending=" + pending
                + " vpn=" + vpnActive(a));

        // debug: riazzera le scelte salvate, per ripetere l'automatismo
        if ("1".equals(prop("debug.nv.reset"))) {
            p.edit().remove(K_REMEMBER).remove(K_MODE).remove(K_SRV_OK).apply();
        }

        boolean vpnKnown = p.getBoolean(K_SRV_OK, false);
        if (pending.length() > 0) {
            p.edit().remove(K_PENDING).apply();
        }
        if (vpnKnown && pending.length() > 0) { go(a, "vpn"); return; }
        if (vpnKnown && vpnActive(a)) { go(a, "vpn"); return; }
        String saved = p.getString(K_MODE, "");
        if (vpnKnown && p.getBoolean(K_REMEMBER, false)
                && ("vpn".equals(saved) || "tunnel".equals(saved))) {
            if ("tunnel".equals(saved)) {
                // la scelta tunnel salvata diventa VPN
                p.edit().putString(K_MODE, "vpn").commit();
            }
            go(a, "vpn");
            return;
        }

        // Una sola VPN: decido io, senza chiedere nulla
        final String[] svrs = vpnHosts(a);
        if (svrs.length == 1) {
            p.edit()
              .putBoolean(K_REMEMBER, true)
              .putString(K_MODE, "vpn")
              .putBoolean(K_SRV_OK, true)
              .putString(K_SRV, svrs[0])
              .commit();
            useChosen(a);
            return;
        }

        // Altrimenti propongo la VPN adatta al paese, o mostro la lista
        final String host = suggestHost(a, cc);
        if (host != null) askConfirm(a, host, cc); else askChoice(a);
    }

    /**
     * Scelta pronta (da dialog o da pannello): riavvia la VPN gia' in piedi
     * altrimenti la avvia.
     */
    private static void useChosen(final Activity a) {
        if (vpnActive(a)) {
            mode = "vpn";                 // la VPN c'e' gia: adottarla
            reconnect(a);
        } else {
            go(a, "vpn");
        }
    }

    /** Lista delle VPN, con o senza "ricorda", niente PIN. */
    private static void askChoice(final Activity a) {
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        box.setPadding(pad, (int) (8 * d), pad, 0);
        final CheckBox cb = new CheckBox(a);
        cb.setText(Lang.t("Ricorda la scelta"));
        cb.setChecked(true);
        box.addView(cb, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        final String[] hosts = vpnHosts(a);
        String[] labels = new String[hosts.length];
        for (int i = 0; i < hosts.length; i++) labels[i] = label(hosts[i]);

        DialogInterface.OnClickListener h =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int idx) {
                        dialogUp = false;
                        SharedPreferences.Editor e = sp(a).edit()
                                .putBoolean(K_REMEMBER, cb.isChecked())
                                .putString(K_MODE, "vpn");
                        if (idx >= 0 && idx < hosts.length) {
                            e.putBoolean(K_SRV_OK, true)
                             .putString(K_SRV, hosts[idx]);
                        }
                        e.commit();
                        useChosen(a);
                    }
                };
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(Lang.t("Come vuoi connetterti?"))
                .setItems(labels, h)
                .setView(box)
                .setCancelable(false);
        // profilo non scaricato, lista vuota: si riprova a leggere config e profilo
        if (hosts.length == 0) b.setPositiveButton(Lang.t("Riprova"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        new Thread(new Begin(a), "nv-conn").start();
                    }
                });
        show(b.create());
    }

    private static String host(String url) {
        String s = url == null ? "" : url.trim();
        int i = s.indexOf("://");
        if (i >= 0) s = s.substring(i + 3);
        for (int j = 0; j < s.length(); j++) {
            char c = s.charAt(j);
            if (c == ':' || c == '/') return s.substring(0, j);
        }
        return s;
    }

    /** Ultimo tratto del dominio, dopo l'ultimo punto. */
    private static String suffix(String host) {
        int k = host.lastIndexOf('.');
        return k >= 0 ? host.substring(k + 1) : host;
    }

    /**
     * Etichetta mostrata per un server: il nome dal profilo, altrimenti
     * "VPN" col suffisso del dominio; "VPN" se manca l'host.
     */
    static synchronized String label(String host) {
        if (host == null) return "VPN";
        String n = names.get(host);
        return n == null ? ("VPN " + suffix(host)) : n;
    }

    /**
     * Codice paese singolo come "IT", una lista di codici come "IT,US",
     * oppure "*".
     */
    private static boolean isZone(String z) {
        return z.equals("*") || z.matches("[A-Z]{2}(,[A-Z]{2})*");
    }

    /**
     * VPN che copre il paese dato secondo le zone del profilo; in mancanza,
     * la prima VPN con zona EU o "*".
     */
    private static synchronized String suggestHost(Context c, String country) {
        String[] hosts = vpnHosts(c);
        if (country == null || country.length() != 2) return null;
        List<String> countryHosts = new ArrayList<String>();
        for (String h : hosts) {
            String z = zones.get(h);
            // confronto per codice intero, non per prefisso
            if (z != null && ("," + z + ",").contains("," + country + ",") && !z.equals("EU")) {
                countryHosts.add(h);
            }
        }
        if (!countryHosts.isEmpty()) return countryHosts.get(0);

        for (String h : hosts) {
            String z = zones.get(h);
            if (z != null && (("," + z + ",").contains(",EU,") || z.equals("*"))) return h;
        }
        return null;
    }

    /** Propone la VPN suggerita per il paese e chiede conferma. */
    private static void askConfirm(final Activity a, final String host, final String country) {
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        box.setPadding(pad, (int) (8 * d), pad, 0);
        final CheckBox cb = new CheckBox(a);
        cb.setText(Lang.t("Ricorda la scelta"));
        cb.setChecked(true);
        box.addView(cb, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        DialogInterface.OnClickListener h =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        dialogUp = false;
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            sp(a).edit()
                                    .putBoolean(K_REMEMBER, cb.isChecked())
                                    .putString(K_MODE, "vpn")
                                    .putBoolean(K_SRV_OK, true)
                                    .putString(K_SRV, host)
                                    .commit();
                            useChosen(a);
                        } else {
                            askChoice(a); // ripensato: mostro la lista
                        }
                    }
                };
        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(Lang.t("Connessione VPN"))
                .setMessage(("IT".equals(country)
                        ? Lang.t("Ti trovi in Italia.") : Lang.t("Ti trovi all'estero."))
                        + Lang.t("\nConfermi la connessione a ") + label(host) + "?")
                .setView(box)
                .setPositiveButton(Lang.t("Conferma"), h)
                .setNegativeButton(Lang.t("Scegli un'altra VPN"), h)
                .setCancelable(false)
                .create();
        show(dlg);
        try {
            android.widget.Button ok =
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) {
                ok.setFocusable(true);
                ok.requestFocus();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Host VPN ("remote") dal profilo del pannello, altrimenti dal profilo
     * locale; legge anche nomi e zone dalle righe "#nv-name". Se alcuni
     * server coprono l'Italia, restituisce solo quelli.
     */
    static synchronized String[] vpnHosts(Context c) {
        List<String> out = new ArrayList<String>();
        try {
            java.io.File f = new java.io.File(c.getFilesDir(), PANEL);
            if (!f.exists() || f.length() < 50) {
                f = new java.io.File(c.getFilesDir(), PROFILE);
            }
            if (f.exists() && f.length() > 50) {
                names.clear();
                zones.clear();
                String txt = new String(readAll(new java.io.FileInputStream(f)).getBytes("ISO-8859-1"), "UTF-8");
                for (String line : txt.split("\n")) {
                    String l = line.trim();
                    if (l.startsWith("#nv-name ")) {
                        String[] p = l.substring(9).trim().split("\\s+", 2);
                        if (p.length == 2 && p[1].trim().length() > 0) {
                            // "nome [ZONA]" -> nome da mostrare, zona a parte
                            String nm = p[1].trim();
                            int sp = nm.lastIndexOf(' ');
                            if (sp > 0 && isZone(nm.substring(sp + 1))) {
                                zones.put(p[0], nm.substring(sp + 1));
                                nm = nm.substring(0, sp).trim();
                            }
                            names.put(p[0], nm);
                        }
                        continue;
                    }
                    if (l.startsWith("remote ")) {
                        String[] p = l.split("\\s+");
                        if (p.length > 1 && !out.contains(p[1])) out.add(p[1]);
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "vpnHosts: " + t);
        }
        // profilo con zone: resto solo ai server che coprono l'Italia
        List<String> it = new ArrayList<String>();
        for (String h : out) {
            String z = zones.get(h);
            if (z != null && ("," + z + ",").contains(",IT,")) it.add(h);
        }
        if (!it.isEmpty()) return it.toArray(new String[0]);
        return out.toArray(new String[0]);
    }

    /**
     * Server VPN salvato, solo se compare tra i remote del profilo;
     * altrimenti il primo disponibile.
     */
    static String chosenHost(Context c) {
        String[] hosts = vpnHosts(c);
        String saved = sp(c).getString(K_SRV, "");
        for (String h : hosts) {
            if (h.equals(saved)) return h;
        }
        return hosts.length > 0 ? hosts[0] : "";
    }

    /** Primo server VPN del profilo diverso da quello scelto. */
    private static String otherHost(Context c) {
        String cur = chosenHost(c);
        for (String h : vpnHosts(c)) if (!h.equals(cur)) return h;
        return null;
    }

    /**
     * Riordina le righe "remote" del profilo: quelle del server scelto al
     * posto del primo remote (le altre tolte se ce ne sono), mescolate.
     * Toglie "remote-random"; il resto del profilo resta invariato.
     */
    static String orderRemotes(Context c, String ovpn) {
        try {
            String chosen = chosenHost(c);
            if (ovpn == null || chosen.length() == 0) return ovpn;
            String[] ls = ovpn.split("\n", -1);
            List<String> head = new ArrayList<String>();
            List<String> pref = new ArrayList<String>();
            List<String> rest = new ArrayList<String>();
            int at = -1;
            for (String line : ls) {
                String l = line.trim();
                if (l.startsWith("remote-random")) continue;
                if (l.startsWith("remote ")) {
                    if (at < 0) at = head.size();
                    String[] p = l.split("\\s+");
                    if (p.length > 1 && p[1].equals(chosen)) pref.add(l);
                    else rest.add(l);
                } else head.add(line);
            }
            if (at < 0) return ovpn; // nessun remote: profilo intoccato
            // con il server scelto presente, gli altri non servono
            if (!pref.isEmpty()) rest.clear();
            Collections.shuffle(pref);
            Collections.shuffle(rest);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < head.size(); i++) {
                if (i == at) {
                    for (String l : pref) sb.append(l).append('\n');
                    for (String l : rest) sb.append(l).append('\n');
                }
                sb.append(head.get(i));
                if (i < head.size() - 1) sb.append('\n');
            }
            if (at >= head.size()) {
                sb.append('\n');
                for (String l : pref) sb.append(l).append('\n');
                for (String l : rest) sb.append(l).append('\n');
            }
            Log.i(TAG, "profilo VPN: prima " + chosen + " (" + pref.size()
                    + "), riserva " + rest.size());
            return sb.toString();
        } catch (Throwable t) {
            Log.e(TAG, "orderRemotes: " + t);
            return ovpn;
        }
    }

    /** Avvia la connessione nella modalita' indicata ("tunnel" o "vpn"). */
    private static void go(final Activity a, String target) {
        mode = target;
        try {   // servira' alla prossima apertura
            sp(a).edit().putString("last", target).apply();
        } catch (Throwable ignored) {}
        Log.i(TAG, "connessione: " + mode);
        updateButton(a);                    // bottone nello stato giusto
        gateStatus(a, Lang.t("vpn".equals(target)
                ? "Connessione VPN in corso..." : "Connessione tunnel in corso..."));
        final Context ctx = a.getApplicationContext();

        if ("tunnel".equals(mode)) {
            // VPN accesa: prima la spengo, poi applico i server del tunnel
            if (vpnActive(a)) {
                stopVpn(ctx);
                new Thread(new AfterStop(a), "nv-vpnstop").start();
                return;
            }
            boolean changed = applyServers(ctx, false);
            new Thread(new Probe(a, changed), "nv-probe").start();
            return;
        }
        // VPN gia' attiva: applico i server VPN e chiudo
        if (vpnActive(a)) {
            done(a, applyServers(ctx, true));
            return;
        }
        // altrimenti avvio la VPN e ne attendo l'aggancio
        startVpn(a);
        if (!waiting) {
            waiting = true;
            new Thread(new VpnWait(a), "nv-vpnwait").start();
        }
    }

    /** Connessione non riuscita: riprovare, cambiare server/modo o annullare. */
    private static void askRetry(final Activity a) {
        if (dialogUp || a.isFinishing()) return;
        final boolean tunnel = !"vpn".equals(mode);
        final String cur = chosenHost(a);
        // in VPN l'alternativa e' un altro server VPN, se esiste
        final String alt = tunnel ? null : otherHost(a);
        DialogInterface.OnClickListener h =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        dialogUp = false;
                        if (w == DialogInterface.BUTTON_POSITIVE) {
                            go(a, tunnel ? "tunnel" : "vpn");
                        } else if (w == DialogInterface.BUTTON_NEGATIVE) {
                            if (tunnel) {
                                switchTo(a, "vpn");
                            } else if (alt == null) {
                                switchTo(a, "tunnel");
                            } else {
                                sp(a).edit()
                                        .putBoolean(K_SRV_OK, true)
                                        .putString(K_SRV, alt)
                                        .putString(K_MODE, "vpn").commit();
                                reconnect(a);
                            }
                        } else if (!gateOk) {
                            // Annulla durante il gate: si entra comunque nell'app
                            done(a, true);
                        }
                    }
                };
        AlertDialog.Builder b = new AlertDialog.Builder(a)
                .setTitle(tunnel ? Lang.t("Connessione non riuscita")
                        : (label(cur) + Lang.t(" non risponde")))
                .setMessage(tunnel
                        ? Lang.t("Vuoi riprovare la connessione tunnel o passare a VPN?")
                        : (alt != null
                            ? (Lang.t("Vuoi riprovare ") + label(cur) + Lang.t(" o passare a ") + label(alt) + "?")
                            : Lang.t("Vuoi riavviare la VPN o connetterti al tunnel?")))
                .setPositiveButton(tunnel ? Lang.t("Riprova tunnel")
                        : (alt != null) ? (Lang.t("Riprova ") + label(cur))
                        : Lang.t("Riavvia VPN"), h)
                .setNeutralButton(Lang.t("Annulla"), h)
                .setCancelable(false);
        if (tunnel) b.setNegativeButton(Lang.t("Passa a VPN"), h);
        else if (alt != null)
            b.setNegativeButton(Lang.t("Passa a ") + label(alt), h);
        else b.setNegativeButton("Tunnel", h);
        show(b.create());
    }

    /** Cambio di modalita' a mano; salvato se la scelta va ricordata. */
    private static void switchTo(final Activity a, String target) {
        Log.i(TAG, "cambio: " + mode + " -> " + target);
        if (saveModeSwitch && sp(a).getBoolean(K_REMEMBER, false))
            sp(a).edit().putString(K_MODE, target).apply();
        go(a, target);
    }

    /** Bottone discreto in basso a sinistra, raggiungibile col D-pad. */
    private static void addButton(Activity a) {
        View c = a.findViewById(android.R.id.content);
        if (!(c instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) c;
        if (root.findViewWithTag(BTN_TAG) != null) { updateButton(a); return; }

        float d = a.getResources().getDisplayMetrics().density;
        final TextView btn = new TextView(a);
        btn.setTag(BTN_TAG);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setTextColor(Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        int ph = (int) (16 * d), pv = (int) (6 * d);
        btn.setPadding(ph, pv, ph, pv);
        btn.setFocusable(true);
        btn.setClickable(true);
        btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { homeButton(a); }
        });

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.LEFT);
        lp.leftMargin = (int) (24 * d);
        lp.bottomMargin = (int) (14 * d);
        root.addView(btn, lp);
        updateButton(a);

        // Controllo periodico: il bottone segue anche i cambi di stato
        // della VPN non causati dall'utente.
        ui.postDelayed(new Refresh(a, btn), 3000);
    }

    /** Stato della connessione sul bottone: verde = attiva, rosso = spenta. */
    private static void updateButton(Activity a) {
        try {
            View c = a.findViewById(android.R.id.content);
            if (!(c instanceof FrameLayout)) return;
            TextView btn = (TextView) ((FrameLayout) c).findViewWithTag(BTN_TAG);
            if (btn == null) return;                   // non montato
            if (mode == null) {
                btn.setVisibility(View.GONE);
                return;
            }
            boolean vpnOn = "tunnel".equals(mode) || vpnActive(a);
            String loginServer = chosenHost(a);
            String loginLabel = label(loginServer).toUpperCase();
            if (!loginLabel.startsWith("VPN")) loginLabel = "VPN " + loginLabel;
            btn.setText("tunnel".equals(mode) ? "TUNNEL ON" : loginLabel + (vpnOn ? " UDP ON" : " UDP OFF"));

            float d = a.getResources().getDisplayMetrics().density;
            android.graphics.drawable.StateListDrawable sd =
                    new android.graphics.drawable.StateListDrawable();
            // Focus D-pad e pressione: cornice bianca piu' spessa.
            sd.addState(new int[]{android.R.attr.state_focused}, pill(vpnOn, d, true));
            sd.addState(new int[]{android.R.attr.state_pressed}, pill(vpnOn, d, true));
            sd.addState(new int[]{}, pill(vpnOn, d, false));
            btn.setBackground(sd);

            btn.setVisibility(View.VISIBLE);
        } catch (Throwable ignored) {
            // mai far saltare il timer
        }
    }

    private static android.graphics.drawable.GradientDrawable pill(
            boolean on, float d, boolean focus) {
        android.graphics.drawable.GradientDrawable g =
                new android.graphics.drawable.GradientDrawable();
        g.setCornerRadius(18 * d);
        // Rosso = spenta; verde = connessione attiva.
        g.setColor(on ? 0xCC1E8E3E : 0xCCC62828);
        g.setStroke((int) ((focus ? 3 : 1) * d),
                focus ? Color.WHITE : (on ? 0xFF4CAF50 : 0xFFEF5350));
        return g;
    }

    /**
     * Tap sul bottone: menu col riavvio della connessione corrente, poi i
     * passaggi alle altre VPN o al tunnel (con PIN) e la disconnessione.
     */
    private static void homeButton(final Activity a) {
        if (mode == null || dialogUp) return;
        final String[] hosts = vpnHosts(a);
        final List<String> labels = new ArrayList<String>();
        final List<String> actions = new ArrayList<String>();
        AlertDialog.Builder b = new AlertDialog.Builder(a).setCancelable(true);

        if ("tunnel".equals(mode)) {
            labels.add(Lang.t("Riavvia tunnel")); actions.add("retunnel");
            if (hosts.length > 0) {
                labels.add(Lang.t("Passa a VPN")); actions.add("vpn:" + hosts[0]);
            }
            b.setTitle(Lang.t("Tunnel attivo"));
        } else {
            String cur = chosenHost(a);
            labels.add(Lang.t("Riavvia ") + label(cur)); actions.add("restart");
            for (String h : hosts) {
                if (!h.equals(cur)) {
                    labels.add(Lang.t("Passa a ") + label(h)); actions.add("vpn:" + h);
                }
            }
            labels.add(Lang.t("Passa al tunnel")); actions.add("tunnel");
            if (vpnActive(a)) { labels.add(Lang.t("Disconnetti VPN")); actions.add("disc"); }
            b.setTitle(Lang.t(vpnActive(a) ? "Connesso a " : "Non connesso a ") + label(cur));
        }
        DialogInterface.OnClickListener h =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int i) {
                        dialogUp = false;
                        if (i < 0 || i >= actions.size()) return;
                        String act = actions.get(i);
                        if ("retunnel".equals(act)) {
                            switchTo(a, "tunnel");
                        } else if ("disc".equals(act)) {
                            stopVpn(a.getApplicationContext());
                        } else if ("restart".equals(act)) {
                            reconnect(a);
                        } else {
                            // cambio di server o di modo: serve il PIN
                            pendingSrv = act.startsWith("vpn:")
                                    ? act.substring(4) : null;
                            askPin(a, act.startsWith("vpn:") ? "vpn" : "tunnel", null);
                        }
                    }
                };
        b.setItems(labels.toArray(new CharSequence[0]), h)
         .setNegativeButton(Lang.t("Annulla"), h);
        show(b.create());
    }

    /** Riavvia la VPN (spegnendola prima se attiva). */
    private static void reconnect(final Activity a) {
        if (vpnActive(a)) {
            stopVpn(a.getApplicationContext());
            new Thread(new RestartAfterStop(a), "nv-vpnrestart").start();
        } else {
            startVpn(a);
            if (!waiting) {
                waiting = true;
                new Thread(new VpnWait(a), "nv-vpnwait").start();
            }
        }
    }

    /**
     * Chiede il PIN del rivenditore (campo numerico nel dialog) per passare
     * a VPN o tunnel.
     */
    private static void askPin(final Activity a, final String to, String err) {
        if (a.isFinishing()) return;
        float d = a.getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        box.setPadding(pad, (int) (8 * d), pad, 0);
        final EditText pin = new EditText(a);
        pin.setInputType(
                android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(8)});
        pin.setHint("PIN");
        box.addView(pin, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        AlertDialog dlg = new AlertDialog.Builder(a)
                .setTitle(Lang.t("PIN richiesto"))
                .setMessage(Lang.t("Per passare ")
                        + ("vpn".equals(to)
                            ? (pendingSrv != null
                                ? ("a " + label(pendingSrv)) : Lang.t("alla VPN"))
                            : Lang.t("al tunnel"))
                        + Lang.t(" inserisci il PIN fornito dal tuo rivenditore.")
                        + (err != null ? ("\n\n" + err) : ""))
                .setView(box)
                .setPositiveButton(Lang.t("Conferma"), new PinOk(a, to, pin))
                .setNegativeButton(Lang.t("Annulla"), null)
                .setCancelable(true)
                .create();
        try {
            dialogUp = true;
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) { dialogUp = false; }
            });
            // tastiera sempre visibile
            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            dlg.show();
            pin.requestFocus();
        } catch (Throwable t) {
            dialogUp = false;
            Log.e(TAG, "askPin: " + t);
        }
    }

    /**
     * Il pannello ha scelto la modalita'. Il tunnel viene ignorato; se il
     * canale e' gia' quello chiesto non si fa nulla; altrimenti si passa
     * subito o, se non e' possibile, la richiesta resta in attesa.
     */
    static void remoteMode(Context c, final Activity a, final String want) {
        try {
            if ("tunnel".equals(want)) {
                Log.i(TAG, "cambio al tunnel dal pannello ignorato: il tunnel non c'e' piu'");
                return;
            }
            SharedPreferences s = sp(c);
            s.edit().putString(K_MODE, want).putBoolean(K_REMEMBER, true).apply();
            if (want.equals(mode) && ("tunnel".equals(want) || vpnActive(c))) {
                Log.i(TAG, "cambio dal pannello: " + want + " gia' attiva");
                return;
            }
            Log.i(TAG, "cambio dal pannello: " + mode + " -> " + want);
            // Gate non concluso o VPN in attesa: la richiesta aspetta.
            if (a == null || a.isFinishing() || !gateOk || waiting) {
                s.edit().putString(K_PENDING, want).apply();
                return;
            }
            saveModeSwitch = true;
            go(a, want);
        } catch (Throwable t) {
            Log.e(TAG, "remoteMode: " + t);
        }
    }

    /**
     * Scelta del server VPN dal pannello. Se possibile la applica subito;
     * altrimenti spegne la VPN in corso e la scelta vale dal prossimo avvio.
     */
    static void remoteServer(Context c, final Activity a, String server) {
        try {
            String want = server == null ? "" : server.trim();
            boolean known = false;
            for (String h : vpnHosts(c)) if (h.equals(want)) known = true;
            if (!known) {
                Log.i(TAG, "server dal pannello sconosciuto: " + want);
                return;
            }
            boolean same = want.equals(chosenHost(c))
                    && "vpn".equals(mode) && vpnActive(c);
            sp(c).edit().putBoolean(K_SRV_OK, true)
                    .putString(K_SRV, want)
                    .putString(K_MODE, "vpn")
                    .putBoolean(K_REMEMBER, true)
                    .commit();
            Log.i(TAG, "server dal pannello: " + want
                    + (same ? " (gia' attivo)" : ""));
            if (same) return;

            if (a != null && !a.isFinishing() && gateOk && !waiting) {
                ui.post(new UseChosen(a));
                return;
            }
            if (vpnActive(c)) stopVpn(c);
        } catch (Throwable t) {
            Log.e(TAG, "remoteServer: " + t);
        }
    }

    /** Mostra il dialog e mette il focus sul tasto positivo. */
    private static void show(AlertDialog dlg) {
        try {
            dialogUp = true;
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface d) { dialogUp = false; }
            });
            dlg.show();
            android.widget.Button ok =
                    dlg.getButton(AlertDialog.BUTTON_POSITIVE);
            if (ok != null) {
                ok.setFocusable(true);
                ok.requestFocus();
            }
        } catch (Throwable t) {
            dialogUp = false;
            Log.e(TAG, "dialog: " + t);
        }
    }

    /** Applica i server del canale scelto; ritorna true se sono
     *  cambiati. */
    private static boolean applyServers(Context ctx, boolean vpn) {
        SharedPreferences p = sp(ctx);
        String stream = vpn
                ? p.getString(K_VPN_STREAM, "http://203.0.113.10:2805/")
                : p.getString(K_TUN_STREAM, "");
        String list = vpn
                ? p.getString(K_VPN_LIST, stream)
                : p.getString(K_TUN_LIST, "");
        // Tunnel senza config mai scaricata: non riscrivo nulla.
        if (stream.length() == 0) return false;
        String before = currentServer(ctx);
        try {
            Class<?> c = Class.forName(CERT);
            JSONObject sc = new JSONObject()
                    .put("stream_server", stream);
            c.getMethod("applyServerConfig", Context.class, String.class)
                    .invoke(null, ctx, new JSONObject()
                            .put("server_config", sc).toString());
            if (list.length() > 0) {
                c.getMethod("applyLoginEndpoints", Context.class, String.class)
                        .invoke(null, ctx, new JSONObject()
                                .put("login_endpoints", list).toString());
            }
        } catch (Throwable t) {
            Log.e(TAG, "applyServers: " + t);
            return false;
        }
        boolean changed = before == null
                || !norm(before).equals(norm(stream));
        if (changed) Log.i(TAG, "server " + (vpn ? "VPN" : "tunnel")
                + ": " + before + " -> " + stream);
        syncStreamHost(ctx);
        return changed;
    }

    private static String norm(String u) {
        String s = u == null ? "" : u;
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Allinea serverUrl/serverPort in loginPrefs a host e porta del server
     * corrente (porta 80 se assente).
     */
    static void syncStreamHost(Context ctx) {
        try {
            String srv = currentServer(ctx);
            if (srv == null || srv.trim().length() == 0) return;
            URL u = new URL(srv.trim());
            String host = u.getHost();
            if (host == null || host.length() == 0) return;
            String port = String.valueOf(
                    u.getPort() > 0 ? u.getPort() : 80);
            SharedPreferences lp = ctx.getSharedPreferences("loginPrefs",
                    Context.MODE_PRIVATE);
            if (host.equals(lp.getString("serverUrl", ""))
                    && port.equals(lp.getString("serverPort", ""))) return;
            lp.edit().putString("serverUrl", host)
                    .putString("serverPort", port).apply();
            Log.i(TAG, "server canali: " + host + ":" + port);
        } catch (Throwable t) {
            Log.e(TAG, "syncStreamHost: " + t);
        }
    }

    /** Server corrente salvato dall'app, letto via reflection. */
    static String currentServer(Context ctx) {
        try {
            Class<?> cls = Class.forName("d.l.a.h.o.a");
            Object key = cls.getField("L").get(null);
            if (key == null) return null;
            return ctx.getSharedPreferences("loginPrefsserverurl",
                    Context.MODE_PRIVATE).getString((String) key, null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Dopo un heartbeat: in VPN riapplica i server VPN, altrimenti salva i
     * server del tunnel ricevuti. Ogni 30 minuti riscarica la config VPN.
     */
    public static void afterHeartbeat(Context ctx, String body) {
        if (ctx == null || body == null) return;
        try {
            appCtxForTag = ctx.getApplicationContext();
            if ("vpn".equals(mode)
                    || (mode == null && "vpn".equals(expectedMode(ctx)))) {
                applyServers(ctx, true);
            } else {
                JSONObject outer = new JSONObject(body);
                JSONObject sc = outer.optJSONObject("server_config");
                String ss = sc != null
                        ? sc.optString("stream_server", "") : "";
                String le = outer.optString("login_endpoints", "");
                SharedPreferences.Editor ed = sp(ctx).edit();
                if (ss.length() > 0) ed.putString(K_TUN_STREAM, ss);
                if (le.length() > 0) ed.putString(K_TUN_LIST, le);
                ed.apply();
            }
            syncStreamHost(ctx);
            long now = System.currentTimeMillis();
            if (now - lastCfg > CFG_REFRESH_MS) {
                lastCfg = now;
                final Context ac = ctx.getApplicationContext();
                new Thread(new Runnable() {
                    public void run() { fetchVpnConfig(ac); }
                }, "nv-vpncfg").start();
            }
        } catch (Throwable t) {
            Log.e(TAG, "afterHeartbeat: " + t);
        }
    }

    /** Modalita' attesa: richiesta pendente o scelta ricordata. */
    private static String expectedMode(Context ctx) {
        SharedPreferences s = sp(ctx);
        String pending = s.getString(K_PENDING, "");
        if (pending.length() > 0) return pending;
        return s.getBoolean(K_REMEMBER, false) ? s.getString(K_MODE, "") : "";
    }

    /** Server del tunnel dal primo pannello che risponde. */
    private static void fetchTunConfig(Context ctx) {
        for (String m : NeraRemote.panels(ctx)) try {
            String r = post(m + "/api/heartbeat",
                    "{\"username\":\"__prelogin__nera\",\"line\":\"black-e\"}");
            if (r == null) continue;
            JSONObject o = new JSONObject(r);
            if (!o.optBoolean("prelogin", false)) continue;
            JSONObject sc = o.optJSONObject("server_config");
            String ss = sc != null
                    ? sc.optString("stream_server", "") : "";
            if (ss.length() == 0) continue;
            SharedPreferences.Editor ed = sp(ctx).edit()
                    .putString(K_TUN_STREAM, ss);
            String le = o.optString("login_endpoints", "");
            if (le.length() > 0) ed.putString(K_TUN_LIST, le);
            ed.apply();
            Log.i(TAG, "server tunnel dal pannello: " + ss);
            return;
        } catch (Throwable t) {
            Log.e(TAG, "fetchTunConfig " + m + ": " + t);
        }
    }

    /**
     * Indirizzo di login per il canale scelto (o l'ultimo usato), con
     * ripiego sul server corrente e poi sul server VPN.
     */
    public static String loginServer(Context ctx) {
        try {
            SharedPreferences s = sp(ctx);
            String m = mode != null ? mode : s.getString("last", "");
            String o = "vpn".equals(m)
                    ? s.getString(K_VPN_STREAM, "")
                    : s.getString(K_TUN_STREAM, "");
            if (o.length() == 0) {
                String prof = currentServer(ctx);
                if (prof != null) o = prof;
            }
            if (o.length() == 0) {
                o = s.getString(K_VPN_STREAM,
                        "http://203.0.113.10:2805/");
            }
            return o;
        } catch (Throwable t) {
            return "http://203.0.113.10:2805/";
        }
    }

    /**
     * Lista degli indirizzi di login per il canale scelto; se vuota,
     * l'indirizzo singolo di loginServer.
     */
    public static String loginList(Context ctx) {
        try {
            SharedPreferences s = sp(ctx);
            String m = mode != null ? mode : s.getString("last", "");
            String o = "vpn".equals(m)
                    ? s.getString(K_VPN_LIST, "")
                    : s.getString(K_TUN_LIST, "");
            if (o.length() <= 0) return loginServer(ctx);
            return o;
        } catch (Throwable t) {
            return loginServer(ctx);
        }
    }

    /**
     * Profilo VPN e server canali VPN dai pannelli: si provano tutti fino
     * al primo che risponde.
     */
    private static void fetchVpnConfig(Context ctx) {
        lastCfg = System.currentTimeMillis(); // prima possibile: non riprovare in loop
        // prima il profilo VPN coi server attuali del pannello
        fetchProfile(ctx);
        for (String m : NeraRemote.panels(ctx)) try {
            String r = post(m + "/api/heartbeat",
                    "{\"username\":\"__prelogin__nera\",\"line\":\"black-d\"}");
            if (r == null) continue;
            JSONObject o = new JSONObject(r);
            if (!o.optBoolean("prelogin", false)) continue;
            JSONObject sc = o.optJSONObject("server_config");
            String ss = sc != null
                    ? sc.optString("stream_server", "") : "";
            if (ss.length() == 0) continue;
            sp(ctx).edit()
                    .putString(K_VPN_STREAM, ss)
                    .putString(K_VPN_LIST,
                            o.optString("login_endpoints", ss))
                    .apply();
            Log.i(TAG, "server VPN dal pannello: " + ss);
            return;
        } catch (Throwable t) {
            Log.e(TAG, "fetchVpnConfig " + m + ": " + t);
        }
    }

    /** Scarica il profilo VPN dal pannello e lo salva se valido. */
    private static void fetchProfile(Context ctx) {
        try {
            byte[] raw = download(NeraRemote.base(ctx) + "/api/cert/vpn_black_udp.ovpn");
            // ripiego sull'altro pannello
            if (raw == null) raw = download(NeraRemote.other(ctx) + "/api/cert/vpn_black_udp.ovpn");
            if (raw == null || raw.length < 50) return;
            String ovpn = new String(raw, "UTF-8");
            if (ovpn.indexOf("remote ") < 0) return; // non valido
            java.io.FileOutputStream fos =
                    new java.io.FileOutputStream(
                            new java.io.File(ctx.getFilesDir(), PANEL));
            fos.write(raw);
            fos.close();
            Log.i(TAG, "profilo VPN dal pannello: server " + Arrays.toString(vpnHosts(ctx)));
        } catch (Throwable t) {
            Log.e(TAG, "fetchProfile: " + t);
        }
    }

    /**
     * Aggiunge in testa al JSON dell'heartbeat il canale scelto:
     * conn_mode, vpn_srv (host se VPN) e vpn_fixed.
     */
    public static String tagBody(String body) {
        try {
            String mode = NeraConn.mode;
            if (mode == null && appCtxForTag != null)
                mode = sp(appCtxForTag).getString("last", "");
            if (mode == null || mode.length() == 0 || body == null
                    || !body.startsWith("{")) return body;
            String srv = "vpn".equals(mode) && appCtxForTag != null
                    ? chosenHost(appCtxForTag) : "";
            return "{\"conn_mode\":\"" + mode + "\",\"vpn_srv\":\""
                    + srv + "\",\"vpn_fixed\":\"1\","
                    + body.substring(1);
        } catch (Throwable t) {
            return body;
        }
    }

    /** VPN davvero attiva: rete vpn CON la nostra OpenVPNService viva. */
    static boolean vpnActive(Context c) {
        return trafficInVpn(c) && ownVpnService(c);
    }

    /** La rete attiva e' una VPN. */
    private static boolean trafficInVpn(Context c) {
        try {
            // debug: con la property la VPN risulta sempre spenta
            if ("1".equals(prop("debug.nv.vpnfail"))) return false;
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                Network n = cm.getActiveNetwork();
                NetworkCapabilities nc = n != null
                        ? cm.getNetworkCapabilities(n) : null;
                return nc != null
                        && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } else {
                NetworkInfo ni = cm.getActiveNetworkInfo();
                return ni != null && ni.getType() == ConnectivityManager.TYPE_VPN;
            }
        } catch (Throwable t) {
            return anyVpn(c);
        }
    }

    /** Il servizio OpenVPN di questa app e' in esecuzione. */
    private static boolean ownVpnService(Context c) {
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            for (android.app.ActivityManager.RunningServiceInfo si
                    : am.getRunningServices(200)) {
                if (si.service == null) continue;
                if (c.getPackageName().equals(si.service.getPackageName())
                        && "de.blinkt.openvpn.core.OpenVPNService".equals(
                                si.service.getClassName())) {
                    return true;
                }
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /** Ripiego: una qualunque rete con trasporto VPN. */
    private static boolean anyVpn(Context c) {
        try {
            if ("1".equals(prop("debug.nv.vpnfail"))) return false;
            ConnectivityManager cm = (ConnectivityManager)
                    c.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities nc = cm.getNetworkCapabilities(n);
                if (nc != null && nc.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN)) return true;
            }
        } catch (Throwable ignored) { }
        return false;
    }

    /**
     * Prepara il profilo (scaricandolo se manca), lo reimporta se e'
     * cambiato e avvia OpenVPN col profilo corrente (UUID).
     */
    private static void startVpn(Activity a) {
        try {
            final Context ctx = a.getApplicationContext();
            java.io.File scaricato = new java.io.File(ctx.getFilesDir(), PROFILE);
            java.io.File pann = new java.io.File(ctx.getFilesDir(), PANEL);
            if ((!pann.exists() || pann.length() < 50)
                    && (!scaricato.exists() || scaricato.length() < 50)) {
                // niente profilo: lo scarico al volo e lo uso subito
                byte[] raw = download(NeraRemote.base(ctx) + "/api/cert/vpn_black_udp.ovpn");
                if (raw == null)
                    raw = download(NeraRemote.other(ctx) + "/api/cert/vpn_black_udp.ovpn");
                if (raw != null) {
                    java.io.FileOutputStream fx =
                            new java.io.FileOutputStream(pann);
                    fx.write(raw);
                    fx.close();
                }
            }
            Class<?> z = Class.forName("e.a.a.d.z");
            String uuid = (String) z.getMethod("g").invoke(null);
            java.io.File prof = pann.exists() && pann.length() >= 50 ? pann : scaricato;
            String txt = prof.exists()
                    ? readAll(new java.io.FileInputStream(prof)) : null;
            if (txt != null) {
                java.io.FileOutputStream fos =
                        new java.io.FileOutputStream(
                                new java.io.File(ctx.getFilesDir(), PROFILE));
                fos.write(orderRemotes(ctx, txt).getBytes("ISO-8859-1"));
                fos.close();
            }
            // Reimporto se manca il profilo o se e' cambiato; l'hash include
            // la VPN scelta, che cambia il remote in testa.
            int hash = txt != null
                    ? (txt + "|" + chosenHost(ctx)).hashCode() : 0;
            if (txt != null && (uuid == null
                    || sp(ctx).getInt(K_CERT, 0) != hash)) {
                InputStream in = new ByteArrayInputStream(orderRemotes(ctx, txt).getBytes("UTF-8"));
                Object okImp = Class.forName(CERT)
                        .getMethod("importOvpnAndSaveUuid", Context.class,
                                InputStream.class)
                        .invoke(null, ctx, in);
                in.close();
                if (Boolean.TRUE.equals(okImp)) {
                    sp(ctx).edit().putInt(K_CERT, hash).apply();
                }
                uuid = (String) z.getMethod("g").invoke(null);
                Log.i(TAG, "profilo VPN importato: " + okImp);
            }
            if (uuid == null) {
                Log.e(TAG, "nessun profilo VPN");
                return;
            }
            Intent i = new Intent("android.intent.action.MAIN");
            i.setClassName(ctx.getPackageName(),
                    "de.blinkt.openvpn.LaunchVPN");
            i.putExtra("de.blinkt.openvpn.shortcutProfileUUID", uuid);
            i.putExtra("de.blinkt.openvpn.showNoLogWindow", true);
            a.startActivity(i);
            Log.i(TAG, "avvio VPN " + uuid);
        } catch (Throwable t) {
            Log.e(TAG, "startVpn: " + t);
        }
    }

    /** Rilancia lo splash in un task nuovo e chiude l'activity corrente. */
    private static void relaunch(Activity a) {
        try {
            Intent i = new Intent();
            i.setClassName(a.getPackageName(), SPLASH);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            a.startActivity(i);
            a.finish();
        } catch (Throwable t) {
            Log.e(TAG, "relaunch: " + t);
        }
    }

    /** Spegne la VPN collegandosi al servizio OpenVPN dell'app. */
    static void stopVpn(Context c) {
        try {
            Intent i = new Intent("de.blinkt.openvpn.START_SERVICE");
            i.setClassName(c.getPackageName(), "de.blinkt.openvpn.core.OpenVPNService");
            c.bindService(i, new android.content.ServiceConnection() {
                public void onServiceConnected(android.content.ComponentName n,
                        android.os.IBinder s) {
                    try {
                        Object ok = s.getClass()
                                .getMethod("m0", boolean.class)
                                .invoke(s, false);
                        Log.i(TAG, "stopVPN: " + ok);
                    } catch (Throwable t) {
                        Log.e(TAG, "stopVPN: " + t);
                    }
                    try { c.unbindService(this); } catch (Throwable ig) { }
                }
                public void onServiceDisconnected(android.content.ComponentName n) { }
            }, Context.BIND_AUTO_CREATE);
        } catch (Throwable t) {
            Log.e(TAG, "stopVpn: " + t);
        }
    }

    /**
     * Programma il rilancio dello splash dopo 1,5 s, chiude il task e
     * termina il processo.
     */
    private static void killAndRestart(Activity a) {
        try {
            Intent i = new Intent();
            i.setClassName(a.getPackageName(), SPLASH);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            int fl = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 23
                            ? PendingIntent.FLAG_IMMUTABLE : 0);
            PendingIntent pi = PendingIntent
                    .getActivity(a, 4711, i, fl);
            ((android.app.AlarmManager) a.getSystemService(Context.ALARM_SERVICE))
                    .set(android.app.AlarmManager.RTC,
                            System.currentTimeMillis() + 1500, pi);
            Log.i(TAG, "riavvio app per spegnere la VPN");
            a.finishAffinity();
        } catch (Throwable t) {
            Log.e(TAG, "killAndRestart: " + t);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** Server raggiungibile: richiesta a player_api con timeout breve. */
    private static boolean reachable(String server) {
        HttpURLConnection con = null;
        try {
            String u = server.endsWith("/") ? server : server + "/";
            con = (HttpURLConnection) new URL(u + "player_api.php")
                    .openConnection();
            con.setConnectTimeout(6000);
            con.setReadTimeout(6000);
            con.getResponseCode();   // qualunque risposta HTTP vale
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Paese da cloudflare trace con ip-api e ipapi.co come ripiego; salva la cache. */
    private static String country(Context ctx) {
        // debug: paese forzato dalla property
        String forced = prop("debug.nv.country");
        if (forced.length() == 2) return forced.toUpperCase();
        String cc = null, t = get("https://www.cloudflare.com/cdn-cgi/trace");
        if (t != null) {
            for (String ln : t.split("\n")) {
                if (ln.startsWith("loc=")) cc = ln.substring(4).trim();
            }
        }
        // ripiego su ip-api
        if (cc == null || cc.length() != 2) {
            String g = get("http://ip-api.com/line/?fields=countryCode");
            if (g != null && g.trim().length() == 2) cc = g.trim();
        }
        // terzo tentativo su ipapi.co
        if (cc == null || cc.length() != 2) {
            String h = get("https://ipapi.co/country/");
            if (h != null && h.trim().length() == 2) cc = h.trim();
        }
        if (cc != null && cc.length() == 2) {
            cc = cc.toUpperCase();
            sp(ctx).edit().putString(K_COUNTRY, cc).apply();
            return cc;
        }
        return sp(ctx).getString(K_COUNTRY, "");
    }

    private static String get(String u) {
        byte[] b = download(u);
        try {
            return b != null ? new String(b, "UTF-8") : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** POST JSON, risposta come testo; null su qualsiasi errore. */
    public static String post(String u, String body) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(u).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.getOutputStream().write(body.getBytes("UTF-8"));
            if (con.getResponseCode() != 200) return null;
            return new String(readAll(con.getInputStream())
                    .getBytes("ISO-8859-1"), "UTF-8");
        } catch (Throwable t) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    /** Download con timeout breve; null su errore o risposta non 200. */
    private static byte[] download(String u) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(u).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            if (con.getResponseCode() != 200) return null;
            return readAll(con.getInputStream()).getBytes("ISO-8859-1");
        } catch (Throwable t) {
            return null;
        } finally {
            if (con != null) con.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0 && bo.size() < 1048576) bo.write(b, 0, n);
        in.close();
        return bo.toString("ISO-8859-1");
    }

    /** Property di sistema per il debug; "" se assente. */
    private static String prop(String key) {
        try {
            Class<?> cls = Class.forName("android.os.SystemProperties");
            Object v = cls.getMethod("get", String.class).invoke(null, key);
            return v != null ? v.toString().trim() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    // ---- fasi eseguite in background o sul thread UI ----

    /** Inizio: spegne una VPN non confermata, legge paese e config, poi decide. */
    private static final class Begin implements Runnable {
        private final Activity activity;

        Begin(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            // VPN accesa ma mai confermata: la spengo e attendo che cada
            if (!sp(activity).getBoolean(K_SRV_OK, false) && vpnActive(activity)) {
                stopVpn(activity.getApplicationContext());
                long w0 = SystemClock.elapsedRealtime();
                // tetto 10 s
                while (trafficInVpn(activity)
                        && SystemClock.elapsedRealtime() - w0 < 10000L) {
                    try { Thread.sleep(500); } catch (Throwable ignored) { break; }
                }
                try { Thread.sleep(1500); } catch (Throwable ignored) { }
            }
            String c = country(activity);
            fetchVpnConfig(activity);
            fetchTunConfig(activity);
            ui.post(new Decide(activity, c));
        }
    }

    /** Verifica che il server del tunnel risponda, poi chiude o chiede cosa fare. */
    private static final class Probe implements Runnable {
        private final Activity activity;
        private final boolean changed;

        Probe(Activity activity, boolean changed) {
            this.activity = activity;
            this.changed = changed;
        }

        public void run() {
            String srv = currentServer(activity);
            boolean ok = !"1".equals(prop("debug.nv.tunnelfail"))
                    && srv != null && reachable(srv);
            Log.i(TAG, "tunnel " + srv + (ok ? " ok" : " NON risponde"));
            ui.post(ok ? new Done(activity, changed) : new AskRetry(activity));
        }
    }

    /** Attende fino a 20 s che la VPN risulti attiva. */
    private static final class VpnWait implements Runnable {
        private final Activity activity;

        VpnWait(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            long start = SystemClock.elapsedRealtime();
            boolean ok = false;
            while (SystemClock.elapsedRealtime() - start < VPN_WAIT_MS) {
                if (vpnActive(activity)) { ok = true; break; }
                try { Thread.sleep(500); } catch (Throwable t) { break; }
            }
            Log.i(TAG, ok ? "VPN connessa" : "VPN timeout");
            if (ok) try { Thread.sleep(1500); } catch (Throwable ignored) { }
            ui.post(new AfterWait(activity, ok));
        }
    }

    /** Dopo lo stop della VPN: attende che cada, applica i server del tunnel e chiude. */
    private static final class AfterStop implements Runnable {
        private final Activity activity;

        AfterStop(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            long w0 = SystemClock.elapsedRealtime();
            while (trafficInVpn(activity)
                    && SystemClock.elapsedRealtime() - w0 < 10000L) {
                try { Thread.sleep(500); } catch (Throwable ignored) { break; }
            }
            Log.i(TAG, trafficInVpn(activity)
                    ? "VPN ancora accesa dopo lo stop" : "VPN spenta");
            try { Thread.sleep(2000); } catch (Throwable ignored) { }
            applyServers(activity.getApplicationContext(), false);
            ui.post(new Done(activity, true));
        }
    }

    /** Dopo lo stop per il riavvio: attende che la VPN cada e poi la riaccende. */
    private static final class RestartAfterStop implements Runnable {
        private final Activity activity;

        RestartAfterStop(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            long w0 = SystemClock.elapsedRealtime();
            while (trafficInVpn(activity)
                    && SystemClock.elapsedRealtime() - w0 < 10000L) {
                try { Thread.sleep(500); } catch (Throwable ignored) { break; }
            }
            try { Thread.sleep(1000); } catch (Throwable ignored) { }
            ui.post(new StartAgain(activity));
        }
    }

    /** Aggiorna il bottone ogni 3 s finche' e' montato. */
    private static final class Refresh implements Runnable {
        private final Activity activity;
        private final View button;

        Refresh(Activity activity, View button) {
            this.activity = activity;
            this.button = button;
        }

        public void run() {
            if (activity.isFinishing() || button.getParent() == null) return;
            updateButton(activity);
            ui.postDelayed(this, 3000);
        }
    }

    /** Fine attesa VPN: applica i server VPN se connessa, altrimenti chiede cosa fare. */
    private static final class AfterWait implements Runnable {
        private final Activity activity;
        private final boolean ok;

        AfterWait(Activity activity, boolean ok) {
            this.activity = activity;
            this.ok = ok;
        }

        public void run() {
            waiting = false;
            // la modalita' puo' essere cambiata nel frattempo
            if (!"vpn".equals(mode)) return;
            updateButton(activity);
            if (ok) {
                done(activity, applyServers(activity.getApplicationContext(),
                        true));
            } else {
                askRetry(activity);
            }
        }
    }

    /** Decisione sul thread UI col paese letto. */
    private static final class Decide implements Runnable {
        private final Activity activity;
        private final String country;

        Decide(Activity activity, String country) {
            this.activity = activity;
            this.country = country;
        }

        public void run() {
            decide(activity, country);
        }
    }

    /** Chiude l'attesa sul thread UI. */
    private static final class Done implements Runnable {
        private final Activity activity;
        private final boolean changed;

        Done(Activity activity, boolean changed) {
            this.activity = activity;
            this.changed = changed;
        }

        public void run() {
            done(activity, changed);
        }
    }

    /**
     * Esito del PIN: se errato lo richiede; se giusto salva l'eventuale
     * server VPN scelto e passa al canale chiesto.
     */
    private static final class PinResult implements Runnable {
        private final Activity activity;
        private final String to;
        private final boolean ok;
        private final String err;

        PinResult(Activity activity, String to, boolean ok, String err) {
            this.activity = activity;
            this.to = to;
            this.ok = ok;
            this.err = err;
        }

        public void run() {
            if (activity.isFinishing()) return;
            if (!ok) { askPin(activity, to, err); return; }
            if ("vpn".equals(to) && pendingSrv != null) {
                sp(activity).edit()
                        .putBoolean(K_SRV_OK, true)
                        .putString(K_SRV, pendingSrv).commit();
                Log.i(TAG, "server VPN scelto: " + pendingSrv);
                pendingSrv = null;
                // gia' in VPN: serve un riavvio per usare il nuovo server
                if ("vpn".equals(mode)) {
                    reconnect(activity);
                    return;
                }
            }
            switchTo(activity, to);
        }
    }

    /** Verifica del PIN in background presso i pannelli. */
    private static final class PinCheck implements Runnable {
        private final Activity activity;
        private final String to;
        private final String pin;

        PinCheck(Activity activity, String to, String pin) {
            this.activity = activity;
            this.to = to;
            this.pin = pin;
        }

        public void run() {
            boolean ok = false;
            String err = Lang.t("Verifica del PIN non riuscita: controlla la connessione e riprova.");
            try {
                String user = activity.getSharedPreferences(
                        "loginPrefs", Context.MODE_PRIVATE).getString("username", "");
                String body = new JSONObject()
                        .put("username", user)
                        .put("pin", pin).put("to", to)
                        .toString();
                for (String m : NeraRemote.panels(activity)) {
                    String r = post(m + "/api/conn-pin/check", body);
                    if (r == null) continue;
                    JSONObject jo = new JSONObject(r);
                    ok = jo.optBoolean("ok", false);
                    err = ok ? null : jo.optString("error", Lang.t("PIN non valido"));
                    break;
                }
            } catch (Throwable t) {
                Log.e(TAG, "PIN: " + t);
            }
            Log.i(TAG, "PIN per " + to + ": " + (ok ? "ok" : err));
            ui.post(new PinResult(activity, to, ok, err));
        }
    }

    private static final class AskRetry implements Runnable {
        private final Activity activity;

        AskRetry(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            askRetry(activity);
        }
    }

    /** Applica sul thread UI il server VPN scelto dal pannello. */
    private static final class UseChosen implements Runnable {
        private final Activity activity;

        UseChosen(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            if (!activity.isFinishing()) {
                saveModeSwitch = true;
                useChosen(activity);
            }
        }
    }

    /** Conferma del PIN: se vuoto lo richiede, altrimenti avvia la verifica. */
    private static final class PinOk implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final String to;
        private final EditText field;

        PinOk(Activity activity, String to, EditText field) {
            this.activity = activity;
            this.to = to;
            this.field = field;
        }

        public void onClick(DialogInterface d, int w) {
            dialogUp = false;
            final String p = field.getText().toString().trim();
            if (p.length() == 0) {
                ui.post(new PinResult(activity, to, false, Lang.t("Inserisci il PIN.")));
                return;
            }
            new Thread(new PinCheck(activity, to, p), "nv-pin").start();
        }
    }

    /** Riaccende la VPN dopo lo stop e ne attende l'aggancio. */
    private static final class StartAgain implements Runnable {
        private final Activity activity;

        StartAgain(Activity activity) {
            this.activity = activity;
        }

        public void run() {
            if (activity.isFinishing()) return;
            startVpn(activity);
            if (!waiting) {
                waiting = true;
                new Thread(new VpnWait(activity), "nv-vpnwait").start();
            }
        }
    }
}
