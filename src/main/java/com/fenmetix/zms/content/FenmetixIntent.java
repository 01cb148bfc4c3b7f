package com.fenmetix.zms.content;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent subclass whose constructors only forward to Intent; what it adds is the extra-key
 * constants below.
 */
public class FenmetixIntent extends Intent {

	public FenmetixIntent() {
		super();
	}

	public FenmetixIntent(Context packageContext, Class<?> cls) {
		super(packageContext, cls);
	}

	public FenmetixIntent(Intent o) {
		super(o);
	}

	public FenmetixIntent(String action, Uri uri, Context packageContext, Class<?> cls) {
		super(action, uri, packageContext, cls);
	}

	public FenmetixIntent(String action, Uri uri) {
		super(action, uri);
	}

	public FenmetixIntent(String action) {
		super(action);
	}

	/**
	 * Keys carry the "fenmetix.intent.extra." prefix, and sender and receiver must use the same
	 * constant for an extra to be found.
	 */
	public static final String EXTRA_ID = "fenmetix.intent.extra.ID";
	public static final String EXTRA_NAME = "fenmetix.intent.extra.NAME";
	public static final String EXTRA_PATH = "fenmetix.intent.extra.PATH";
	public static final String EXTRA_THEME = "fenmetix.intent.extra.THEME";

}
