package com.fenmetix.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;

/**
 * The platform's BitmapDrawable, as the base of the icon drawables. Its constructor calls no
 * overridable method, since subclasses set their fields after it.
 */
public class BitmapDrawable extends android.graphics.drawable.BitmapDrawable {

	public BitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}
}
