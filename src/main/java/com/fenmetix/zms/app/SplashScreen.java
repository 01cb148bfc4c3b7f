/*
 * Shows a full-screen logo for at most 1.5 seconds, then opens IntroScreen and finishes itself. A
 * background thread waits on its own monitor for the delay, and a touch calls notifyAll on that
 * same thread object to wake it early. A static flag sends any later creation in the same process
 * straight to IntroScreen. onStart also starts the receiver service and decodes the inbox when a
 * stored flag says it has not been done.
 */
package com.fenmetix.zms.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.ImageView;

import com.fenmetix.zms.R;
import com.fenmetix.zms.ZmsApp;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.MessageItemManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;

/**
 * Display the application logo
 */
public class SplashScreen extends Activity {
	/**
	 * Splash wait in milliseconds, used as the wait() timeout.
	 */
	private final int mSplashDelay = 1500;
	private Thread mSplashThread;
	private boolean mFinishedSplashDelay = false;
	private boolean mFinishedLoadingApplication = false;
	/**
	 * Static, so it outlives this activity instance and resets only with the process.
	 */
	private static boolean isAlreadyRunning = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Skip the splash if it was already shown in this process
		if (isAlreadyRunning) {
			gotoNextScreen();
			return;
		}

		isAlreadyRunning = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BusinessInfoManager.startGoogleAnalytics(this);

		setContentView(R.layout.splash);
		ImageView image = (ImageView) findViewById(R.id.SplashImageView);
		image.setBackgroundResource(R.drawable.splash_screen);

		// thread for displaying the SplashScreen
		mSplashThread = new Thread() {
			@Override
			public void run() {
				try {
					synchronized (this) {
						// Wait given period of time or exit on touch
						wait(mSplashDelay);
					}

				} catch (InterruptedException ex) {
				}

				// Reached on timeout, after an early wake-up by touch, and after an interrupt,
				// since InterruptedException is ignored.
				setDelayFlag();
				// Left by Back or made again by a rotation, the splash opens nothing more.
				if (!isFinishing() && !isDestroyed()) {
					gotoNextScreen();
				}

			}
		};

		mSplashThread.start();

	}

	private synchronized void gotoNextScreen() {
		// Finishing removes the splash from the back stack, so Back from IntroScreen does not
		// return to it.
		finish();
		Intent intent = new Intent();
		intent.setClass(this, IntroScreen.class);
		startActivity(intent);

	}

	private synchronized boolean canGoToNextScreen() {
		return mFinishedSplashDelay && mFinishedLoadingApplication;
	}

	@Override
	protected void onStart() {
		((ZmsApp) getApplication()).startRecieverService();
		super.onStart();
		FenmetixFlurryAgent.onStartSession(this);
		// decodeInbox runs only when this call returns false for the "pref_did_decode_inbox" key.
		if (!SettingsManager.getSharedInstance()
				.checkIfHappenedAndMarkAsHappened(
						"pref_did_decode_inbox")) {
			MessageItemManager.getInstance().decodeInbox();
		}
	}

	@Override
	protected void onStop() {

		super.onStop();
		FenmetixFlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BusinessInfoManager.stopGoogleAnalytics();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Returning false keeps any options menu from showing.
		return false;
	}

	/**
	 * Processes touch events to close the splash screen before it's wait period
	 * is over.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (evt.getAction() == MotionEvent.ACTION_DOWN) {
			// Locks the thread object, the same monitor its run() waits on, which notifyAll
			// requires.
			synchronized (mSplashThread) {
				mSplashThread.notifyAll();
			}
		}
		return true;
	}

	private synchronized void setDelayFlag() {
		mFinishedSplashDelay = true;
	}

	private synchronized void setInitApplicationFlag() {
		mFinishedLoadingApplication = true;
	}
}
