/*
 * Button that swaps whatever typeface it is given for a Museo Slab font loaded from the app's
 * assets.
 */
package com.fenvono.europe.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class MuseoSlabButton extends Button
{
	public MuseoSlabButton(Context context)
	{
		this(context, null);
	}

	public MuseoSlabButton(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MuseoSlabButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setTypeface(Typeface tf, int style)
	{
		// The Typeface argument is ignored; only style picks the file, so ITALIC gets the italic
		// font and any other style, even BOLD, gets the regular one.
		switch(style)
		{
		case Typeface.ITALIC:
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/museo_slab_italic.otf"));
			break;
		default:
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/museo_slab.otf"));
		}
	}
}
