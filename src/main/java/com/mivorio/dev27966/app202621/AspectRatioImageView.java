/*
 * Measures an ImageView so its drawable keeps its own proportions, using settings read once from
 * layout attributes in the constructor. onMeasure first takes the space in the incoming specs
 * minus padding, optionally shrinks it to a fraction of a chosen ancestor's size, then either
 * derives one side from the other through the drawable's intrinsic aspect or scales the drawable
 * to fit both sides. The result goes to ImageView as EXACTLY specs. With no drawable, no mode bit
 * set or no usable intrinsic size, measurement passes through to ImageView unchanged.
 */
package com.mivorio.dev27966.app202621;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	/**
	 * All five settings are final and fixed at inflation; when both mode flags are true, onMeasure
	 * fits the drawable inside the box instead of deriving one side.
	 */
	private final boolean heightFromWidth;
	private final boolean widthFromHeight;
	/**
	 * The value -1 means no ancestor limit; onMeasure compares against it directly.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context,attrs,defaultStyle);

		// defaultStyle is passed as the default style attribute, so a theme or style can supply
		// these values when the layout omits them.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defaultStyle, 0);

		// aspectMode is a bit mask. Bit 1 derives the height from the width, bit 2 derives the
		// width from the height, and the value 3 fits the drawable inside the available box.
		this.heightFromWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
		this.widthFromHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
		this.parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();

		// Space available to the image, without this view's padding
		double widthSize = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double heightSize = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		// The ancestor walk is skipped when both ratios are 1.0, even if parentId is set.
		if (parentId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			ViewParent p = getParent();

			// The walk ends at the window root, whose parent is not a View.
			while (p instanceof View) {
				View v = (View)p;

				// The nearest matching ancestor wins, and the walk stops there even if it has no
				// layout params.
				if (v.getId() == parentId) {
					ViewGroup.LayoutParams lp = v.getLayoutParams();

					if (lp != null) {
						double maxParentWidth;
						double maxParentHeight;

						// A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are
						// negative and fall back to the measured size. Example: lp.width 400,
						// widthRatio 0.5, paddingX 20 gives 180.
						if (lp.width > 0) {
							maxParentWidth = (lp.width * widthRatio) - paddingX;
						} else {
							maxParentWidth = v.getMeasuredWidth()*widthRatio - paddingX;
						}

						if (lp.height > 0) {
							maxParentHeight = (lp.height * heightRatio) - paddingY;
						} else {
							maxParentHeight = v.getMeasuredHeight()*heightRatio - paddingY;
						}

						// The limit only ever shrinks the space; a non-positive result, such as
						// from an ancestor not yet measured, is ignored.
						if (maxParentWidth > 0 && maxParentWidth < widthSize) {
							widthSize = maxParentWidth;
						}

						if (maxParentHeight > 0 && maxParentHeight < heightSize) {
							heightSize = maxParentHeight;
						}
					}

					break;
				}

				p = p.getParent();
			}
		}

		Drawable d = getDrawable();

		if (d != null) {

			if (heightFromWidth && widthFromHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, which would give a meaningless
				// scale.
				if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				// abs keeps the scale non-negative when padding exceeds the spec size. Example:
				// box 300x200, drawable 100x50: scaleX 3, scaleY 4, scale 3, image 300x150.
				double scaleX = Math.abs(widthSize / intrinsicWidth);
				double scaleY =  Math.abs(heightSize / intrinsicHeight);
				double scale = Math.min(scaleX,scaleY);

				// Adding 0.5 before the int cast rounds the non-negative product to the nearest
				// pixel.
				int x = (int)(intrinsicWidth * scale + 0.5d) + paddingX;
				int y = (int)(intrinsicHeight * scale + 0.5d) + paddingY;

				super.onMeasure(MeasureSpec.makeMeasureSpec(x, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY));
			} else if (heightFromWidth) {
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth <= 0.0d) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				double intrinsicHeight = d.getIntrinsicHeight();
				// Example: width 300 and a 200x100 drawable give height 150 plus paddingY; the
				// width spec passes through unchanged.
				int y = (int)(widthSize * intrinsicHeight / intrinsicWidth + 0.5d) + paddingY;

				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(y, MeasureSpec.EXACTLY));
			} else if (widthFromHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight <= 0.0d) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}

				double intrinsicWidth = d.getIntrinsicWidth();
				// Mirror of the height case: height 150 and a 200x100 drawable give width 300 plus
				// paddingX.
				int x = (int)(heightSize * intrinsicWidth / intrinsicHeight + 0.5d) + paddingX;

				super.onMeasure(MeasureSpec.makeMeasureSpec(x, MeasureSpec.EXACTLY), heightMeasureSpec);
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
