/*
 * Draws card visuals without resources. parse turns SVG-style path strings into an android Path.
 * Icon fills such a path in white, scaled from a 24-unit square into its bounds. Frame paints a
 * gradient rounded card with an outer edge and an inner glowing frame, with brighter colours and
 * wider strokes when focused. The path constants are meant for Icon, which parses its string once
 * in its constructor and reuses the result on every draw.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class NeraCard {
    /**
     * Path data in the 24x24 unit space that Icon scales into its bounds.
     */
    static final String ICON_TV =
            "M21,6h-7.59l3.29,-3.29L16,2l-4,4 -4,-4 -0.71,0.71L10.59,6H3c-1.1,0 -2,0.89 -2,2v12"
                    + "c0,1.1 0.9,2 2,2h18c1.1,0 2,-0.9 2,-2V8c0,-1.11 -0.9,-2 -2,-2zM21,20H3V8h18v12zM9,10v8l7,-4z";
    static final String ICON_MOVIE =
            "M18,4l2,4h-3l-2,-4h-2l2,4h-3l-2,-4H8l2,4H7L5,4H4c-1.1,0 -1.99,0.9 -1.99,2L2,18c0,1.1 0.9,2 2,2h16"
                    + "c1.1,0 2,-0.9 2,-2V4h-4z";
    static final String ICON_SERIES =
            "M4,6L2,6v14c0,1.1 0.9,2 2,2h14v-2L4,20zM20,2L8,2c-1.1,0 -2,0.9 -2,2v12c0,1.1 0.9,2 2,2h12c1.1,0 2,-0.9 2,-2L22,4"
                    + "c0,-1.1 -0.9,-2 -2,-2zM12,14.5v-9l6,4.5z";

    private NeraCard() {
    }

    // Minimal SVG path parser supporting M, L, H, V, C and Z commands.
    static Path parse(String d) {
        Path path = new Path();
        int n = d.length();
        float[] p = new float[6];
        float x = 0, y = 0, sx = 0, sy = 0;
        // Starting as M makes numbers that come before any letter be read as a move.
        char cmd = 'M';
        int i = 0;
        while (i < n) {
            char c = d.charAt(i);
            if (Character.isLetter(c)) {
                i++;
                // Z closes the subpath and returns the current point to its start, so a following
                // relative command is measured from there.
                if (c == 'z' || c == 'Z') {
                    path.close();
                    cmd = c;
                    x = sx;
                    y = sy;
                    continue;
                }
                cmd = c;
                continue;
            }
            // Only comma and space count as separators; any other non-letter outside a number
            // gives an empty substring, and parseFloat throws NumberFormatException.
            if (c == ',' || c == ' ') {
                i++;
                continue;
            }
            int arity;
            // Everything except H, V and C reads coordinate pairs; letters with no case below,
            // such as Q or A, have their numbers read in pairs but draw nothing.
            switch (Character.toUpperCase(cmd)) {
                case 'H':
                case 'V':
                    arity = 1;
                    break;
                case 'C':
                    arity = 6;
                    break;
                default:
                    arity = 2;
                    break;
            }
            for (int k = 0; k < arity; k++) {
                while (i < n && (d.charAt(i) == ',' || d.charAt(i) == ' ')) i++;
                int s = i;
                // A number is an optional sign, digits and at most one dot, so "-2-3" splits into
                // -2 and -3 and "0.5.5" into 0.5 and .5.
                if (i < n && (d.charAt(i) == '-' || d.charAt(i) == '+')) i++;
                boolean dot = false;
                while (i < n) {
                    char ch = d.charAt(i);
                    if (Character.isDigit(ch)) {
                        i++;
                    } else if (ch == '.' && !dot) {
                        dot = true;
                        i++;
                    } else {
                        break;
                    }
                }
                p[k] = Float.parseFloat(d.substring(s, i));
            }
            boolean rel = Character.isLowerCase(cmd);
            switch (Character.toUpperCase(cmd)) {
                case 'M':
                    x = rel ? x + p[0] : p[0];
                    y = rel ? y + p[1] : p[1];
                    path.moveTo(x, y);
                    // Further pairs after a move are drawn as lines, relative when the move was
                    // relative.
                    cmd = rel ? 'l' : 'L';
                    sx = x;
                    sy = y;
                    break;
                case 'L':
                    x = rel ? x + p[0] : p[0];
                    y = rel ? y + p[1] : p[1];
                    path.lineTo(x, y);
                    break;
                case 'H':
                    x = rel ? x + p[0] : p[0];
                    path.lineTo(x, y);
                    break;
                case 'V':
                    y = rel ? y + p[0] : p[0];
                    path.lineTo(x, y);
                    break;
                case 'C':
                    // For relative c, all three points are offsets from the point before the
                    // curve: at (2,2), c1,1 2,2 3,3 gives cubicTo(3,3, 4,4, 5,5) and leaves the
                    // current point at (5,5).
                    float ox = rel ? x : 0, oy = rel ? y : 0;
                    path.cubicTo(ox + p[0], oy + p[1], ox + p[2], oy + p[3], ox + p[4], oy + p[5]);
                    x = ox + p[4];
                    y = oy + p[5];
                    break;
            }
        }
        return path;
    }

    
    static final class Icon extends Drawable {
        private final Path src;
        private final Path out = new Path();
        private final Matrix m = new Matrix();
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

        Icon(String d) {
            src = parse(d);
            // Even-odd filling makes closed inner shapes cut holes in the outer ones.
            src.setFillType(Path.FillType.EVEN_ODD);
            p.setColor(0xFFFFFFFF);
            p.setStyle(Paint.Style.FILL);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The path is scaled evenly by the shorter side and centred: bounds of 100x60 give a
            // scale of 2.5, a 60x60 icon and offsets of 20 on x and 0 on y.
            float sc = Math.min(b.width(), b.height()) / 24f;
            m.setScale(sc, sc);
            m.postTranslate(b.left + (b.width() - 24f * sc) / 2f,
                    b.top + (b.height() - 24f * sc) / 2f);
            // The transformed copy goes into the reused out path, leaving src untouched for the
            // next draw.
            src.transform(m, out);
            canvas.drawPath(out, p);
        }

        @Override
        public void setAlpha(int a) {
            p.setAlpha(a);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            p.setColorFilter(cf);
            invalidateSelf();
        }
    }

    
    static final class Frame extends Drawable {
        /**
         * Pixels per dp, multiplied into every inset, radius and stroke width.
         */
        private final float dp;
        private final boolean focused;
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();

        Frame(float dp, boolean focused) {
            this.dp = dp;
            this.focused = focused;
            edge.setStyle(Paint.Style.STROKE);
            edge.setStrokeWidth(1.5f * dp);
            edge.setColor(focused ? 0xFFD0DCFF : 0x998A9CC8);
            glow.setStyle(Paint.Style.STROKE);
            glow.setStrokeWidth((focused ? 6f : 4f) * dp);
            glow.setColor(focused ? 0xCC518BFF : 0x80518BFF);
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth((focused ? 2f : 1.3f) * dp);
            line.setColor(0xFFFFFFFF);
        }

        @Override
        protected void onBoundsChange(Rect b) {
            // The gradient runs diagonally from the top-left to the bottom-right of the new
            // bounds, so it is rebuilt whenever the bounds change.
            fill.setShader(new LinearGradient(b.left, b.top, b.right, b.bottom,
                    focused ? new int[]{0x662A3566, 0x66141C44}
                            : new int[]{0x261C2346, 0x330A1028},
                    null, Shader.TileMode.CLAMP));
        }

        @Override
        public void draw(Canvas c) {
            Rect b = getBounds();
            float inset = 1f * dp;
            // With dp 2 and bounds 0..200, the outer rectangle spans 2..198 with radius 28, and
            // the inner one below spans 16..184 with radius 16.
            r.set(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            // Fill comes before edge, and glow before line, so each stroke is painted over what
            // lies beneath it.
            c.drawRoundRect(r, 14 * dp, 14 * dp, fill);
            c.drawRoundRect(r, 14 * dp, 14 * dp, edge);
            float i2 = 8f * dp;
            r.set(b.left + i2, b.top + i2, b.right - i2, b.bottom - i2);
            c.drawRoundRect(r, 8 * dp, 8 * dp, glow);
            c.drawRoundRect(r, 8 * dp, 8 * dp, line);
        }

        @Override
        public void setAlpha(int a) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            // The one filter goes to all four paints, so the whole frame is tinted together.
            fill.setColorFilter(cf);
            edge.setColorFilter(cf);
            glow.setColorFilter(cf);
            line.setColorFilter(cf);
            invalidateSelf();
        }
    }
}
