/*
 * Checks how AspectRatioImageView measures a 100 x 50 drawable under its fit, ratio and parent-id
 * attributes. Robolectric builds the activity, the attribute sets and the views without a device.
 * Each case measures with exact specs and compares the measured size.
 */
package com.ixleto.nuevoluna;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Null ratios leave those attributes unset, and withParent points parentId at
     * android.R.id.list. The drawable's 100 x 50 intrinsic size makes the image twice as wide as
     * it is high in every case.
     */
    private AspectRatioImageView view(String fit, String widthRatio, String heightRatio, boolean withParent) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null) attrs.addAttribute(R.attr.widthRatio, widthRatio);
        if (heightRatio != null) attrs.addAttribute(R.attr.heightRatio, heightRatio);
        if (withParent) attrs.addAttribute(R.attr.parentId, "@android:id/list");
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        view.setImageDrawable(drawable);
        return view;
    }

    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void fitWidthTakesHeightFromRatio() {
        AspectRatioImageView view = view("width", null, null, false);
        // Width 300 is kept and the height follows the 2:1 image, 300 / 2 = 150, so the exact
        // height of 40 is not used.
        measure(view, 300, 40);
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void fitHeightTakesWidthFromRatio() {
        AspectRatioImageView view = view("height", null, null, false);
        // Height 120 is kept and the width follows, 120 x 2 = 240, so the exact width of 40 is not
        // used.
        measure(view, 40, 120);
        assertEquals(240, view.getMeasuredWidth());
        assertEquals(120, view.getMeasuredHeight());
    }

    @Test
    public void ancestorCapsSizeByRatios() {
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.list);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 120));
        // Ratios of 0.5 take half of the ancestor's 400 x 120 layout params on each side.
        AspectRatioImageView view = view("width|height", "0.5", "0.5", true);
        ancestor.addView(view);
        measure(view, 300, 300);
        // cap 200 x 60: scale min(2, 1.2) gives 120 x 60
        assertEquals(120, view.getMeasuredWidth());
        assertEquals(60, view.getMeasuredHeight());

        // No ancestor in the window carries the id: the size is not capped.
        AspectRatioImageView shown = view("width|height", "0.5", "0.5", true);
        activity.setContentView(shown);
        measure(shown, 300, 300);
        assertEquals(300, shown.getMeasuredWidth());
    }
}
