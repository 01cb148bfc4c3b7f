/*
 * Stand-in for the system's part of Activity.startActivityIfNeeded, which Robolectric hands to an
 * activity manager that drops it: the activity is started as startActivityForResult starts it, so
 * the start and the tests find it among the started activities. Registered for every test in
 * src/test/resources/robolectric.properties. Compiled with the tests and the start only.
 */
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class ShadowStartingActivity extends ShadowActivity {
	@RealObject
	private Activity mActivity;

	@Implementation
	protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		mActivity.startActivityForResult(intent, requestCode, options);
		return true;
	}
}
