/*
 * Stand-in for the platform's internal contact header widget, which the SDK does not expose.
 * A plain FrameLayout with its three constructors, so that the app's subclass builds.
 */
package com.android.internal.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ContactHeaderWidget extends FrameLayout {

	public ContactHeaderWidget(Context context) {
		super(context);
	}

	public ContactHeaderWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContactHeaderWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
