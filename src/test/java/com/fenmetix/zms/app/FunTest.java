/*
 * Resets providers and the per-process managers, stores the own number and builds the dashboard
 * before each test. Tests press a dashboard button and run the started screen with Start.next, or
 * run a tab's intent with Start.launch. They then check the URL that the screen's WebView loaded,
 * the stored skin and the drawables it sets, or the share intent inside the chooser. Native
 * graphics mode lets the shared image be decoded and its pixels read.
 */
package com.fenmetix.zms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenmetix.zms.FreshProcess;
import com.fenmetix.zms.Phone;
import com.fenmetix.zms.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;

import stubs.Host;
import stubs.Start;

/**
 * More fun, help, skins and share, from the dashboard as the app runs them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FunTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Built fresh in setUp, so the skin test can pause and resume the same dashboard.
	 */
	private ActivityController<DashboardActivity> mDashboard;

	@Before
	public void setUp() throws Exception {
		Host.setupProviders();
		FreshProcess.start();
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putString("pref_msidn_key", "+15550000001").commit();
		mDashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
	}

	/** Presses a dashboard button and runs the screen that it starts. */
	private Activity press(int button) throws Exception {
		mDashboard.get().findViewById(button).performClick();
		// The click only records the start; Start.next runs the activity that it asked for.
		return Start.next();
	}

	private static String loadedUrl(Activity page) {
		// The page's only content is its view, so child 0 of the content frame is the WebView.
		WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf(view).getLastLoadedUrl();
	}

	@Test
	public void eachMoreFunTabLoadsItsConfiguredUrl() throws Exception {
		MoreFunActivity moreFun = (MoreFunActivity) press(R.id.button_more_fun);
		// The URLs are in tab order: tab 0 wallpapers, tab 1 facebook, tab 2 desktops.
		int[] urls = { R.raw.z_wallpapers_url, R.raw.z_facebook_url, R.raw.z_desktops_url };
		TabHost tabs = moreFun.getTabHost();
		for (int tab = 0; tab < urls.length; tab++) {
			tabs.setCurrentTab(tab);
			// Robolectric's TabHost runs no tab's activity: run it as the tab host's LocalActivityManager does.
			Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
			assertEquals(mApp.getString(urls[tab]), loadedUrl(Start.launch(content)));
		}
	}

	@Test
	public void theListsUpdateItemOpensTheStoreAndItsHelpItemTheHelpPage() throws Exception {
		ConversationList list = Robolectric.buildActivity(ConversationList.class).setup().get();
		Menu menu = new RoboMenu(list);
		list.onPrepareOptionsMenu(menu);
		list.onOptionsItemSelected(menu.findItem(ConversationList.CHECK_FOR_UPDATES));
		// Update opens the store page for this app's own package name.
		assertEquals("market://details?id=" + mApp.getPackageName(), shadowOf(list).getNextStartedActivity().getDataString());
		list.onOptionsItemSelected(menu.findItem(ConversationList.HELP_SCREEN));
		assertEquals(mApp.getString(R.raw.fenmetix_help_url), loadedUrl(Start.next()));
	}

	@Test
	public void withoutANetworkAPageSaysSo() throws Exception {
		// With no active network, the first tab shows a notice instead of loading a page.
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MoreFunActivity moreFun = (MoreFunActivity) press(R.id.button_more_fun);
		Activity page = Start.launch(shadowOf(shadowOf(moreFun.getTabHost()).getCurrentTabSpec()).getContentAsIntent());
		// Child 0 of the content frame is now a TextView rather than a WebView.
		TextView notice = (TextView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(mApp.getString(R.string.check_data_conncetion), notice.getText().toString());
	}

	@Test
	public void pickingASkinStoresItAndTheDashboardShowsIt() throws Exception {
		SkinSelection skins = (SkinSelection) press(R.id.button_skins);
		skins.findViewById(R.id.hiphop_skin_button).performClick();
		// Picking a skin stores it and closes the skin screen.
		assertTrue(skins.isFinishing());
		assertEquals("hiphop", PreferenceManager.getDefaultSharedPreferences(mApp).getString("pref_skin_selection", null));

		// Pausing and resuming makes the dashboard read the stored skin again; without this it
		// keeps the face it was built with.
		mDashboard.pause().resume();
		ImageView face = (ImageView) mDashboard.get().findViewById(R.id.dashboard_bottom_face_image);
		assertEquals(R.drawable.skin_hiphop_dashboard_face, shadowOf(face.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.skin_hiphop_background,
				shadowOf(mDashboard.get().findViewById(R.id.dashboard_layout).getBackground()).getCreatedFromResId());
	}

	/** Types the message on the share screen and presses send; returns the shared intent. */
	private Intent share(String message) throws Exception {
		ShareActivity share = (ShareActivity) press(R.id.button_share);
		Phone.type((EditText) share.findViewById(R.id.embedded_text_editor), message);
		share.findViewById(R.id.send_button).performClick();
		// The share goes out as a chooser whose EXTRA_INTENT holds the ACTION_SEND intent that the
		// tests check.
		Intent chooser = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void aMessageWithIconsIsSharedAsAnImageWithItsLeadingWord() throws Exception {
		Intent send = share("I love pizza ");
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		Bitmap image = BitmapFactory.decodeStream(mApp.getContentResolver().openInputStream(stream));
		// Text with icons is shared as an image stream, which must decode to a bitmap.
		assertTrue(send.getType().startsWith("image/"));
		assertNotNull(image);
		// "I" is drawn at the left of the first row, before the first icon.
		boolean drawn = false;
		for (int y = 0; y < image.getHeight(); y++) {
			// Looks down column x = 2: any pixel whose red is below 128 means something dark, the
			// "I", is drawn at the left edge.
			drawn |= Color.red(image.getPixel(2, y)) < 128;
		}
		assertTrue(drawn);
	}

	@Test
	public void aMessageWithoutIconsIsSharedAsText() throws Exception {
		Intent send = share("see there at noon");
		assertEquals("text/plain", send.getType());
		// Plain text is shared as text, with share_fenmetix_body appended after a newline.
		assertEquals("see there at noon\n" + mApp.getString(R.string.share_fenmetix_body), send.getStringExtra(Intent.EXTRA_TEXT));
	}
}
