package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An image view that resizes its bounds to maintain the same aspect ratio
 * as the drawable image, limited by the bounds of a view specified in the
 * layout.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;//if true, preserve drawable's aspect ratio in Width vs Height, and vice versa
	private final boolean useHeightRatio;
	private final int parentId;//id of view whose fixed bounds should limit this view's bounds
	private final double widthRatio;//a multiple of its parent's width to use as [maximum] width value
	private final double heightRatio;//a multiple of its parent's height to use as [maximum] height value

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		//did user specify true for either ratio option?
		this.useWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
		// aspectRatioMode is a bit flag: bit 1 keeps the width ratio, bit 2 the height ratio,
		// and 3 sets both. The default 0 sets neither, so onMeasure uses the layout's own size.
		this.useHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;

		//did user specify an aspect ratio container/parent?
		this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitParent, -1);
		// Both multiples default to 1.0.
		// If both stay at 1.0, the ancestor lookup is skipped even when a parent id is given.
		this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		a.recycle();
	}

	/**
	 * Resize this view to maintain the same aspect ratio as that of the image
	 * according to the container limited by a parent views' bounds.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		//padding around image exists; get those values
		int padding_width = getPaddingLeft() + getPaddingRight();
		int padding_height = getPaddingTop() + getPaddingBottom();

		double ruleWidth = MeasureSpec.getSize(widthMeasureSpec) - padding_width;
		double ruleHeight = MeasureSpec.getSize(heightMeasureSpec) - padding_height;

		//keep width within a container's width if user asked to
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

			double maxWidth = -1;
			double maxHeight = -1;
			for(View parent = getParent() instanceof View ? (View)getParent() : null; parent != null; parent = parent.getParent() instanceof View ? (View)parent.getParent() : null) {
				if (parent.getId() == parentId) {//keep width within a constrained view
					ViewGroup.LayoutParams parentLayout = parent.getLayoutParams();
					if (parentLayout == null) break;
					// A positive layout width is a fixed size. MATCH_PARENT (-1) and WRAP_CONTENT
					// (-2) fall back to the ancestor's last measured width. For example, width
					// 400, ratio 0.5 and padding 20 give maxWidth 180.
					double parentMaxWidth = parentLayout.width > 0 ? parentLayout.width : parent.getMeasuredWidth();
					maxWidth = parentMaxWidth * widthRatio - padding_width;
					double parentMaxHeight = parentLayout.height > 0 ? parentLayout.height : parent.getMeasuredHeight();
					maxHeight = parentMaxHeight * heightRatio - padding_height;
					break;
				}
			}
			// A max of zero or less means no matching ancestor was found or its size was not
			// usable, and the spec size stands. The cap can only shrink the size, never grow it.
			if (maxWidth > 0) {//resize view to maxWidth or specifiedWidth, whichever is lower
				if (ruleWidth > maxWidth) ruleWidth = maxWidth;
			}
			if (maxHeight > 0) {//resize view to maxHeight or specifiedHeight, whichever is lower
				if (ruleHeight > maxHeight) ruleHeight = maxHeight;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {

			if (useWidthRatio && useHeightRatio) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				//do the image's dimensions exist?
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {

					// Scale to fit inside both bounds. With a 300x300 space and a 600x400 image,
					// the factors are 0.5 and 0.75. The smaller, 0.5, gives 300x200, plus padding.
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					double width_factor = Math.abs(ruleWidth / intrinsicWidth);
					double height_factor = Math.abs(ruleHeight / intrinsicHeight);

					//resize image proportional to the smallest factor used
					width_factor = Math.min(width_factor, height_factor);

					double image_width = intrinsicWidth * width_factor + 0.5;
					double image_height = intrinsicHeight * width_factor + 0.5;

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)image_width + padding_width, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)image_height + padding_height, MeasureSpec.EXACTLY));

				}
				else //use default view dimensions as specified by layout
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}
			else if (useWidthRatio) {
				double intrinsicWidth = d.getIntrinsicWidth();

				//does the image's width exist?
				if (intrinsicWidth > 0) {

					// Height follows the width. With ruleWidth 300 and a 600x400 image, this gives
					// 200.5, which becomes 200 plus padding. The width spec passes through
					// unchanged, so an ancestor width cap only affects the height.
					double image_height = ruleWidth * d.getIntrinsicHeight()
							/ intrinsicWidth + 0.5;

					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
							(int)image_height + padding_height, MeasureSpec.EXACTLY));

				}
				else //use default view dimensions as specified by layout
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}
			else if (useHeightRatio) {
				double intrinsicHeight = d.getIntrinsicHeight();

				//does the image's height exist?
				if (intrinsicHeight > 0) {

					// Width follows the height in the same way. The height spec passes through
					// unchanged.
					double image_width = ruleHeight * d.getIntrinsicWidth()
										 / intrinsicHeight + 0.5;

					super.onMeasure(MeasureSpec.makeMeasureSpec((int)image_width
										  + padding_width, MeasureSpec.EXACTLY),
								  heightMeasureSpec);

				}
				else //use default view dimensions as specified by layout
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			}
			else //use default view dimensions as specified by layout
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}
		else {

			//image does not exist, use default view dimensions as
			//specified by layout
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		}

	}

}
