package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.WeakHashMap;

/**
 * Restyles the home dashboard: framed cards with vector icons, an optional gradient background,
 * resized card and EPG rows. Cosmetic only; errors are logged and ignored.
 */
public final class NeraDash {
    private NeraDash() {}

    private static final String CARD_TAG = "nv_card";
    private static final String TAG = "NeraDash";
    // views already restyled, so repeated calls don't stack changes
    private static final WeakHashMap<View, Boolean> styled = new WeakHashMap<>();

    public static void apply(Activity a) {
        try {
            View root = find(a, "main_layout");
            if (root == null) return;

            // skin preference; values 1-6 are treated as 0 (original)
            int skin = a.getSharedPreferences("nv_skin_prefs", Context.MODE_PRIVATE).getInt("nv_skin", 0);
            // Only values outside 0..6 (negative or 7 and up) reach the gradient branch below.
            if (skin >= 1 && skin < 7) skin = 0;

            // ── skin 0: original (existing photo or the dashboard_background image) ──
            // ── other skins: replace a photo or missing background with a dark gradient ──
            Drawable existing = root.getBackground();
            if (skin == 0) {
                // A photo background is kept as is. Anything else is replaced by the
                // dashboard_background drawable, if the package has one (getIdentifier returns 0
                // when it doesn't).
                if (!(existing instanceof BitmapDrawable)) {
                    int bgRes = a.getResources().getIdentifier("dashboard_background", "drawable", a.getPackageName());
                    if (bgRes != 0) root.setBackgroundResource(bgRes);
                }
                root.setTag("nv_orig");
            } else if (existing instanceof BitmapDrawable || existing == null) {
                // Reached only for a photo or no background. Any other existing drawable, such as
                // a plain colour, is left untouched.
                GradientDrawable bgDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                        new int[]{0xFF0E1430, 0xFF070C22, 0xFF01061B});
                root.setBackground(bgDrawable);
                root.setTag("nv_bg");
            }

            // hide the Settings, Radio and Recordings entries and centre the row that held them
            View deckRow = null;
            for (String id : new String[]{"settings", "llRadio", "llRecordings", "recording", "iv_radio", "iv_recording"}) {
                View v = find(a, id);
                if (v == null) continue;
                v.setVisibility(View.GONE);
                // Only the parent of the first hidden entry found in a LinearLayout is centred.
                // Entries sitting in other rows are hidden, but their rows keep their gravity.
                if (deckRow == null && v.getParent() instanceof LinearLayout) deckRow = (View) v.getParent();
            }
            if (deckRow instanceof LinearLayout) {
                ((LinearLayout) deckRow).setGravity(Gravity.CENTER);
            }

            // ── feature cards: Live TV, Movies, Series ──
            View live = find(a, "live_tv");
            View movies = find(a, "on_demand");
            View series = find(a, "catch_up");
            if (live != null && movies != null && series != null) {
                // Compares parent identity, not layout type, so the panes must share the exact
                // same parent view.
                if (live.getParent() == movies.getParent() && movies.getParent() == series.getParent()) {
                    // all three are sibling panes in one row → equal weights
                    equalWeight(live, movies, series);
                    // With weightSum 0 the row uses the sum of its children's weights, so the
                    // equal weights give equal thirds.
                    if (live.getParent() instanceof LinearLayout) {
                        ((LinearLayout) live.getParent()).setWeightSum(0f);
                    }
                } else if (movies.getParent() == series.getParent() && movies.getParent() instanceof View
                        && ((View) movies.getParent()).getParent() == live.getParent()) {
                    // Movies+Series share a nested row next to Live TV: Live TV weight 1, nested row
                    // weight 2, split equally between Movies and Series
                    View bottomRow = (View) movies.getParent();
                    setWeight(live, 1f);
                    setWeight(bottomRow, 2f);
                    equalWeight(movies, series);
                    // weightSum 0 so the weights alone decide the ratio
                    if (bottomRow instanceof LinearLayout) ((LinearLayout) bottomRow).setWeightSum(0f);
                    if (live.getParent() instanceof LinearLayout) ((LinearLayout) live.getParent()).setWeightSum(0f);
                }
                styleCard(a, live, NeraCard.ICON_TV);
                styleCard(a, movies, NeraCard.ICON_MOVIE);
                styleCard(a, series, NeraCard.ICON_SERIES);
                // the Live TV status bar takes the Movies bar's text size and icon; all three bars fit their row
                sameBar(a, "tv_last_updated_live", "tv_last_updated_movies");
                for (String id : new String[]{"tv_last_updated_live", "tv_last_updated_movies", "tv_last_updated_series"}) {
                    fitBar(a, id);
                }
                // rebalance the card and EPG rows
                resizeRows(a, live);
            }
        } catch (Throwable e) {
            // Throwable is caught, so a failure leaves whatever was already restyled in place and
            // skips the rest.
            Log.e(TAG, "apply: " + e);
        }
    }

    // ── card: frame (highlighted when focused/pressed) + vector icon at left, label shrunk to fit ──
    private static void styleCard(Activity a, View card, String pathData) {
        float dp = a.getResources().getDisplayMetrics().density;
        // The frame is set once per card view. The WeakHashMap drops entries when a view is
        // collected, so a recreated layout gets restyled.
        if (!styled.containsKey(card)) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[]{android.R.attr.state_focused}, new NeraCard.Frame(dp, true));
            states.addState(new int[]{android.R.attr.state_pressed}, new NeraCard.Frame(dp, true));
            states.addState(new int[]{}, new NeraCard.Frame(dp, false));
            card.setBackground(states);
            styled.put(card, Boolean.TRUE);
        }

        // label is the first bold text in the card; fall back to the biggest visible text
        TextView label = firstBoldText(card);
        if (label == null) label = largestText(card, null);
        if (label == null || !(label.getParent() instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) label.getParent();
        // A tagged icon already in the row means this card was done on an earlier call. Skipping
        // here keeps icons and label changes from stacking.
        for (int i = 0; i < row.getChildCount(); i++) if (CARD_TAG.equals(row.getChildAt(i).getTag())) return;

        ImageView icon = new ImageView(a);
        icon.setTag(CARD_TAG);
        icon.setImageDrawable(new NeraCard.Icon(pathData));
        int isz = (int) (40 * dp);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(isz, isz);
        ip.gravity = Gravity.CENTER_VERTICAL;
        ip.setMargins((int) (22 * dp), 0, 0, 0);
        // Inserted at index 0 so the icon sits left of the label.
        row.addView(icon, 0, ip);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        lp.gravity = Gravity.CENTER_VERTICAL;
        lp.setMargins((int) (6 * dp), 0, (int) (12 * dp), 0);
        label.setLayoutParams(lp);
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
        label.setSingleLine(true);
        // Posted because the label has no width until the next layout pass.
        label.post(new FitTitle(label, icon, dp));

        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, 0, 0, (int) (18 * dp));     // lift the title above the card bottom edge
    }

    // Once the label has a width (retrying up to 10 times, 200ms apart), closes a wide icon gap
    // and, if the title still overflows, scales the text down to fit, never below 14dp.
    private static final class FitTitle implements Runnable {
        private final TextView label; private final View icon; private final float dp; private int tries;
        FitTitle(TextView label, View icon, float dp) { this.label = label; this.icon = icon; this.dp = dp; }
        @Override public void run() {
            try {
                int avail = label.getWidth() - label.getPaddingLeft() - label.getPaddingRight();
                // Counts only zero-width attempts: at most 9 delayed retries, about 1.8s, before
                // giving up.
                if (avail <= 0) { if (++tries < 10) label.postDelayed(this, 200); return; }
                android.text.TextPaint p = label.getPaint();
                float tw = p.measureText(String.valueOf(label.getText()));
                if (tw <= avail) return;                       // fits
                if (icon != null && icon.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                    LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) icon.getLayoutParams();
                    // Closing the gap is tried once, since the margin is then 10dp. The label is
                    // re-measured after relayout before any text shrinking.
                    if (ip.leftMargin > (int) (dp * 10)) {     // close the wide icon→text gap
                        ip.setMargins((int) (dp * 10), 0, 0, 0);
                        icon.setLayoutParams(ip);
                        label.post(this);
                        return;
                    }
                }
                // Example: 60px text, 300px available, 400px measured gives 60*300/400*0.97 =
                // 43.65px. The 3% slack absorbs rounding in measurement. At density 2 the floor is
                // 28px.
                float scaled = label.getTextSize() * avail / tw * 0.97f;   // last resort: shrink to fit width
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(scaled, dp * 14));
            } catch (Throwable ignored) {
            }
        }
    }

    // Once: splits the weight between the card row and the EPG row 70/30 and widens each tile's
    // side margins by 14dp. Then shrinks the EPG children (images to the given factor, text to 90%);
    // shrink marks each view, so already shrunk views are left alone.
    private static void resizeRows(Activity a, View live) {
        View epg = find(a, "epg");
        if (epg == null || !(live.getParent() instanceof View) || !(epg.getParent() instanceof View)) return;
        View cardRow = (View) live.getParent();     // the Live TV/Movies/Series row
        View epgRow  = (View) epg.getParent();
        // The weights only divide space when both rows sit in the same parent.
        if (cardRow.getParent() != epgRow.getParent()) return;   // not siblings — bail safely

        // Marked before the change, so a failure partway through is not retried, and later calls
        // can't add another 14dp to the margins.
        if (!styled.containsKey(cardRow)) {          // apply the column resize once
            styled.put(cardRow, Boolean.TRUE);
            ViewGroup.LayoutParams lp = cardRow.getLayoutParams();
            ViewGroup.LayoutParams ep = epgRow.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams && ep instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
                LinearLayout.LayoutParams lep = (LinearLayout.LayoutParams) ep;
                // Example: weights 1 and 1 become 1.4 and 0.6. If both weights are 0 the total is
                // 0 and both stay 0, so the split has no effect.
                float total = llp.weight + lep.weight;
                llp.weight = total * 0.70f;   // tile column ≈ 70%
                lep.weight = total * 0.30f;   // EPG column ≈ 30%
                cardRow.setLayoutParams(llp);
                epgRow.setLayoutParams(lep);
            }
            // bigger tile gap: widen each tile's margins
            float d = a.getResources().getDisplayMetrics().density;
            // The tiles are looked up again, and a missing one is simply skipped.
            View[] tiles = {live, find(a, "on_demand"), find(a, "catch_up")};
            for (View tile : tiles) {
                if (tile == null || !(tile.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) continue;
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) tile.getLayoutParams();
                int extra = (int) (14 * d);          // +14dp each side = bigger gap
                mp.leftMargin += extra; mp.rightMargin += extra;
                tile.setLayoutParams(mp);
            }
        }

        if (epgRow instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) epgRow;
            // shrink marks every view it visits, so repeated calls leave those views alone. Only
            // children added since the last call get shrunk.
            for (int i = 0; i < g.getChildCount(); i++) shrink(g.getChildAt(i), 0.75f);
        }
    }

    // The live bar takes the movie bar's text size; if their icons differ in size, the live icon
    // takes the movie icon's size and padding. No-op when a view is missing.
    private static void sameBar(Activity a, String liveId, String movieId) {
        View liveV = find(a, liveId), movieV = find(a, movieId);
        if (!(liveV instanceof TextView) || !(movieV instanceof TextView)) return;
        ((TextView) liveV).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView) movieV).getTextSize());
        if (!(liveV.getParent() instanceof ViewGroup)
                || !(movieV.getParent() instanceof ViewGroup)) return;
        ViewGroup liveBar = (ViewGroup) liveV.getParent();
        ViewGroup movieBar = (ViewGroup) movieV.getParent();
        View liveIc = null, movIc = null;
        for (int i = 0; i < liveBar.getChildCount(); i++) {
            // If the bar holds several images, the last ImageView is the one used.
            if (liveBar.getChildAt(i) instanceof ImageView) liveIc = liveBar.getChildAt(i);
        }
        for (int i = 0; i < movieBar.getChildCount(); i++) {
            if (movieBar.getChildAt(i) instanceof ImageView) movIc = movieBar.getChildAt(i);
        }
        if (liveIc == null || movIc == null) return;
        ViewGroup.LayoutParams lp = liveIc.getLayoutParams();
        ViewGroup.LayoutParams mp = movIc.getLayoutParams();
        // Padding is copied only when the sizes differ, so icons of matching size keep their own
        // padding.
        if (lp.width != mp.width || lp.height != mp.height) { lp.width = mp.width; lp.height = mp.height; liveIc.setLayoutParams(lp); liveIc.setPadding(movIc.getPaddingLeft(), movIc.getPaddingTop(), movIc.getPaddingRight(), movIc.getPaddingBottom()); }
    }

    // last-updated bar: the text takes the remaining width on one line (ellipsized, centred);
    // icons get no weight and an 8dp start margin. Skipped when the text already has weight 1.
    private static void fitBar(Activity a, String id) {
        View v = find(a, id);
        if (!(v instanceof TextView) || !(v.getParent() instanceof LinearLayout)) return;
        TextView tv = (TextView) v;
        ViewGroup.LayoutParams lp = tv.getLayoutParams();
        // fitBar itself sets weight 1, so this check is what makes repeated calls a no-op.
        if (lp instanceof LinearLayout.LayoutParams && ((LinearLayout.LayoutParams) lp).weight == 1f) return;
        // take the available width, text centred over its full width
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        p.gravity = Gravity.CENTER_VERTICAL;
        // Only the start margin is carried over. The other margins and the old gravity are dropped
        // with the old params.
        if (lp instanceof ViewGroup.MarginLayoutParams) p.setMarginStart(((ViewGroup.MarginLayoutParams) lp).getMarginStart());
        tv.setLayoutParams(p);
        tv.setSingleLine(true);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER);
        LinearLayout strip = (LinearLayout) tv.getParent();
        float d = a.getResources().getDisplayMetrics().density;
        int iconToText = (int) (8 * d);
        strip.setPadding((int) (6 * d), 0, iconToText, 0);   // keep icon clear of strip edges
        for (int i = 0; i < strip.getChildCount(); i++) {
            View c = strip.getChildAt(i);
            if ((c instanceof ImageView) && (c.getLayoutParams() instanceof LinearLayout.LayoutParams)) {
                LinearLayout.LayoutParams ip = (LinearLayout.LayoutParams) c.getLayoutParams();
                // With weight 0, the weighted text gets all the width left over after the icons.
                ip.weight = 0; ip.setMarginStart(iconToText); c.setLayoutParams(ip);
            }
        }
    }

    // shrink EPG views once each: images by r, text to 90%, groups recursively
    private static void shrink(View v, float r) {
        if (v == null || styled.containsKey(v)) return;
        // The view is marked before the checks, so an image skipped for a non-positive height
        // (wrap_content or match_parent) is never retried.
        styled.put(v, Boolean.TRUE);
        if (v instanceof ImageView) {                 // image: scale the layout size, keeping the aspect ratio
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            if (lp == null || lp.height <= 0) return;
            int nh = (int) (lp.height * r);
            if (lp.width > 0) {
                lp.width = (int) (lp.width * r);
            } else {
                // The background is preferred over the image drawable for the aspect ratio.
                Drawable od = v.getBackground() != null ? v.getBackground() : ((ImageView) v).getDrawable();
                // Example: new height 60, intrinsic size 200x100 gives width 120. Without usable
                // intrinsic sizes the width is left unchanged.
                if (od != null && od.getIntrinsicWidth() > 0 && od.getIntrinsicHeight() > 0) lp.width = nh * od.getIntrinsicWidth() / od.getIntrinsicHeight();
            }
            lp.height = nh;
            v.setLayoutParams(lp);
        } else if (v instanceof TextView) {           // text: scale the font
            TextView tv = (TextView) v;
            // Text always shrinks to 90%, whatever r is.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * 0.9f);
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) shrink(g.getChildAt(i), r);
        }
    }

    private static View find(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        // An unknown name gives id 0, and this returns null instead of calling findViewById.
        return id != 0 ? a.findViewById(id) : null;
    }
    private static void equalWeight(View... vs) { for (View v : vs) setWeight(v, 1f); }
    private static void setWeight(View v, float w) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (!(lp instanceof LinearLayout.LayoutParams)) return;
        LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) lp;
        // Returns early when nothing changes, avoiding a needless relayout request.
        if (llp.weight == w && llp.width == 0) return;
        llp.weight = w; llp.width = 0; v.setLayoutParams(llp);
    }

    private static TextView largestText(View root, TextView best) {
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            if (tv.getText() != null && tv.getText().length() > 0 && tv.getVisibility() == View.VISIBLE) {
                // Strictly larger, so among texts of equal size the first one found is kept.
                if (best == null || tv.getTextSize() > best.getTextSize()) return tv;
            }
        } else if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) best = largestText(g.getChildAt(i), best);
        }
        return best;
    }
    // the first bold TextView in a depth-first walk of the card
    private static TextView firstBoldText(View root) {
        if (root instanceof TextView) {
            TextView tv = (TextView) root;
            // A TextView with a null typeface counts as not bold. A non-bold hit ends only this
            // branch, and the walk goes on with the next sibling.
            if (tv.getTypeface() != null && tv.getTypeface().isBold()) return tv;
            return null;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                TextView hit = firstBoldText(g.getChildAt(i));
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
