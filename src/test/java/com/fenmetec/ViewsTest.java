/*
 * Measures and restores the app's custom views inside a Robolectric activity. AspectRatioImageView
 * gets its flags, ancestor id and width ratio from attribute sets built by aspectView, takes its
 * intrinsic size from a ShapeDrawable, and is measured directly with explicit MeasureSpecs, so the
 * sizes asserted come from its own onMeasure. The other tests check that TintableImageView turns a
 * tint attribute into a colour filter and that SlidingPanel survives a save and restore of its
 * hierarchy state.
 */
package com.fenmetec;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * A ShapeDrawable with no shape reports just the intrinsic size set here, which is what the
     * view's aspect ratio is taken from.
     */
    private static ShapeDrawable drawable(int width, int height) {
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(width);
        drawable.setIntrinsicHeight(height);
        return drawable;
    }

    /**
     * Flags are given as a string such as "width" or "width|height"; a parent id always comes with
     * a width ratio.
     */
    private AspectRatioImageView aspectView(String flags, String parentId, String widthRatio) {
        Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags);
        if (parentId != null) {
            builder.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
        }
        return new AspectRatioImageView(activity, builder.build());
    }

    private static int exactly(int size) {
        return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewSizesItselfFromItsDrawable() {
        AspectRatioImageView widthOnly = aspectView("width", null, null);
        widthOnly.setImageDrawable(drawable(600, 400));
        // Width is fixed at 300 and height is free, so the height follows the 600x400 ratio: 300 *
        // 400 / 600 = 200.
        widthOnly.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(300, widthOnly.getMeasuredWidth());
        assertEquals(200, widthOnly.getMeasuredHeight());

        AspectRatioImageView both = aspectView("width|height", null, null);
        both.setImageDrawable(drawable(600, 200));
        // With both dimensions exact at 300, a 600x200 drawable keeps the width at 300 and shrinks
        // the height to 300 * 200 / 600 = 100.
        both.measure(exactly(300), exactly(300));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewCapsAtTheAncestorWithTheId() {
        FrameLayout outer = new FrameLayout(activity);
        outer.setId(android.R.id.text1);
        FrameLayout inner = new FrameLayout(activity);
        outer.addView(inner, new FrameLayout.LayoutParams(400, 400));
        // The outer layout has no parent, so its 400x400 layout params are set directly.
        outer.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        AspectRatioImageView view = aspectView("width", "@android:id/text1", "0.5");
        view.setImageDrawable(drawable(600, 400));
        inner.addView(view);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // The cap is 400 x 0.5 = 200 wide, so the height is 200 x 400 / 600.
        assertEquals(133, view.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewWithoutTheAncestorIdMeasuresInAWindow() {
        FrameLayout root = new FrameLayout(activity);
        // No ancestor carries text1 here, so no cap applies and the 300 width gives 300 * 400 /
        // 600 = 200.
        AspectRatioImageView view = aspectView("width", "@android:id/text1", "0.5");
        view.setImageDrawable(drawable(600, 400));
        root.addView(view, new FrameLayout.LayoutParams(300, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        view.measure(exactly(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(200, view.getMeasuredHeight());
    }

    @Test
    public void tintableImageViewTintsWithItsAttributeColour() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#FF0000").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        // PorterDuffColorFilter equality compares the colour and the mode, so this checks that
        // "#FF0000" became red with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void slidingPanelKeepsItsVisibilityAcrossSaveAndRestore() {
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        // Hierarchy state is saved and restored by view id, so both panels need the same id for
        // the state to be found.
        panel.setId(android.R.id.text1);
        panel.setVisibility(View.GONE);
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);

        SlidingPanel restored = new SlidingPanel(activity, attrs);
        restored.setId(android.R.id.text1);
        // The restored panel must become GONE only through the saved state.
        restored.restoreHierarchyState(state);
        assertEquals(View.GONE, restored.getVisibility());
    }
}
