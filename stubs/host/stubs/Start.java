/*
 * The start: runs the app in Robolectric from its launcher, as the README tells. It registers the
 * host stand-ins, starts the server stand-in and launches the package's launcher activity the way
 * the home screen does (Robolectric has made the manifest's application first). Then it does the
 * system's part for each activity that the app starts, until the app waits for the user: it
 * prints each activity's name and saves a picture of each screen shown as target/<name>.png.
 * Compiled with the tests, which follow the app the same way; the normal test run leaves it out.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Host.setupProviders();
		ServerStandIn server = Host.startServer("1.0");
		try {
			Activity activity = launch(RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
			while (activity != null) {
				activity = next();
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Creates, starts and resumes the activity that the intent names, prints its name and saves
	 * its screen if it shows one.
	 */
	public static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(type.getName());
		if (((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount() > 0) {
			View screen = activity.getWindow().getDecorView();
			Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(picture));
			try (FileOutputStream out = new FileOutputStream("target/" + type.getSimpleName() + ".png")) {
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return activity;
	}

	/**
	 * Launches the next activity that the app starts, from the main thread or another one, waiting
	 * up to five seconds for it; null when none comes.
	 */
	public static Activity next() throws Exception {
		Intent[] started = new Intent[1];
		if (!waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)) {
			return null;
		}
		return launch(started[0]);
	}

	/**
	 * Runs the main thread's pending work until the condition holds, for up to five seconds, while
	 * the app's other threads run on.
	 */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int wait = 0; wait < 50; wait++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		return false;
	}
}
