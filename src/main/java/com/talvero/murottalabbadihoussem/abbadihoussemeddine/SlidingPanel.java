/*
 * A LinearLayout that reads an animation duration from its XML attributes, shows itself at once on
 * expand, and on collapse plays the animation loaded from R.anim.fade. That animation's listener
 * sets the view to GONE when it ends. The expanded flag is kept in step with visibility and
 * survives configuration changes through SavedState, which writes it to the parcel as an int after
 * the superclass state.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
    /**
     * Animation length in ms. The constructor replaces it with the first attribute of
     * R.styleable.SlidingPanel, and 300 is kept when that attribute is absent.
     */
    private int          duration           = 300;
    private boolean      expanded           = false;
    private Animation    fadeAnimation      = null;
    /**
     * The collapse animation uses this listener, and its end callback is what actually hides the
     * panel, so collapse leaves the panel visible until the animation finishes.
     */
    Animation.AnimationListener
            animationListener = new Animation.AnimationListener()
    {
        @Override
        public final void onAnimationEnd (Animation anim_)
        {
            // Hide the panel once the animation has finished.
            SlidingPanel.this.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationStart (Animation anim_)
        {
            // NOP
        }

        @Override
        public final void onAnimationRepeat (Animation anim_)
        {
            // NOP
        }
    };

    public SlidingPanel (final Context context_, final AttributeSet attrs_)
    {
        super (context_, attrs_);

        final TypedArray _attrs = context_.obtainStyledAttributes (attrs_, R.styleable.SlidingPanel, 0, 0);
        duration = _attrs.getInt (0, 300);
        // Recycling returns the TypedArray for reuse, so it must come after the last read from it.
        _attrs.recycle();

        // Build the fade animation.
        fadeAnimation = AnimationUtils.loadAnimation (context_, R.anim.fade);
        fadeAnimation.setDuration (duration);
        fadeAnimation.setAnimationListener (animationListener);
        // Since expanded starts false, a freshly inflated panel is always GONE, whatever
        // visibility the layout declares.
        setVisibility (expanded ? View.VISIBLE : View.GONE);
    }

    public void expand()
    {
        expanded = true;
        setVisibility (View.VISIBLE);
    }

    /**
     * Fades the panel out; the animation listener hides it at the end.
     */
    public void collapse()
    {
        expanded = false;
        startAnimation (fadeAnimation);
    }

    @Override
    protected Parcelable onSaveInstanceState()
    {
        final SavedState _state = new SavedState (super.onSaveInstanceState());
        _state.expanded = expanded ? 1 : 0;
        return _state;
    }

    @Override
    protected void onRestoreInstanceState (final Parcelable state_)
    {
        final SavedState _state = (SavedState) state_;
        super.onRestoreInstanceState (_state.getSuperState());
        expanded = _state.expanded != 0;
        // Visibility is reapplied from the restored flag so the panel comes back in the state it
        // was saved in.
        setVisibility (expanded ? View.VISIBLE : View.GONE);
    }

    static class SavedState extends BaseSavedState
    {
        int expanded;

        SavedState (final Parcelable superState_)
        {
            super (superState_);
        }

        private SavedState (final Parcel in_)
        {
            super (in_);

            // Reads must follow the order used in writeToParcel: the superclass state first, then
            // this int.
            expanded = in_.readInt();
        }

        @Override
        public void writeToParcel (final Parcel out_, final int flags_)
        {
            super.writeToParcel (out_, flags_);
            out_.writeInt (expanded);
        }

        /**
         * Parcel uses this creator to rebuild SavedState through the private Parcel constructor
         * when the view state is restored.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
        {
            @Override
            public SavedState createFromParcel (Parcel in_)
            {
                return new SavedState (in_);
            }

            @Override
            public SavedState[] newArray (int size_)
            {
                return new SavedState[size_];
            }
        };
    }
}
