/*
 * Checks NeraSkin's rules directly instead of through screens. Its private static methods are
 * reached by reflection, and the skin id is written to preference file nv_skin_prefs under
 * nv_skin. Native graphics mode makes the bitmaps real, and the it-rIT qualifier gives Italian
 * labels.
 */
package com.dravinex.newvisionbox.miscelleneious;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorMatrix;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "it-rIT")
public class SkinRulesTest {

    private final Context c = RuntimeEnvironment.getApplication();

    /**
     * Looks the method up by its exact parameter types and invokes it with a null receiver, so the
     * method must be static; an exception thrown inside arrives wrapped in
     * InvocationTargetException.
     */
    private Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = NeraSkin.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /**
     * commit writes synchronously, so loadSkin reads the new id.
     */
    private void skin(int s) throws Exception {
        c.getSharedPreferences("nv_skin_prefs", 0).edit().putInt("nv_skin", s).commit();
        call("loadSkin", new Class<?>[]{Context.class}, c);
    }

    private String label() throws Exception {
        TextView tv = new TextView(c);
        call("updateLabel", new Class<?>[]{TextView.class, Context.class}, tv, c);
        return tv.getText().toString();
    }

    /**
     * Applies the RGB rows of the 4x5 row-major ColorMatrix array (indices 0-2, 5-7 and 10-12),
     * leaving out alpha and the offset column and not clamping.
     */
    private static int[] apply(float[] m, int r, int g, int b) {
        return new int[]{Math.round(m[0] * r + m[1] * g + m[2] * b), Math.round(m[5] * r + m[6] * g + m[7] * b),
                Math.round(m[10] * r + m[11] * g + m[12] * b)};
    }

    @Test
    public void retiredAndBadSkinsReadAsTheOriginalBlue() throws Exception {
        // Skin 3 falls back to the original, and so does the out-of-range 99: transform returns
        // its input untouched, alpha included.
        skin(3);
        assertEquals(0x12345678, NeraSkin.transform(0x12345678));
        assertEquals("Skin:  Blu (originale)   \u25be", label());
        skin(99);
        assertEquals("Skin:  Blu (originale)   \u25be", label());
        skin(8);
        assertEquals("Skin:  \u26a1 Matrix   \u25be", label());
        // Matrix turns the original accent 0xFF518BFF green but leaves grey and translucent white
        // as they were.
        assertEquals(0xFF00FF46, NeraSkin.transform(0xFF518BFF));
        assertEquals(0xFF808080, NeraSkin.transform(0xFF808080));
        assertEquals(0x80FFFFFF, NeraSkin.transform(0x80FFFFFF));
        skin(84);
        assertEquals("Skin:  \u26bd Union Berlino   \u25be", label());
        // Puts the stored and loaded skin back to 0.
        skin(0);
    }

    @Test
    public void duoMatricesMoveTheAppsColoursToTheSchemes() {
        // Skin 0 gives exactly the identity matrix, with a tolerance of 0.
        assertArrayEquals(new ColorMatrix().getArray(), NeraSkin.buildMatrix(0).getArray(), 0f);
        float[] m = NeraSkin.buildMatrix(7).getArray();
        // Skin 7 maps the dark background 0x0F1328 (15,19,40) and the accent 0x518BFF (81,139,255)
        // to its own colours, and keeps white white.
        assertArrayEquals(new int[]{45, 8, 70}, apply(m, 15, 19, 40));
        assertArrayEquals(new int[]{255, 40, 170}, apply(m, 81, 139, 255));
        assertArrayEquals(new int[]{255, 255, 255}, apply(m, 255, 255, 255));
    }

    @Test
    public void ownImagesAreKeptPerSkinAndScaledDown() throws Exception {
        c.getSharedPreferences("nv_skin_prefs", 0).edit().putInt("nv_skin", 23).commit();
        // The file names carry the stored skin id, here 23, with PNG for kind 0 (the badge) and
        // JPEG for kind 1 (the background).
        File badge = (File) call("imgFile", new Class<?>[]{Context.class, int.class}, c, 0);
        File bg = (File) call("imgFile", new Class<?>[]{Context.class, int.class}, c, 1);
        assertEquals("nv_badge_23.png", badge.getName());
        assertEquals("nv_bg_23.jpg", bg.getName());

        File src = new File(c.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Class<?>[] types = {Context.class, Uri.class, int.class};
        assertEquals(true, call("saveImage", types, c, Uri.fromFile(src), 0));
        assertEquals(true, call("saveImage", types, c, Uri.fromFile(src), 1));
        Bitmap b = BitmapFactory.decodeFile(badge.getPath());
        // The 3000x1000 source is scaled down with its ratio kept: the badge to 256 wide, and
        // 1000*256/3000 = 85.3 gives 85 high; the background to 1280 wide.
        assertEquals(256, b.getWidth());
        assertEquals(85, b.getHeight());
        assertEquals(1280, BitmapFactory.decodeFile(bg.getPath()).getWidth());
    }
}
