/*
 * Tells whether the current configuration is landscape, read from the given Context's resources.
 */
package com.fenmetix.util;

import android.content.Context;
import android.content.res.Configuration;

public class DeviceState {
	public static boolean isDisplayInLandscapeMode(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
}
