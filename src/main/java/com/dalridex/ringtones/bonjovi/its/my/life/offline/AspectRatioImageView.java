package com.dalridex.ringtones.bonjovi.its.my.life.offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * This class extends ImageView by providing support for scaling images while
 * preserving their aspect ratio.<br/><br/>
 * 
 * The image can be scaled by its width or its height (or a combination of both)
 * (note that the phrase "scaling by a dimension" - as in scaling by the width -
 * really means we try to use that dimension as the most important, or the limiting,
 * factor in the scale size for the image). Also, the image can be scaled up (to
 * fill an ImageView that's larger than the image) or down (to accommodate a larger
 * image).<br/><br/>
 * 
 * Optionally the available size can be limited to a multiple of the size of
 * an ancestor view with a given ID.
 */
public class AspectRatioImageView extends ImageView {
	
	/**
	 * Bit 1 of aspectScaleBy; set together with scaleByHeight, the image fits inside both
	 * available dimensions.
	 */
	private final boolean scaleByWidth;
	private final boolean scaleByHeight;
	private final int ratioParentId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(
				attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// bit 1 of the flags scales by width, bit 2 by height
		int scaleBy = a.getInt(R.styleable.AspectRatioImageView_aspectScaleBy, 0);
		this.scaleByWidth = (scaleBy & 1) == 1;
		this.scaleByHeight = (scaleBy & 2) == 2;
		this.ratioParentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParentId,
				NO_ID);
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio,
				1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio,
				1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int	specModeW = MeasureSpec.getMode(widthMeasureSpec);
		int	specModeH = MeasureSpec.getMode(heightMeasureSpec);
		int	widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int	heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int hpadding = getPaddingLeft() + getPaddingRight();
		int vpadding = getPaddingTop() + getPaddingBottom();
		double widthToUse = MeasureSpec.getSize(widthMeasureSpec) - hpadding;
		double heightToUse = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
		// The ancestor walk runs only when an ID is set and a ratio differs from 1.0, so with both
		// ratios at 1.0 the ancestor never limits the size.
		if (ratioParentId != NO_ID && (widthRatio != 1.0 || this.heightRatio != 1.0)) {
			ViewParent parent = getParent();
			while (parent instanceof View) {
				View pv = ((View) parent);
				if (pv.getId() == ratioParentId) {
					ViewGroup.LayoutParams pvLayoutParams = pv.getLayoutParams();
					if (pvLayoutParams != null) {
						// MATCH_PARENT and WRAP_CONTENT are negative, so only a fixed positive
						// width is used directly; otherwise the ancestor's size from its last
						// measure pass is used.
						int width = pvLayoutParams.width > 0 ? pvLayoutParams.width : pv.getMeasuredWidth();
						double maxWidth = (width * widthRatio) - hpadding;
						double maxHeight;
						if (pvLayoutParams.height > 0) {
							maxHeight = (pvLayoutParams.height * this.heightRatio) - vpadding;
						} else {
							maxHeight = (pv.getMeasuredHeight() * this.heightRatio) - vpadding;
						}
						// A non-positive limit (ancestor not yet measured, or smaller than the
						// padding) is ignored rather than shrinking the view to nothing.
						if (maxWidth > 0 && widthToUse > maxWidth) {
							widthToUse = maxWidth;
						}
						if (maxHeight > 0 && heightToUse > maxHeight) {
							heightToUse = maxHeight;
						}
					}
					// Only the nearest ancestor with the ID is used; if it has no layout params,
					// nothing is limited.
					break;
				}
				parent = pv.getParent();
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (scaleByWidth && scaleByHeight) {
				double dwidth = d.getIntrinsicWidth();
				double dheight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1, so they fall back to the normal
				// ImageView measurement.
				if (dwidth > 0 && dheight > 0) {
					double widthRatio = widthToUse / dwidth;
					double heightRatio = heightToUse / dheight;
					// The smaller ratio keeps both dimensions within bounds: 300x200 available for
					// a 100x50 image gives 3.0 and 4.0, so 3.0 and a 300x150 result before
					// padding.
					double scaleRatio = Math.min(
							Math.abs(widthRatio),
							Math.abs(heightRatio));
					// Adding 0.5 before the cast rounds a non-negative size to the nearest pixel.
					int scaledWidth = (int) ((dwidth * scaleRatio) + 0.5);
					int scaledHeight = (int) ((dheight * scaleRatio) + 0.5);
					scaledWidth += hpadding;
					scaledHeight += vpadding;
					int wSpec, hSpec;
					wSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);
					hSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);	
					super.onMeasure(wSpec, hSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByWidth) {
				double dwidth = d.getIntrinsicWidth();
				if (dwidth > 0) {
					double dheight = d.getIntrinsicHeight();
					// Width stays as specified and height follows the image's proportions: a
					// 200x100 image with 300 available becomes 150 high plus vertical padding.
					int scaledHeight = (int) (((dheight * widthToUse)/dwidth) + 0.5);
					int hSpec;
					scaledHeight += vpadding;
					hSpec = MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY);	
					super.onMeasure(widthMeasureSpec, hSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (scaleByHeight) {
				double dheight = d.getIntrinsicHeight();
				if (dheight > 0) {
					double dwidth = d.getIntrinsicWidth();
					int scaledWidth = (int) (((dwidth * heightToUse)/dheight) + 0.5);
					int wSpec;
					scaledWidth += hpadding;
					wSpec = MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY);	
					super.onMeasure(wSpec, heightMeasureSpec);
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
