/*
 * Robolectric tests of AspectRatioImageView's measuring. Each view is built from an attribute set
 * and given a 200 by 100 drawable, a 2:1 ratio. It is then measured with chosen specs and its
 * measured size compared with the expected one.
 */
package com.mivorio.dev27966.app202621;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private AspectRatioImageView view(String mode) {
        return view(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, mode));
    }

    private AspectRatioImageView view(Context context, AttributeSetBuilder attributes) {
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        // The fixed intrinsic size of 200 by 100 gives the ratio that every assertion relies on.
        ColorDrawable drawable = new ColorDrawable() {
            @Override public int getIntrinsicWidth() { return 200; }
            @Override public int getIntrinsicHeight() { return 100; }
        };
        view.setImageDrawable(drawable);
        return view;
    }

    @Test
    public void measuresToTheDrawablesRatio() {
        AspectRatioImageView tall = view("heightFromWidth");
        // Width is exact at 300 and height only capped at 1000, so height comes from width: 300 /
        // 2 = 150.
        tall.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, tall.getMeasuredWidth());
        assertEquals(150, tall.getMeasuredHeight());

        // With both modes set and both sides capped at 300, the 2:1 ratio still holds: 300 wide
        // and 150 high.
        AspectRatioImageView fit = view("heightFromWidth|widthFromHeight");
        fit.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
        assertEquals(300, fit.getMeasuredWidth());
        assertEquals(150, fit.getMeasuredHeight());
    }

    @Test
    public void anAncestorIdThatNoAncestorHasLeavesTheSpecSize() {
        // A real activity gives the view a window and ancestors to search.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The parentId names an id that no ancestor of the view carries, so the 0.5 width ratio
        // has no ancestor to apply to.
        AspectRatioImageView view = view(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "heightFromWidth")
                .addAttribute(R.attr.parentId, "@id/toolbar").addAttribute(R.attr.widthRatio, "0.5"));
        activity.setContentView(view);
        // The expected result matches the plain ratio case: the spec width of 300 is kept and the
        // height is 150.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
