/*
 * Sizes an image view so its box follows the drawable's intrinsic aspect ratio along one or both
 * axes, chosen by a bit-flag attribute. The constructor reads the flags, an optional ancestor id
 * and two ratios from XML into final fields once. onMeasure first caps the space offered by the
 * parent using those ratios applied to that ancestor's size. It then turns the drawable's
 * proportions into exact measure specs for ImageView. Without a drawable, or with no fit flag set,
 * measurement passes to ImageView unchanged.
 */
package com.ixleto.nuevoluna;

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
     * Both flags are decoded from the one fit integer; parentId is -1 when no ancestor is named,
     * and the ratios default to 1.0, which together switch the ancestor limit off.
     */
    private final boolean fitWidth, fitHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        // The TypedArray is recycled after all five reads below, so it must not be touched after
        // that point.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // The fit value is a bit set: 1 sets only fitWidth, 2 only fitHeight, and 3 sets both
        // because 3&1 is 1 and 3&2 is 2.
        fitWidth = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) &  1) ==  1;
        fitHeight = (a.getInt(R.styleable.AspectRatioImageView_fit, 0) &  2) ==  2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // Available content space is the spec size minus padding; the spec mode is not consulted,
        // so the size is used whatever the mode.
        double width = (MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
        double height = (MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);
        // The ancestor limit applies only when an id is given and at least one ratio differs from
        // 1.0.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Limit the available size by the given ratios of the ancestor with the given id
            ViewParent v = this.getParent();
            // Walks upward until an ancestor carries the id; if the root is passed, v is no longer
            // a View and no limit is applied.
            while (v instanceof View && ((View)v).getId() != parentId) {
                v = v.getParent();
            }
            if (v instanceof View) {
                final View pv = (View)v;
                final ViewGroup.LayoutParams lp = pv.getLayoutParams();
                if (lp != null) {
                    // A positive layout width is preferred, else the ancestor's last measured
                    // width; for example 1000 wide with widthRatio 0.5 and 20 padding gives a
                    // limit of 480, used only if positive and smaller than the current width.
                    double w = (double)(lp.width > 0 ? lp.width : pv.getMeasuredWidth()) * widthRatio - paddingWidth;
                    double h = lp.height > 0 ? lp.height * heightRatio - paddingHeight : (double)pv.getMeasuredHeight() * heightRatio - paddingHeight;
                    if (w > 0 && width > w) width = w;
                    if (h > 0 && height > h) height = h;
                }
            }
        }
        final Drawable d = getDrawable();
        if (d != null) {
            if (fitWidth && fitHeight) {
                double dwidth = d.getIntrinsicWidth();
                double dheight = d.getIntrinsicHeight();
                if (dwidth > 0 && dheight > 0) {
                    // The smaller scale keeps the drawable inside both limits: 300x400 available
                    // and a 100x50 drawable give min(3, 8) = 3, so 300x150 plus padding; adding
                    // 0.5 before the cast rounds to the nearest pixel.
                    double scale = Math.min(Math.abs(width / dwidth), Math.abs(height / dheight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int)(dwidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int)(dheight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without a positive intrinsic size gives no ratio, so the parent's
                    // specs pass through.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double dwidth = d.getIntrinsicWidth();
                if (dwidth > 0) {
                    double dheight = d.getIntrinsicHeight();
                    // The width spec is kept and the height is derived: 300 content width and a
                    // 200x100 drawable give exactly 150 plus vertical padding.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int)(width * dheight / dwidth + 0.5) + paddingHeight,
                                    MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double dheight = d.getIntrinsicHeight();
                if (dheight > 0) {
                    double dwidth = d.getIntrinsicWidth();
                    // Mirror of the fitWidth case: the height spec is kept and the width is
                    // derived from the drawable's proportions.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(
                                    (int)(height * dwidth / dheight + 0.5) + paddingWidth,
                                    MeasureSpec.EXACTLY),
                            heightMeasureSpec);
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
