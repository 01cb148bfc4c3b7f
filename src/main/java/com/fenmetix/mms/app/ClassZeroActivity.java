/*
 * Activity subclass with no members of its own, so every behaviour is inherited.
 */
package com.fenmetix.mms.app;

import android.app.Activity;

public class ClassZeroActivity extends Activity {
}
