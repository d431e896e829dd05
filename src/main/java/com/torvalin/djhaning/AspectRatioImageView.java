package com.torvalin.djhaning;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView which scales in one dimension based on the parent view size, maintaining the drawable's
 * aspect ratio.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean widthBased;       // Derive the height of this view from the available width and the drawable's intrinsic dimensions.
    private final boolean heightBased;      // Derive the width of this view from the available height and the drawable's intrinsic dimensions.
    private final int parentId;             // ancestor view to use as the scale reference, when resizing this view; -1 for none.
    private final double heightRatio;       // height of this view compared to the height of the view identified by parentId; defaults to 1.0.
    private final double widthRatio;        // width of this view compared to the width of the view identified by parentId; defaults to 1.0.

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectRatioBasis is read as a bit set: value 1 selects width-based, 2 selects height-based,
        // and 3 selects both, which fits the image inside both bounds.
        this.widthBased =  1 == (a.getInt(R.styleable.AspectRatioImageView_aspectRatioBasis, 0) & 1);
        this.heightBased = 2 == (a.getInt(R.styleable.AspectRatioImageView_aspectRatioBasis, 0) & 2);
        // -1 means no reference ancestor; onMeasure compares against the same value.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int border_h = getPaddingLeft() + getPaddingRight();
        final int border_v = getPaddingTop() + getPaddingBottom();

        // These start as the spec sizes minus padding; a reference ancestor below can only shrink
        // them.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - border_h;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - border_v;

        // If a parent view was specified, compute the scaled width and/or height so the image does not exceed the parent's size.
        if( this.parentId != -1 && (this.widthRatio != 1.0 || this.heightRatio != 1.0) ) {
                // This block runs only when parentId is set and at least one ratio differs from
                // 1.0; with both ratios at exactly 1.0 the ancestor is never looked up.
                double parentWidth = 0, parentHeight = 0;

                View parent = getParent() instanceof View ? (View) getParent() : null;
                // Walks up from the direct parent and uses only the nearest ancestor whose id
                // matches; the break below stops the walk even when that ancestor has no layout
                // params. The walk ends at the top view, whose parent (the window's) is no View.
                for(; parent != null; parent = parent.getParent() instanceof View ? (View) parent.getParent() : null ) {
                    if( parent.getId() != this.parentId ) {
                        continue;
                    }

                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if( params != null ) {
                        // A positive layout size is used as given; MATCH_PARENT and WRAP_CONTENT
                        // are not positive, so the ancestor's last measured size is used instead.
                        // Example: parent width 400, widthRatio 0.5, padding 20 gives scaledWidth
                        // 180.
                        parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        parentHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();

                        final double scaledWidth = parentWidth * this.widthRatio - border_h;
                        // A scaled size of zero or less is ignored, and a larger one never widens
                        // the spec size.
                        if( scaledWidth > 0 && maxWidth > scaledWidth ) {
                            maxWidth = scaledWidth;
                        }

                        final double scaledHeight = parentHeight * this.heightRatio - border_v;
                        if( scaledHeight > 0 && maxHeight > scaledHeight ) {
                            maxHeight = scaledHeight;
                        }
                    }
                    break;
                }
        }

        Drawable d = getDrawable();

        if (d == null)
        {
            // If no drawable, its intrinsic size is 0.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Scale width and/or height based on the parentId ratio and the drawables intrinsic width/height.
        if( widthBased && heightBased ) {
            final double intrinsicWidth = d.getIntrinsicWidth();
            final double intrinsicHeight = d.getIntrinsicHeight();
            // Drawables with no intrinsic size report a non-positive value and fall back to the
            // default measurement.
            if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller scale keeps the image inside both bounds. Example: bounds 300x300 and
            // intrinsic 600x400 give scales 0.5 and 0.75, so 0.5 yields 300x200.
            double scale = Math.abs(maxWidth / intrinsicWidth);       // width scale
            scale = Math.min( scale, Math.abs(maxHeight / intrinsicHeight) );    // scale height

            // Adding 0.5 before the int cast rounds to the nearest pixel.
            final double width = intrinsicWidth * scale + 0.5;
            final double height = intrinsicHeight * scale + 0.5;

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int) width + border_h, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) height + border_v, MeasureSpec.EXACTLY)
            );
        }
        else if( widthBased ) {
            final double intrinsicWidth = d.getIntrinsicWidth();
            if( intrinsicWidth <= 0 ) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final double intrinsicHeight = d.getIntrinsicHeight();
            // Only the height is forced EXACTLY; the caller's width spec is passed through.
            // Example: maxWidth 200 and intrinsic 400x300 give a height of 150.5, so 150 plus
            // vertical padding.
            final double width = maxWidth;
            final double height = width * intrinsicHeight / intrinsicWidth + 0.5;

            super.onMeasure(
                    widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec((int) height + border_v, MeasureSpec.EXACTLY)
            );
        }
        else if( heightBased ) {
            final double intrinsicHeight = d.getIntrinsicHeight();
            if( intrinsicHeight <= 0 ) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            final double intrinsicWidth = d.getIntrinsicWidth();
            // This mirrors the width-based case: the height spec is passed through and the width
            // is derived. Example: maxHeight 150 and intrinsic 400x300 give a width of 200.
            final double width = maxHeight * intrinsicWidth / intrinsicHeight + 0.5;

            super.onMeasure(
                    MeasureSpec.makeMeasureSpec((int) width + border_h, MeasureSpec.EXACTLY),
                    heightMeasureSpec
            );
        }
        else {
            // Scale neither the width nor the height.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
