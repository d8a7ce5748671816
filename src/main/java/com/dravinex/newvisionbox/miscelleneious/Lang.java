package com.dravinex.newvisionbox.miscelleneious;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * Lingua dell'interfaccia: l'italiano e' la lingua di partenza; su un dispositivo in un'altra
 * lingua i testi vengono dalla tabella assets/lang/en.txt (una riga "italiano TAB inglese").
 */
public final class Lang {

    private static HashMap<String, String> en;

    private Lang() {}

    static boolean italian() {
        return "it".equals(Locale.getDefault().getLanguage());
    }

    public static Locale locale() {
        return italian() ? Locale.ITALIAN : Locale.ENGLISH;
    }

    /** Il testo nella lingua del dispositivo; senza traduzione resta quello italiano. */
    public static String t(String it) {
        if (it == null || italian()) return it;
        String e = table().get(it);
        return e != null ? e : it;
    }

    /** "mancano N min" */
    public static String left(long minutes) {
        return italian() ? "mancano " + minutes + " min" : minutes + " min left";
    }

    private static synchronized HashMap<String, String> table() {
        if (en != null) return en;
        HashMap<String, String> m = new HashMap<>();
        Context c = MyApplication.getAppContext();
        if (c == null) return m;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                c.getAssets().open("lang/en.txt"), "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0) m.put(unescape(line.substring(0, tab)), unescape(line.substring(tab + 1)));
            }
        } catch (Exception e) {
            Log.e("Lang", "en.txt: " + e);
        }
        en = m;
        return m;
    }

    private static String unescape(String s) {
        return s.replace("\\n", "\n");
    }
}
