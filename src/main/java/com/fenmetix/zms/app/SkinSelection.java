/*
 * Screen with one image button per skin. A tap builds that skin's resource provider, saves its
 * name, hands the provider to the shared SettingsManager, logs the choice to Flurry and closes the
 * screen. Google Analytics runs from onCreate to onDestroy, and a Flurry session runs from onStart
 * to onStop. Buttons are matched by reference against the fields set in onCreate, so each new skin
 * needs a field, a listener registration and an else-if branch in onClick.
 */
package com.fenmetix.zms.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.fenmetix.util.MemoryHelper;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.skins.ChocolateSkinResources;
import com.fenmetix.zms.skins.CuteSkinResources;
import com.fenmetix.zms.skins.DefaultSkinResources;
import com.fenmetix.zms.skins.ExclusiveSkinResources;
import com.fenmetix.zms.skins.HiphopSkinResources;
import com.fenmetix.zms.skins.HorrorSkinResources;
import com.fenmetix.zms.skins.PeachSkinResources;
import com.fenmetix.zms.skins.RegularSkinResources;
import com.fenmetix.zms.skins.SchoolSkinResources;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.skins.SummerSkinResources;
import com.fenmetix.zms.skins.ValentineSkinResources;

import java.util.Map;
import java.util.TreeMap;

public class SkinSelection extends Activity implements View.OnClickListener {

	/**
	 * Flurry parameter key under which the chosen skin's name is sent.
	 */
	private final static String FLURRY_PARAM_SELECTED_SKIN = "Select skin";

	/**
	 * Set to this activity in onCreate and passed to every skin provider constructor.
	 */
	Context mContext;
	ImageButton defaultButton;
	ImageButton hiphopButton;
	ImageButton regularButton;
	ImageButton horrorButton;
	ImageButton valentineButton;
	ImageButton summerButton;
	ImageButton cuteButton;
	ImageButton schoolButton;
	ImageButton chocolateButton;
	ImageButton exclusiveButton;
	ImageButton peachButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Frees memory before the layout and its images are inflated; onClick repeats this before
		// building a provider.
		MemoryHelper.releaseMemoryIfNeeded();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		BusinessInfoManager.startGoogleAnalytics(this);

		setContentView(R.layout.skin_select_screen);
		mContext = this;

		// All eleven buttons share this activity as their listener, and onClick tells them apart
		// by object identity, not by id.
		defaultButton = (ImageButton) findViewById(R.id.default_skin_button);
		defaultButton.setOnClickListener(this);

		hiphopButton = (ImageButton) findViewById(R.id.hiphop_skin_button);
		hiphopButton.setOnClickListener(this);

		regularButton = (ImageButton) findViewById(R.id.regular_skin_button);
		regularButton.setOnClickListener(this);

		horrorButton = (ImageButton) findViewById(R.id.horror_skin_button);
		horrorButton.setOnClickListener(this);

		valentineButton = (ImageButton) findViewById(R.id.valentine_skin_button);
		valentineButton.setOnClickListener(this);

		summerButton = (ImageButton) findViewById(R.id.summer_skin_button);
		summerButton.setOnClickListener(this);

		cuteButton = (ImageButton) findViewById(R.id.cute_skin_button);
		cuteButton.setOnClickListener(this);

		schoolButton = (ImageButton) findViewById(R.id.school_skin_button);
		schoolButton.setOnClickListener(this);

		chocolateButton = (ImageButton) findViewById(R.id.chocolate_skin_button);
		chocolateButton.setOnClickListener(this);

		exclusiveButton = (ImageButton) findViewById(R.id.exclusive_skin_button);
		exclusiveButton.setOnClickListener(this);

		peachButton = (ImageButton) findViewById(R.id.peach_skin_button);
		peachButton.setOnClickListener(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BusinessInfoManager.stopGoogleAnalytics();
	}

	@Override
	protected void onStart() {
		super.onStart();
		FenmetixFlurryAgent.onStartSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FenmetixFlurryAgent.onEndSession(this);
	}

	public void onClick(View v) {
		Map<String, String> flurryParams = new TreeMap<String, String>();

		MemoryHelper.releaseMemoryIfNeeded();

		// Stays null if the clicked view is none of the eleven buttons.
		SkinResourceProvider selectedSkin = null;
		if (v == defaultButton) {
			selectedSkin = new DefaultSkinResources(mContext);
		} else if (v == hiphopButton) {
			selectedSkin = new HiphopSkinResources(mContext);
		} else if (v == regularButton) {
			selectedSkin = new RegularSkinResources(mContext);
		} else if (v == horrorButton) {
			selectedSkin = new HorrorSkinResources(mContext);
		} else if (v == valentineButton) {
			selectedSkin = new ValentineSkinResources(mContext);
		} else if (v == summerButton) {
			selectedSkin = new SummerSkinResources(mContext);
		} else if (v == cuteButton) {
			selectedSkin = new CuteSkinResources(mContext);
		} else if (v == schoolButton) {
			selectedSkin = new SchoolSkinResources(mContext);
		} else if (v == chocolateButton) {
			selectedSkin = new ChocolateSkinResources(mContext);
		} else if (v == exclusiveButton) {
			selectedSkin = new ExclusiveSkinResources(mContext);
		} else if (v == peachButton) {
			selectedSkin = new PeachSkinResources(mContext);
		}
		// The preference and provider are set before the Flurry event is logged and before
		// finish().
		setSkinTheme(selectedSkin);

		flurryParams.put(FLURRY_PARAM_SELECTED_SKIN,
				selectedSkin.getName());
		
		FenmetixFlurryAgent.onEvent("Skin selected",
				flurryParams);

		// Ends the screen after a single choice; the new skin is reached afterwards through
		// SettingsManager.
		finish();
	}

	private void setSkinTheme(SkinResourceProvider skin) {
		// A null provider is saved as the literal name "no skin" and is still passed on to
		// setSkinResourceProvider.
		if (skin == null) {
			SettingsManager.getSharedInstance().setPrefString(
					"pref_skin_selection",
					"no skin");
		} else {

			// The stored string is the provider's getName(), the same value that onClick sends to
			// Flurry.
			SettingsManager.getSharedInstance().setPrefString(
					"pref_skin_selection", skin.getName());
		}
		SettingsManager.getSharedInstance().setSkinResourceProvider(skin);
	}

}
