/*
 * Robolectric tests that build AspectRatioImageView from an attribute set, give it a 100 by 50
 * drawable and measure it under 300-pixel at-most limits. They check that the measured size keeps
 * the 2:1 image ratio. The second test puts the view inside a frame that carries the reference id
 * and expects the width ratio to cap the width.
 */
package com.zenmelio.alanwalker.hitss;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * adjust takes flag strings such as "width|height"; a null widthRatio leaves out both the
     * reference id and the ratio.
     */
    private AspectRatioImageView view(String adjust, String widthRatio) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.referenceViewId, "@id/recycler").addAttribute(R.attr.widthRatio, widthRatio);
        }
        AttributeSet set = attrs.build();
        AspectRatioImageView view = new AspectRatioImageView(app, set);
        GradientDrawable image = new GradientDrawable();
        // The 100 by 50 size gives the 2:1 ratio that every expected size below follows.
        image.setSize(100, 50);
        view.setImageDrawable(image);
        return view;
    }

    private static void measure(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
    }

    @Test
    public void fillsTheLimitsKeepingTheImageRatio() {
        // The width fills the 300 limit, and 300 / 2 gives the height of 150.
        AspectRatioImageView both = view("width|height", null);
        measure(both);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Adjusting the width alone still gives a height of 150 from the same ratio.
        AspectRatioImageView widthOnly = view("width", null);
        measure(widthOnly);
        assertEquals(150, widthOnly.getMeasuredHeight());

        // An unspecified height, as inside a vertical scroll container, sets no limit.
        AspectRatioImageView unlimitedHeight = view("width|height", null);
        unlimitedHeight.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, unlimitedHeight.getMeasuredWidth());
        assertEquals(150, unlimitedHeight.getMeasuredHeight());
    }

    @Test
    public void referenceAncestorCapsTheWidthByItsRatio() {
        AspectRatioImageView view = view("width|height", "0.5");
        FrameLayout reference = new FrameLayout(app);
        // The frame gets the id that referenceViewId points at and becomes the view's parent, so
        // it is the ancestor the view looks for.
        reference.setId(R.id.recycler);
        reference.addView(view);
        // Its layout width of 400 times the 0.5 ratio caps the view at 200, and the 2:1 image then
        // gives a height of 100.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        measure(view);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
