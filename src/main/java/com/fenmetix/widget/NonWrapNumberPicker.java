/*
 * Number picker that stops at its range ends instead of wrapping around; only changeCurrent
 * differs from NumberPicker.
 */
package com.fenmetix.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NonWrapNumberPicker extends NumberPicker {
	public NonWrapNumberPicker(Context context) {
		this(context, null);
	}
	public NonWrapNumberPicker(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	public NonWrapNumberPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
	}
	// Clamps to the range instead of wrapping around
	@Override
	public void changeCurrent(int current) {
		// For a range of 1 to 10, a request for 12 becomes 10 and a request for 0 becomes 1, while
		// values already inside the range pass through unchanged.
		int end = getEndRange();
		int start = getBeginRange();
		if(current > end)
		{
			current = end;
		}
		else if(current < start)
		{
			current = start;
		}
		super.changeCurrent(current);
	}
}
