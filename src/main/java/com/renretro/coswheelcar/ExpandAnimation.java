/*
 * Animates a view's layout width and height from start to end sizes by writing them into its
 * LayoutParams on each frame and requesting a new layout. The constructor applies the start size
 * at once, so the view doesn't flash at its old size.
 */
package com.renretro.coswheelcar;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ExpandAnimation extends Animation{
    private int deltaH;
    private int baseHeight;

    private int deltaW;
    private int baseWidth;

    private View view;

    public ExpandAnimation(final View v, int startWidth, int endWidth, int startHeight, int endHeight){
        this.baseHeight = startHeight;
        this.baseWidth = startWidth;
        this.deltaH = endHeight - startHeight;
        this.deltaW = endWidth - startWidth;
        this.view = v;
        view.getLayoutParams().height = startHeight;
        view.getLayoutParams().width = startWidth;
        view.requestLayout();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Before the end, the size is start plus delta times progress, truncated, so 100 to 300 at
        // 0.5 gives 200. The last frame sets the exact end size, since truncation could leave it
        // short: a delta of 7 at 0.99 gives only 6.
        if(interpolatedTime < 1.0f){
            final int h = baseHeight + (int)(deltaH * interpolatedTime);
            final int w = baseWidth + (int)(deltaW * interpolatedTime);
            view.getLayoutParams().height = h;
            view.getLayoutParams().width = w;
            view.requestLayout();
        }else{
            final int h = baseHeight + deltaH;
            final int w = baseWidth + deltaW;
            view.getLayoutParams().height = h;
            view.getLayoutParams().width = w;
            view.requestLayout();
        }
    }
}
