/*
 * Measures and places children in rows, applying the same wrapping rule in both passes so that the
 * positions set in onLayout match the size reported by onMeasure.
 */
package com.fenvono.europe.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new row when the next child no longer fits
 * the width. Its height grows with the rows. Child margins are ignored; children are kept apart
 * by a fixed spacing instead.
 */
public class FlowLayout extends ViewGroup
{
	/**
	 * Gap between children and between rows, in dp.
	 */
	private static final int SPACING_DP = 4;

	/**
	 * The spacing in whole pixels, fixed for the view's lifetime.
	 */
	private final int mSpacing;

	public FlowLayout(Context context)
	{
		this(context, null);
	}

	public FlowLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Rounds half up: at density 1.5, 4 * 1.5 + 0.5 = 6.5 gives 6 px; at density 2, 8.5 gives
		// 8 px.
		mSpacing = (int) (SPACING_DP * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// With no width limit every child fits on one row; otherwise children wrap inside the
		// width left after padding.
		int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int x = 0;
		int y = 0;
		int rowHeight = 0;
		int usedWidth = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			measureChild(child, widthMeasureSpec, childHeightMeasureSpec);
			// Requiring x > 0 keeps at least one child per row, so a child wider than maxWidth
			// gets its own row instead of leaving an empty one. For example, with maxWidth 100,
			// spacing 8 and widths 40, 40, 40, x goes to 48 and then 96; since 96 + 40 > 100, the
			// third child wraps.
			if (x > 0 && x + child.getMeasuredWidth() > maxWidth)
			{
				x = 0;
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth();
			// Taken before the trailing spacing is added, so the last gap of a row does not count
			// toward the width.
			usedWidth = Math.max(usedWidth, x);
			x += mSpacing;
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Uses the width actually granted, which can differ from the one the children were
		// measured against.
		int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
		int x = 0;
		int y = 0;
		int rowHeight = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
			{
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			if (x > 0 && x + width > maxWidth)
			{
				x = 0;
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			int left = getPaddingLeft() + x;
			int top = getPaddingTop() + y;
			child.layout(left, top, left + width, top + height);
			x += width + mSpacing;
			rowHeight = Math.max(rowHeight, height);
		}
	}
}
