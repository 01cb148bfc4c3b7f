package com.fenmetix.zms;

import com.fenmetix.zms.app.SplashScreen;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.data.SettingsManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new application for each test in one JVM, but three managers are made once
 * a process, on first use: they are made again here for the test's application, as a new process
 * would have them, and the splash screen has not shown yet.
 */
public final class FreshProcess {
	private FreshProcess() {
	}

	public static void start() throws Exception {
		for (Class<?> manager : new Class<?>[] { SettingsManager.class, BusinessInfoManager.class }) {
			Field instance = manager.getDeclaredField("mSharedInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		FenmetixInboxManager.destroy();
		Field splashShown = SplashScreen.class.getDeclaredField("isAlreadyRunning");
		splashShown.setAccessible(true);
		splashShown.set(null, false);
		((ZmsApp) RuntimeEnvironment.getApplication()).initApplication();
	}
}
