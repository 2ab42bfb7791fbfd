/*
 * Text view that always draws with a Myriad Pro font from the app's assets, whatever typeface a
 * caller requests.
 */
package com.fenvono.europe.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyriadProTextView extends TextView
{
	public MyriadProTextView(Context context)
	{
		this(context, null);
	}

	public MyriadProTextView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public MyriadProTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	public void setTypeface(Typeface tf, int style)
	{
		// Only an exact BOLD selects the bold file; ITALIC and BOLD|ITALIC both fall to the
		// regular one, and the Typeface argument is never used.
		switch(style)
		{
		case Typeface.BOLD:
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/myriad_pro_bold.otf"));
			break;
		default:
			super.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/myriad_pro.otf"));
		}
	}
}
