/*
 * Reads the panels from the nv_panels string array resource, in the order they are tried.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.content.Context;

/** Pannelli del rivenditore, in ordine di prova: la risorsa nv_panels. */
public final class NeraRemote {

    private NeraRemote() {}

    public static String[] panels(Context c) {
        return c.getResources().getStringArray(com.dravinex.newvisionbox.R.array.nv_panels);
    }

    public static String base(Context c) {
        return panels(c)[0];
    }

    public static String other(Context c) {
        String[] p = panels(c);
        // With a single panel, other returns that same panel.
        return p[p.length > 1 ? 1 : 0];
    }
}
