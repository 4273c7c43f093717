/*
 * An ImageView that reads a tint attribute, either a color resource or an inline color state list,
 * and applies it as a SRC_IN color filter chosen for the current drawable state. Stateful tints
 * are applied again each time the drawable state changes.
 */
package com.fenmetec;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tintList;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initTint(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initTint(context, attrs, style);
    }

    private void applyTint() {
        // With no tint, no filter is set; when no entry in the list matches the current state,
        // color 0 is used.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    private void initTint(Context context, AttributeSet attrs, int style) {
        if (context == null) return;

        // A missing resource leaves the view untinted instead of failing inflation.
        try {
            int tintResId = 0;
            TintTypedArray tta = TintTypedArray.obtainStyledAttributes(context, attrs,
                    R.styleable.TintableImageView, style, 0);

            tintResId = tta.getResourceId(R.styleable.TintableImageView_tint, tintResId);
            // A resource id is resolved through AppCompatResources; otherwise the attribute is
            // read directly, which gives null when it is absent.
            if (tintResId != 0)
                tintList = android.support.v7.content.res.AppCompatResources.getColorStateList(context, tintResId);
            else
                tintList = tta.getColorStateList(R.styleable.TintableImageView_tint);
            tta.recycle();

            applyTint();
        } catch (Resources.NotFoundException e) {
            // Ignore.
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only a stateful list can change color with state, so a fixed tint is not applied again.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }
}
