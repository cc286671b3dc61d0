/*
 * Animation listener that sets the view GONE when the animation finishes, so the view stays hidden
 * and takes no layout space afterwards.
 */
package com.evvono.quran.Pashto.translation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Hides the view (GONE) when its animation ends.
 */
final class HideOnAnimationEnd implements Animation.AnimationListener {
    private final View view;

    HideOnAnimationEnd(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
