package com.fenmetix.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Number picker whose current value and range subclasses can read and change.
 */
public class NumberPicker extends android.widget.NumberPicker {
	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void changeCurrent(int current) {
		setValue(current);
	}

	public int getBeginRange() {
		return getMinValue();
	}

	public int getEndRange() {
		return getMaxValue();
	}
}
