/*
 * VideoView that takes the size its parent offers instead of its own aspect-ratio-based size, so
 * the video stretches to fill.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView {

    public FullScreenVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the size computed by super just above.
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }
}
