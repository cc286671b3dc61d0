/*
 * A Runnable that starts a stored animation on a view it holds only weakly, so a queued run does
 * not keep the view alive.
 */
package com.evvono.quran.Pashto.translation;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;
    
    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }
    
    @Override
    public void run() {
        View view = viewRef.get();
        if (view != null && animation != null) {
            // Only GONE views are skipped, so an INVISIBLE view still gets the animation.
            if (view.getVisibility() != View.GONE) {
                view.startAnimation(animation);
            }
        }
    }
}
