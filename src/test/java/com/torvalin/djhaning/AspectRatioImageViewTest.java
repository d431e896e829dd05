/*
 * Checks how AspectRatioImageView sizes itself to its drawable's proportions. Each view is built
 * from an attribute set that names the fixed side and, optionally, an ancestor id and a fraction
 * of that ancestor's width. Sizes come from direct measure calls with exact or at-most specs, so
 * no layout pass runs.
 */
package com.torvalin.djhaning;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A started, visible activity supplies the context, and a window for the on-screen case.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String basis, String parentId, String widthRatio, int width, int height) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioBasis, basis);
        if (parentId != null) {
            attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void measuresToTheDrawablesRatioWithinTheBounds() {
        AspectRatioImageView widthBased = view("width", null, null, 400, 300);
        // The width is fixed at 200 and the drawable is 400x300, so 200 * 300 / 400 = 150 high.
        widthBased.measure(exactly(200), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(150, widthBased.getMeasuredHeight());

        AspectRatioImageView heightBased = view("height", null, null, 400, 300);
        // The height is fixed at 150, so 150 * 400 / 300 = 200 wide.
        heightBased.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), exactly(150));
        assertEquals(200, heightBased.getMeasuredWidth());

        AspectRatioImageView both = view("width|height", null, null, 600, 400);
        // Within a 300x300 bound, a 600x400 drawable fits as 300 wide and 300 * 400 / 600 = 200
        // high.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(200, both.getMeasuredHeight());
    }

    @Test
    public void scalesAgainstAReferenceAncestor() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.music_controls);
        // The ancestor is never measured or laid out, so its 400 can come only from these layout
        // params.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        FrameLayout parent = new FrameLayout(activity);
        ancestor.addView(parent);
        AspectRatioImageView view = view("width", "@id/music_controls", "0.5", 400, 300);
        parent.addView(view);

        view.measure(exactly(1000), exactly(1000));
        // 400 * 0.5 = 200 wide at most, so 150 high for a 4:3 drawable.
        assertEquals(150, view.getMeasuredHeight());

        // On screen with no such ancestor, the walk ends at the window and the spec bounds it.
        AspectRatioImageView unmatched = view("width", "@id/music_controls", "0.5", 400, 300);
        activity.setContentView(unmatched);
        unmatched.measure(exactly(1000), exactly(1000));
        // The 1000-wide spec is the bound, so 1000 * 300 / 400 = 750 high.
        assertEquals(750, unmatched.getMeasuredHeight());
    }
}
