/*
 * A LinearLayout that loads a fade animation, timed by the layout's animationDuration attribute,
 * whose listener sets the panel to GONE when the animation ends. Its visibility is written into a
 * SavedState on save and set again on restore, so a hidden panel stays hidden when the view
 * hierarchy is rebuilt.
 */
package com.fenmetec;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int animationDuration = 300;
    private boolean animating = false;

    private Animation slideAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads only the attribute values from the layout tag and any style it names, because no
        // default style attribute or resource is passed.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The 300 ms default applies when the layout leaves it unset.
        animationDuration = ta.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        // The TypedArray is recycled as soon as the duration is read and must not be touched after
        // this.
        ta.recycle();

        slideAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // loadAnimation inflates a new Animation each call, so the duration and end listener set
        // here belong to this panel alone.
        slideAnimation.setDuration(animationDuration);
        slideAnimation.setAnimationListener(animationListener);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        SavedState state = new SavedState(super.onSaveInstanceState());
        state.visibility = getVisibility();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState above, and any other Parcelable
        // throws ClassCastException.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setVisibility(savedState.visibility);
    }

    /**
     * When the fade finishes, the panel is hidden with GONE, so it also stops taking layout space.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }
    };

    static class SavedState extends View.BaseSavedState {
        int visibility;

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Visibility is written after the base fields, and the Parcel constructor reads it in
            // the same order, so the two must stay in step.
            out.writeInt(visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
            visibility = in.readInt();
        }
    }
}
