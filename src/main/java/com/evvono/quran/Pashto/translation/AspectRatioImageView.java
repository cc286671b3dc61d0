package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth, adjustHeight;
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// The adjust attribute is a bit mask: 0x1 sets adjustWidth, 0x2 sets adjustHeight, and 3 sets
		// both. The default 0 sets neither.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x1) == 0x1;
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 0x2) == 0x2;
		// The default NO_ID turns off the ancestor lookup below.
		parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int measureWType = MeasureSpec.getMode(widthMeasureSpec);
		int measureHType = MeasureSpec.getMode(heightMeasureSpec);

		int sourceW = MeasureSpec.getSize(widthMeasureSpec);
		int sourceH = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();

		double limitW = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
		double limitH = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

		// The ancestor is consulted only when both an id and a ratio other than 1.0 are given.
		if((parentId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			View parent = (View) getParent();
			// Stops at the first matching ancestor, even when its layout params are null.
			while(parent != null) {
				if(parent.getId() == parentId) {
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if(params != null) {
						double parentW, parentH;
						// A positive layout size wins. Otherwise the last measured size is used,
						// which can be 0 before the first layout. Example: 400 × 0.5 − 20 padding
						// = 180.
						if(params.width > 0) {
							parentW = (params.width * widthRatio) - paddingH;
						} else {
							parentW = (parent.getMeasuredWidth() * widthRatio) - paddingH;
						}
						if(params.height > 0) {
							parentH = (params.height * heightRatio) - paddingV;
						} else {
							parentH = (parent.getMeasuredHeight() * heightRatio) - paddingV;
						}
						// The ancestor limit can only shrink the limit, and non-positive values
						// are ignored.
						if((parentH > 0) && (limitH > parentH)) {
							limitH = parentH;
						}
						if((parentW > 0) && (limitW > parentW)) {
							limitW = parentW;
						}
					}
					break;
				}
				// The root's parent is not a View, so the walk ends there.
				parent = (parent.getParent() instanceof View) ? (View) parent.getParent() : null;
			}
		}

		Drawable drawable = getDrawable();
		if(drawable != null) {
			if(adjustWidth && adjustHeight) {
				double sW = drawable.getIntrinsicWidth();
				double sH = drawable.getIntrinsicHeight();
				if((sW > 0) && (sH > 0)) {
					// Fits within both limits and keeps the aspect ratio. Example: limits 300×300
					// and a 100×50 drawable give min(3, 6) = 3, so 300×150 plus padding. Adding
					// 0.5 rounds to nearest. An UNSPECIFIED side (such as the height in a vertical
					// scroll view) sets no limit; with neither side limited the drawable keeps its
					// own size.
					double ratio = Math.min(
							(measureWType == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(limitW / sW),
							(measureHType == MeasureSpec.UNSPECIFIED) ? Double.MAX_VALUE : Math.abs(limitH / sH));
					if(ratio == Double.MAX_VALUE) {
						ratio = 1;
					}
					sourceW = paddingH + (int) ((sW * ratio) + 0.5);
					sourceH = paddingV + (int) ((sH * ratio) + 0.5);
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(sourceW, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(sourceH, MeasureSpec.EXACTLY);
				}
			} else if(adjustWidth) {
				double sW = drawable.getIntrinsicWidth();
				double sH = drawable.getIntrinsicHeight();
				if(sW > 0) {
					// Height follows the width limit. Example: limitW 200 with a 100×50 drawable
					// gives 100 plus padding.
					sourceH = paddingV + (int) ((limitW * sH / sW) + 0.5);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(sourceH, MeasureSpec.EXACTLY);
				}
			} else if(adjustHeight) {
				double sW = drawable.getIntrinsicWidth();
				double sH = drawable.getIntrinsicHeight();
				if(sH > 0) {
					sourceW = paddingH + (int) ((limitH * sW / sH) + 0.5);
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(sourceW, MeasureSpec.EXACTLY);
				}
			}
		}

		// Adjusted specs are EXACTLY, so ImageView measures to these sizes.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
