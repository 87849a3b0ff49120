/*
 * Wraps a PagView in a frame that it fills, and passes the animation calls on to it.
 */
package com.bailongma.ajx3.views;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.PagView;

/**
 * The AJX PAG node: a frame holding the PAG renderer's view.
 */
public class Ajx3Pag extends FrameLayout {
    public final PagView childView;

    public Ajx3Pag(Context context) {
        super(context);
        childView = new PagView(context);
        addView(childView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getChildView() {
        return childView;
    }

    public boolean isPlaying() {
        return childView.isPlaying();
    }

    public void playAnimation() {
        childView.play();
    }

    public void pauseAnimation() {
        childView.pause();
    }

    /**
     * Resume uses the same play call as playAnimation, and PagView decides whether it continues
     * from the paused point.
     */
    public void resumeAnimation() {
        childView.play();
    }

    /**
     * Cancel maps to stop.
     */
    public void cancelAnimation() {
        childView.stop();
    }
}
