/*
 * An ImageView that tints its drawable with a color filter taken from a ColorStateList. It picks
 * the color for the current drawable state and reapplies it when that state changes. The list
 * comes from the first attribute of R.styleable.TintableImageView or from setTint.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView
{
	private ColorStateList tintList;
	/**
	 * Mode used with the tint color; SRC_IN keeps the drawable's alpha and replaces its color.
	 */
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	private void applyTint()
	{
		if (tintList != null)
		{
			// Color 0 is used when no state in the list matches.
			int color = tintList.getColorForState (getDrawableState(), 0);
			setColorFilter (color, tintMode);
		}
	}

	private void loadTintAttributes (Context context_, AttributeSet set_, int defStyle_)
	{
		if (context_ != null)
		{
			try
			{
				TintTypedArray _attrs = TintTypedArray.obtainStyledAttributes
				(
					context_, set_,
					R.styleable.TintableImageView,
					defStyle_, 0
				);

				int resourceId = _attrs.getResourceId (0, 0);
				// A resource reference is resolved through AppCompatResources; otherwise the
				// attribute is read as an inline color or list.
				tintList = resourceId != 0
					? AppCompatResources.getColorStateList (context_, resourceId)
					: _attrs.getColorStateList (0);

				_attrs.recycle();
				applyTint();
			}
			catch (Resources.NotFoundException _ex) {}
		}
	}

	public TintableImageView (Context context_, AttributeSet set_)
	{
		super (context_, set_);
		loadTintAttributes (context_, set_, 0);
	}

	public TintableImageView (Context context_, AttributeSet set_, int defStyle_)
	{
		super (context_, set_, defStyle_);
		loadTintAttributes (context_, set_, defStyle_);
	}

	public final void setTint (ColorStateList tint_, PorterDuff.Mode tintMode_)
	{
		tintList = tint_;
		tintMode = tintMode_;

		if (tint_ != null)
		{
			int _color = tint_.getColorForState (getDrawableState(), 0);

			super.setColorFilter (_color, tintMode_);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();
		// Only a stateful list can yield a different color for the new state, so other lists are
		// not reapplied.
		if (tintList != null && tintList.isStateful()) applyTint();
	}
}
