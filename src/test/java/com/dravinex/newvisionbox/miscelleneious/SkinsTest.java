/*
 * Runs the skin settings on the emulated TV from end to end. It picks plain, animated and team
 * skins from the Skin dialog and checks how the dashboard views are recoloured or dressed. It then
 * sets a badge image from the Download folder and a background image from a web link, removes
 * both, and goes back to the original skin.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravinex.newvisionbox.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

public class SkinsTest extends TvTest {

    /**
     * Finds the list of whichever dialog is in front, by android.R.id.list or else as an
     * AlertDialog's list view, and returns its checked row, which is the skin currently selected.
     */
    private int checked() {
        return ((ListView) tv.dialog().findViewById(android.R.id.list) != null
                ? (ListView) tv.dialog().findViewById(android.R.id.list)
                : ((android.app.AlertDialog) tv.dialog()).getListView()).getCheckedItemPosition();
    }

    @Test
    public void skinsRecolourTheAppAndTeamsDressTheDashboard() throws Exception {
        toDashboard();
        // These views are fetched once and read after each skin change, so the checks expect the
        // dashboard's existing views to be recoloured in place.
        TextView accent = tv.front().findViewById(R.id.epg_now);
        TextView white = tv.front().findViewById(R.id.epg);
        View page = tv.front().findViewById(R.id.main_layout);
        tv.exec("tap Impostazioni").exec("wait 0.5").exec("tap Skin:");
        assertEquals(0, checked());
        assertTrue(tv.shows("Scegli immagine stemma"));
        assertTrue(tv.shows("Stile sfondo squadre: Maglia"));
        // Matrix recolours the accent text to 0xFF00FF46, the same value NeraSkin.transform gives
        // for 0xFF518BFF. It keeps white text white and puts a colour filter on the page
        // background.
        tv.exec("tap \u26a1 Matrix").exec("back").exec("wait 0.5");
        assertEquals(0xFF00FF46, accent.getCurrentTextColor());
        assertEquals(0xFFFFFFFF, white.getCurrentTextColor());
        assertTrue(page.getBackground().getColorFilter() != null);

        tv.exec("tap Impostazioni").exec("tap Skin:");
        assertEquals(2, checked());
        tv.exec("tap RGB Gaming").exec("back").exec("wait 0.3");
        // RGB Gaming animates: the filter seen after 0.3 s is no longer the same object one second
        // later.
        Object before = page.getBackground().getColorFilter();
        tv.exec("wait 1");
        assertNotSame(before, page.getBackground().getColorFilter());
        tv.exec("tap Impostazioni").exec("tap Skin:");
        assertEquals(10, checked());
        // Team skins sit in a country submenu: after Union Berlino is chosen, the main list checks
        // the Germania row at 12, and the Germania list checks row 17.
        tv.exec("tap \u26bd Squadre Germania").exec("tap Union Berlino").exec("tap Skin:");
        assertEquals(12, checked());
        tv.exec("tap \u26bd Squadre Germania");
        assertEquals(17, checked());
        tv.exec("back").exec("tap Skin:").exec("tap Stile sfondo squadre: Maglia");
        assertEquals("Stile sfondo squadre: Esplosione", ShadowToast.getTextOfLatestToast());
        // While Settings is in front, no team badge is found; it appears on the dashboard's decor
        // view after going back.
        assertFalse(tv.front().findViewById(android.R.id.content).getRootView().findViewWithTag("nv_team_badge") != null);
        tv.exec("back").exec("wait 0.5");
        View decor = tv.front().getWindow().getDecorView();
        assertTrue(((ImageView) decor.findViewWithTag("nv_team_badge")).getDrawable() instanceof NeraSkin.Badge);
        assertEquals("UNION BERLINO", ((TextView) decor.findViewWithTag("nv_team_badge_name")).getText().toString());
        assertTrue(tv.front().findViewById(R.id.main_layout).getBackground() instanceof NeraSkin.BgDrawable);

        // An empty Download folder gives a toast. Once the logo is copied in as stemma.png, it can
        // be picked and saved as the badge.
        tv.exec("tap Impostazioni").exec("tap Skin:").exec("tap Scegli immagine stemma").exec("tap Cartella Download");
        assertEquals("Nessuna immagine nella cartella Download", ShadowToast.getTextOfLatestToast());
        tv.exec("copy stubs/host/res/drawable/logo.png Download/stemma.png");
        tv.exec("tap Skin:").exec("tap Scegli immagine stemma").exec("tap Cartella Download").exec("tap stemma.png");
        assertEquals("Stemma salvato: lo vedi nella schermata principale", ShadowToast.getTextOfLatestToast());
        tv.exec("tap Skin:");
        assertTrue(tv.shows("Rimuovi immagine stemma"));
        tv.exec("tap Rimuovi immagine stemma");
        assertEquals("Immagine stemma rimossa", ShadowToast.getTextOfLatestToast());

        // A sparse 21 MiB file served on port 8782 is the large download that must fail; the
        // drawable folder served on 8781 provides the small logo.
        File big = new File(Files.createTempDirectory("web").toFile(), "big.png");
        try (RandomAccessFile r = new RandomAccessFile(big, "rw")) {
            r.setLength(21L * 1024 * 1024);
        }
        tv.exec("serve 8781 stubs/host/res/drawable").exec("serve 8782 " + big.getParent());
        // Only http and https links are accepted, so an ftp link is refused.
        tv.exec("tap Skin:").exec("tap Scegli immagine di sfondo").exec("tap Link internet").exec("type ftp://127.0.0.1/logo.png").exec("tap Scarica");
        assertEquals("Il link deve iniziare con http:// o https://", ShadowToast.getTextOfLatestToast());
        tv.exec("tap Skin:").exec("tap Scegli immagine di sfondo").exec("tap Link internet").exec("type http://127.0.0.1:8782/big.png").exec("tap Scarica").exec("wait 2");
        assertEquals("Download non riuscito: controlla il link", ShadowToast.getTextOfLatestToast());
        // The logo is requested under moved/ rather than at its plain path, and it must still be
        // saved.
        tv.exec("tap Skin:").exec("tap Scegli immagine di sfondo").exec("tap Link internet").exec("type http://127.0.0.1:8781/moved/logo.png").exec("tap Scarica").exec("wait 2");
        assertEquals("Sfondo salvato", ShadowToast.getTextOfLatestToast());
        tv.exec("back").exec("wait 0.5");
        assertTrue(tv.front().findViewById(R.id.main_layout).getBackground() instanceof NeraSkin.BgDrawable);

        // Removing the background and going back to the original skin undoes the changes checked
        // above: no BgDrawable, the accent back to 0xFF518BFF, no colour filter and no badge.
        tv.exec("tap Impostazioni").exec("tap Skin:").exec("tap Rimuovi immagine di sfondo").exec("tap Skin:").exec("tap Blu (originale)").exec("back").exec("wait 0.5");
        assertFalse(tv.front().findViewById(R.id.main_layout).getBackground() instanceof NeraSkin.BgDrawable);
        assertEquals(0xFF518BFF, accent.getCurrentTextColor());
        assertTrue(page.getBackground().getColorFilter() == null);
        assertTrue(tv.front().getWindow().getDecorView().findViewWithTag("nv_team_badge") == null);

        tv.exec("tap Impostazioni").exec("tap Skin:").exec("tap Scegli immagine stemma").exec("tap Galleria");
        // The gallery pick completes at once here, and the file is named after the skin now
        // selected, 0.
        assertEquals("Stemma salvato: lo vedi nella schermata principale", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(tv.front().getFilesDir(), "nv_badge_0.png").exists());
        assertNotEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list().length);
    }
}
