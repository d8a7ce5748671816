package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

/**
 * Punto d'incontro del livello: ogni schermata ripresa passa da qui a profili ed eventi; la
 * dashboard anche a restyle, Continua a guardare e connessione. Tiene anche la riga di pillole in
 * alto a destra.
 */
public final class NeraHub {

    private static final String TAG = "NeraHub";
    private static final String TOP_TAG = "nv_top";

    private static WeakReference<Activity> resumed;

    private NeraHub() {}

    public static void onResumed(Activity a) {
        resumed = new WeakReference<>(a);
        try { NeraProfili.onResumed(a); } catch (Throwable t) { Log.e(TAG, "profili: " + t); }
        try { NeraEventi.onResumed(a); } catch (Throwable t) { Log.e(TAG, "eventi: " + t); }
        if (!a.getClass().getName().endsWith(".NewDashboardActivity")) return;
        try { NeraDash.apply(a); } catch (Throwable t) { Log.e(TAG, "dash: " + t); }
        try { NeraCW.onResumed(a); } catch (Throwable t) { Log.e(TAG, "cw: " + t); }
        try { NeraConn.onDashboard(a); } catch (Throwable t) { Log.e(TAG, "conn: " + t); }
    }

    public static void onPaused(Activity a) {
        if (resumed != null && resumed.get() == a) resumed = null;
    }

    /** La schermata che ha installato il livello non riceve il suo primo resume: lo faccio qui. */
    public static final class FirstHome implements Runnable {
        private final WeakReference<Activity> act;

        public FirstHome(Activity a) {
            act = new WeakReference<>(a);
        }

        @Override public void run() {
            Activity a = act.get();
            if (a == null || a.isFinishing() || (resumed != null && resumed.get() == a)) return;
            onResumed(a);
        }
    }

    /** Mette v nella riga in alto a destra, in ordine di slot; sostituisce una view con lo stesso tag. */
    public static void addTop(Activity a, View v, int slot) {
        View c = a.findViewById(android.R.id.content);
        if (!(c instanceof FrameLayout)) return;
        FrameLayout root = (FrameLayout) c;
        LinearLayout row = (LinearLayout) root.findViewWithTag(TOP_TAG);
        if (row == null) {
            float d = a.getResources().getDisplayMetrics().density;
            row = new LinearLayout(a);
            row.setTag(TOP_TAG);
            row.setOrientation(LinearLayout.HORIZONTAL);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) (32 * d), Gravity.TOP | Gravity.END);
            lp.topMargin = (int) (12 * d);
            lp.rightMargin = (int) (24 * d);
            root.addView(row, lp);
        }
        for (int i = row.getChildCount() - 1; i >= 0; i--) {
            if (v.getTag() != null && v.getTag().equals(row.getChildAt(i).getTag())) row.removeViewAt(i);
        }
        slots.put(v, slot);
        int at = 0;
        while (at < row.getChildCount() && slots.get(row.getChildAt(at)) <= slot) at++;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.leftMargin = (int) (8 * a.getResources().getDisplayMetrics().density);
        row.addView(v, at, lp);
    }

    private static final WeakHashMap<View, Integer> slots = new WeakHashMap<>();
}
