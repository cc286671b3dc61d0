/*
 * An ImageView that colors its drawable with a color filter taken from a tint attribute. The
 * attribute is read at construction, either as a color state list resource or as a direct color.
 * The filter is reapplied whenever a stateful tint sees the view's drawable state change, so
 * pressed or selected states can get different colors.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs, defStyleAttr);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        try {
                if (context != null) {
                    TintTypedArray typedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
                    // A resource id takes priority so AppCompatResources can resolve color state
                    // list resources. A value of 0 means the attribute held a plain color or was
                    // absent.
                    int resourceId = typedArray.getResourceId(R.styleable.TintableImageView_tintColor, 0);
                    if (resourceId != 0) {
                        tintList = AppCompatResources.getColorStateList(context, resourceId);
                    } else {
                        tintList = typedArray.getColorStateList(R.styleable.TintableImageView_tintColor);
                    }
                    typedArray.recycle();

                    // Applied once here for the initial state. Stateful lists are refreshed in
                    // drawableStateChanged.
                    applyTint();
            }
        } catch (Resources.NotFoundException e) {
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();

        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // A state the list does not match falls back to 0, which is fully transparent. With
            // SRC_IN, that makes the drawable invisible.
            int color = tintList.getColorForState(getDrawableState(), 0);
            setColorFilter(color, tintMode);
        }
    }
}
