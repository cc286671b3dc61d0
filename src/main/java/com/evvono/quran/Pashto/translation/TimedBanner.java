/*
 * Base for banners that inflate a layout into a container when a subclass agrees to show them.
 * show checks shouldShow, inflates the layout from getLayoutId, lets setUpView fill it, and adds
 * it. When the slide direction is DOWN or UP and the device can animate, a slide-out animation is
 * scheduled for 20 seconds later. show returns whether a view was added.
 */
package com.evvono.quran.Pashto.translation;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public abstract class TimedBanner {

    BannerCallback callback;
    boolean visible = false;
    private boolean started = false;

    protected abstract boolean shouldShow();

    protected abstract boolean setUpView(Activity context, View layout);

    /**
     * The lifecycle hooks have empty defaults, so subclasses override only the ones they need.
     */
    protected void onAttached(Activity context) {
    }

    protected void onResumed(Activity context) {
    }

    protected void onDetached(Activity context) {
    }

    protected abstract int getLayoutId();

    public boolean show(Activity context, ViewGroup container, int slide) {
        // A null activity or container returns false before anything is inflated.
        if (context == null || container == null) {
            return false;
        }
        boolean shown = false;
        View view = null;
        LayoutInflater inflater = context.getLayoutInflater();
        int layoutId = getLayoutId();
        if (shouldShow() && inflater != null) {
            // With a null parent, layout params from the XML root are not applied. The view takes
            // the container's defaults when added.
            view = inflater.inflate(layoutId, null);
            // A view that setUpView could not fill is not shown.
            if (view != null && !setUpView(context, view)) {
                view = null;
            }
        }
        if (view != null) {
            container.addView(view);
            shown = true;
            // After 20 seconds the banner slides out of view
            if (slide == DeviceHelper.SlideDirection.DOWN) {
                    if (DeviceHelper.Capabilities.canAnimate(context)) {

                        Handler handler = new Handler();

                        // Translates from the view's own position to one full height below (toY
                        // 1.0 relative to self), taking 500 ms with an accelerating curve.
                        TranslateAnimation anim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);

                        anim.setDuration(500);
                        anim.setInterpolator(new AccelerateInterpolator(1.0f));

                        anim.setAnimationListener(new HideOnAnimationEnd(view));

                        // The Handler is created on the calling thread, so the delayed animation
                        // start runs on that thread.
                        handler.postDelayed(new AnimationStarter(view, anim), 20000);

                    }
            } else if (slide == DeviceHelper.SlideDirection.UP) {
                    // Any other slide value, or a device that cannot animate, leaves the banner in
                    // place with no timed exit.
                    if (DeviceHelper.Capabilities.canAnimate(context)) {
                        Handler handler = new Handler();

                        // Same as the DOWN case except toY is -1.0, so the view moves one full
                        // height upward.
                        TranslateAnimation anim = new TranslateAnimation(
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

                        anim.setDuration(500);
                        anim.setInterpolator(new AccelerateInterpolator(1.0f));

                        anim.setAnimationListener(new HideOnAnimationEnd(view));

                        handler.postDelayed(new AnimationStarter(view, anim), 20000);
                    }
            }
        }


        return shown;
    }

}
