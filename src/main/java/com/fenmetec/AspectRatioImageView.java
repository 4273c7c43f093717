package com.fenmetec;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes the view from the drawable's intrinsic aspect ratio. It can optionally cap the available
 * space at a matching ancestor's size times widthRatio or heightRatio.
 */
public class AspectRatioImageView extends ImageView {

	/** Whether to use the drawable's intrinsic width as part of the aspect ratio calculation. */
	private final boolean useWidthRatio;
	/** Whether to use the drawable's intrinsic height as part of the aspect ratio calculation. */
	private final boolean useHeightRatio;
	/** The ID of one of this view's parents whose width and height to use as aspect ratio parameters. */
	private final int parentId;
    /**
     * A width multiplier for the parent width to use as a max in the aspect ratio calculation, instead of using
     * the parent width itself.
     */
	private final double widthRatio;
    /**
     * A height multiplier for the parent height to use as a max in the aspect ratio calculation,
     * instead of using the parent height itself.
     */
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView,
				defaultStyle, 0);
		
		// aspectRatioFlags is a bit flag: bit 1 enables the width ratio and bit 2 the height ratio. A
		// value of 3 enables both.
		useWidthRatio = (arr.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 1) == 1;
		useHeightRatio = (arr.getInt(R.styleable.AspectRatioImageView_aspectRatioFlags, 0) & 2) == 2;
		// NO_ID means no ancestor is searched.
		parentId = arr.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		// Both ratios default to 1. With both at 1 the ancestor cap is skipped even when parentId
		// is set.
		widthRatio = arr.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1); 
		heightRatio = arr.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);

		// All attributes must be read before recycling; the TypedArray must not be touched
		// afterwards.
		arr.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{   
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int dw = getPaddingLeft() + getPaddingRight();
		int dh = getPaddingTop() + getPaddingBottom();
		
		double desiredWidth = MeasureSpec.getSize(widthMeasureSpec) - dw;
		double desiredHeight = MeasureSpec.getSize(heightMeasureSpec) - dh;

		// The ancestor cap applies only when an id is set and at least one ratio differs from 1.
		if (parentId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View parent = getParent() instanceof View ? (View)getParent() : null;

			while (parent != null) {
				int id = parent.getId();

				if (id == parentId) {
					ViewGroup.LayoutParams lp;
					
					if ((lp = parent.getLayoutParams()) != null) {
						double maxWidth = -1;
						double maxHeight = -1;
						// A fixed layout width wins over the measured width. Example: lp.width
						// 400, widthRatio 0.5 and 20px horizontal padding give maxWidth 180.
						double parentWidth = (double)((lp.width > 0) ? lp.width : parent.getMeasuredWidth());
						maxWidth = parentWidth* widthRatio - dw;

						if (lp.height > 0) {
							maxHeight = lp.height* heightRatio - dh;
						}
						else {
							maxHeight = ((double)parent.getMeasuredHeight())* heightRatio - dh;
						}

						// The cap only ever shrinks the available space. A non-positive max, such
						// as from an unmeasured ancestor, leaves it unchanged.
						if (maxWidth > 0 && desiredWidth > maxWidth) {
							desiredWidth = maxWidth;
						}

						if (maxHeight > 0 && desiredHeight > maxHeight) {
							desiredHeight = maxHeight;
						}
					}
					
					// The search stops at the first ancestor with the id. If none matches, no cap
					// is applied.
					break;
				}
				
				ViewParent next = parent.getParent();
				parent = next instanceof View ? (View)next : null;
			}
		}

		Drawable drawable;

		if ((drawable = getDrawable()) != null) {

			// Both flags fit the drawable inside the box by the smaller scale. Example: a 300x300
			// content box and a 600x200 drawable give wr 0.5 and hr 1.5, so 300x100 plus padding.
			if (useWidthRatio && useHeightRatio) {
				// Get the drawable's intrinsic width and height.
				double drawableWidth = (double)drawable.getIntrinsicWidth();
				double drawableHeight = (double)drawable.getIntrinsicHeight();

				if (drawableWidth > 0 && drawableHeight > 0) {
					// Calculate ratio of desired width and height to drawable width and height.
					double wr = Math.abs(desiredWidth / drawableWidth);
					double hr = Math.abs(desiredHeight / drawableHeight);

					// Use the lower ratio as the multiplier.
					double ratio = Math.min(wr, hr);

					// Multiply drawable's width and height by the selected ratio, and add the padding (drawable's
					// intrinsic width and height are without padding).
					int w = (int)((drawableWidth * ratio) + 0.5);
					int h = (int)((drawableHeight * ratio) + 0.5);
					w += dw;
					h += dh;

					// Both dimensions are forced EXACTLY, and the incoming spec modes are ignored.
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					);
				}
				else {
					// A drawable without an intrinsic size reports -1 and falls back to normal
					// measuring.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useWidthRatio) {
				// Get the drawable's intrinsic width.
				double drawableWidth = (double)drawable.getIntrinsicWidth();

				// Example: 300px available width and a 600x400 drawable give a content height of
				// 200.
				if (drawableWidth > 0) {
					// Get the drawable's intrinsic height.
					double drawableHeight = (double)drawable.getIntrinsicHeight();

					// Calculate the height matching the desired width, then add the padding.
					
					int h = (int)(((desiredWidth * drawableHeight) / drawableWidth) + 0.5) + dh;
					// The width spec passes through unchanged; only the height is forced.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeightRatio) {
				// Get the drawable's intrinsic height.
				double drawableHeight = (double)drawable.getIntrinsicHeight();

				// Example: 300px available height and a 400x600 drawable give a content width of
				// 200.
				if (drawableHeight > 0) {
					// Get the drawable's intrinsic width.
					double drawableWidth = (double)drawable.getIntrinsicWidth();
					
					// Calculate the width matching the desired height, then add the padding.
					int w = (int)(((desiredHeight * drawableWidth) / drawableHeight) + 0.5) + dw;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
							heightMeasureSpec
					);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
