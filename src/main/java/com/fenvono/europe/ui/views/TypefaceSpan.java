package com.fenvono.europe.ui.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Applies a font from the assets' fonts/ folder to the spanned text, both when it is measured and
 * when it is drawn. The font name includes its extension, e.g. "museo_slab.otf".
 */
public class TypefaceSpan extends MetricAffectingSpan
{
	private final Typeface mTypeface;

	public TypefaceSpan(Context context, String typefaceName)
	{
		mTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + typefaceName);
	}

	@Override
	public void updateMeasureState(TextPaint p)
	{
		p.setTypeface(mTypeface);
	}

	@Override
	public void updateDrawState(TextPaint tp)
	{
		tp.setTypeface(mTypeface);
	}
}
