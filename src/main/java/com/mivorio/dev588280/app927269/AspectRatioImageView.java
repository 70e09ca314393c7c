/*
 * Sizes an ImageView so its drawable keeps its intrinsic proportions inside the available space.
 * The constructor reads which dimension to derive and an optional ancestor whose size, scaled by
 * per-axis ratios, caps that space. onMeasure then computes padding-free width and height limits,
 * tightens them from that ancestor, and picks a sizing rule from the two flags before handing
 * exact specs to ImageView.
 */
package com.mivorio.dev588280.app927269;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	/**
	 * Bit value 1 of attribute 0 turns on adjustWidth and bit value 2 turns on adjustHeight, so a
	 * value of 3 enables both.
	 */
	private final boolean adjustWidth, adjustHeight;
	private final int targetViewId;
	/**
	 * Both default to 1.0; the ancestor cap in onMeasure runs only when one of them differs from
	 * 1.0 and targetViewId is not -1.
	 */
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				ViewAttrs.Styleable.AspectRatioImageView, defStyle, 0);
		// index 0: adjust flags, 1: height ratio, 2: target view id, 3: width ratio
		adjustWidth = (a.getInt(0, 0) & 1) == 1;
		adjustHeight = (a.getInt(0, 0) & 2) == 2;
		targetViewId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int w = 0, h = 0;

		int paddingHorizontal = getPaddingLeft() + getPaddingRight();
		int paddingVertical = getPaddingTop() + getPaddingBottom();

		double maxWidth = MeasureSpec.getSize(widthMeasureSpec)
				- paddingHorizontal;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec)
				- paddingVertical;

		// Limit the available size to a ratio of the target ancestor's size
		if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parent = getParent() instanceof View ? (View) getParent() : null;
			while (parent != null) {
				// Only the nearest ancestor with the matching id counts; the walk stops there even
				// when that ancestor has no layout params.
				if (parent.getId() == targetViewId) {
					ViewGroup.LayoutParams layoutParams = parent
							.getLayoutParams();
					if (layoutParams != null) {
						// A positive layout size is a fixed pixel value, otherwise the last
						// measured size is used; e.g. measured width 800, widthRatio 0.5 and
						// horizontal padding 20 give w2 = 380, which lowers a spec limit of 600
						// but not one of 300.
						double w2 = (double) (layoutParams.width > 0 ? layoutParams.width
								: parent.getMeasuredWidth())
								* widthRatio - paddingHorizontal;
						double h2 = (layoutParams.height > 0 ? layoutParams.height
								: parent.getMeasuredHeight())
								* heightRatio - paddingVertical;

						// A non-positive result, such as from an ancestor not yet measured, leaves
						// the limit as it was.
						if (w2 > 0 && maxWidth > w2) {
							maxWidth = w2;
						}

						if (h2 > 0 && maxHeight > h2) {
							maxHeight = h2;
						}
					}
					break;
				}
				parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
			}
		}

		Drawable d = this.getDrawable();

		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double w1 = d.getIntrinsicWidth();
				double h1 = d.getIntrinsicHeight();

				if (w1 > 0 && h1 > 0) {
					// The smaller factor fits both limits: a 200x100 drawable in a 380x500 limit
					// gives factors 1.9 and 5, so 1.9 yields 380x190 plus padding, with the +0.5
					// rounding to the nearest pixel.
					double ratio = Math.min(Math.abs(maxWidth / w1),
							Math.abs(maxHeight / h1));

					w = (int) (w1 * ratio + 0.5) + paddingHorizontal;
					h = (int) (h1 * ratio + 0.5) + paddingVertical;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec(w,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(h,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				double h1 = d.getIntrinsicHeight();
				double w1 = d.getIntrinsicWidth();

				if (w1 > 0) {
					// The incoming width spec is kept and only the height is derived, e.g.
					// maxWidth 380 and a 200x100 drawable give 190 plus vertical padding; the
					// adjustHeight branch below mirrors this with the axes swapped.
					w = widthMeasureSpec;
					h = (int) (0.5 + maxWidth * h1 / w1) + paddingVertical;

					super.onMeasure(w,
							MeasureSpec.makeMeasureSpec(h,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				double h1 = d.getIntrinsicHeight();
				double w1 = d.getIntrinsicWidth();

				if (h1 > 0) {
					h = heightMeasureSpec;
					w = (int) (0.5 + maxHeight * w1 / h1) + paddingHorizontal;

					super.onMeasure(MeasureSpec.makeMeasureSpec(w,
							MeasureSpec.EXACTLY), h);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
