/*
 * Shows a skinned dashboard whose buttons open the inbox, sent and draft lists, the more-fun, skin
 * and share screens, or close back to the previous screen. onCreate wires up the views, and
 * onResume reapplies the selected skin's drawables so a skin chosen in SkinSelection shows on
 * return. Every button except the close button logs a "Dashboard button click" event with a
 * "Button type" parameter before starting its screen. Analytics start in onCreate and stop in
 * onDestroy, and the Flurry session spans onStart to onStop.
 */
package com.fenmetix.zms.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fenmetix.zms.R;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.util.ActivitySwiper;

import java.util.Map;
import java.util.TreeMap;

public class DashboardActivity extends Activity implements View.OnClickListener {
	private ImageButton mButtonInbox;
	private ImageButton mButtonSent;
	private ImageButton mButtonDrafts;
	private ImageButton mButtonMoreFun;
	private ImageButton mButtonSkins;
	private ImageButton mButtonShare;
	private ImageButton mButtonGotoConversations;
	/**
	 * Kept as fields because updateUiSkin replaces their backgrounds on every resume.
	 */
	private RelativeLayout mActionBar;
	private RelativeLayout mBottomBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		BusinessInfoManager.startGoogleAnalytics(this);
		setContentView(R.layout.dashboard_activity);

		mButtonInbox = (ImageButton) findViewById(R.id.button_inbox);
		mButtonInbox.setOnClickListener(this);

		mButtonSent = (ImageButton) findViewById(R.id.button_sent);
		mButtonSent.setOnClickListener(this);

		mButtonDrafts = (ImageButton) findViewById(R.id.button_drafts);
		mButtonDrafts.setOnClickListener(this);

		mButtonMoreFun = (ImageButton) findViewById(R.id.button_more_fun);
		mButtonMoreFun.setOnClickListener(this);

		mButtonSkins = (ImageButton) findViewById(R.id.button_skins);
		mButtonSkins.setOnClickListener(this);

		mButtonShare = (ImageButton) findViewById(R.id.button_share);
		// Share bypasses onClick and logs its own event in shareFenmetix.
		mButtonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareFenmetix();
			}
		});
		
		mButtonGotoConversations = (ImageButton) findViewById(R.id.goto_conversations_button);
		// Closing goes through the overridden finish, so it uses the right-slide animation.
		mButtonGotoConversations.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mActionBar = (RelativeLayout) findViewById(R.id.dashboard_action_bar);
		mBottomBar = (RelativeLayout) findViewById(R.id.dashboard_footer);
		ActivitySwiper swiper = new ActivitySwiper(this, 1);
		// Touches on the bottom bar go to ActivitySwiper, which handles swipe gestures there.
		mBottomBar.setOnTouchListener(swiper);
		
	}

	@Override
	public void finish() {
		super.finish();
		// Every finish, including the one from the more-fun button, slides out to the right.
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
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
		FenmetixFlurryAgent.onEvent(SettingsManager.getSharedInstance().getConfString(R.raw.conf_flurry_event_name_dashboard_screen_opened));
	}

	@Override
	protected void onStop() {
		super.onStop();
		FenmetixFlurryAgent.onEndSession(this);
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        updateUiSkin();
    }
	
    /**
     * Pulls each drawable from the skin currently stored in SettingsManager; the fields must
     * already be set by onCreate before this runs.
     */
    public void updateUiSkin() {
    	SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider();
    	
    	LinearLayout l = (LinearLayout) findViewById(R.id.dashboard_layout);
    	
    	l.setBackgroundDrawable(selectedSkin.getComposeScreenBackground());
    	
    	ImageView v = (ImageView) findViewById(R.id.dashboard_bottom_face_image);
    	v.setImageDrawable(selectedSkin.getDashboardScreenFace());
    	
    	mActionBar.setBackgroundDrawable(selectedSkin.getComposeScreenActionBarBackground());
    	
    	mBottomBar.setBackgroundDrawable(selectedSkin.getBottomBar());
    	
    	mButtonInbox.setImageDrawable(selectedSkin.getDashBoardInbox());
    	mButtonSent.setImageDrawable(selectedSkin.getDashBoardSent());
    	mButtonDrafts.setImageDrawable(selectedSkin.getDashBoardDraft());
    	mButtonSkins.setImageDrawable(selectedSkin.getDashBoardSkins());
    	mButtonShare.setImageDrawable(selectedSkin.getDashBoardShare());
    	mButtonMoreFun.setImageDrawable(selectedSkin.getDashBoardTemplates());
    }

	@Override
	public void onClick(View view) {
		Intent intent = new Intent();
		Map<String, String> flurry_params = new TreeMap<String, String>();
		// list_type 1, 2 and 3 tell CheckableMessagesList to show the inbox, sent and drafts
		// lists. Any other id returns early without logging or starting anything.
		switch (view.getId()) {
		case R.id.button_inbox:
			intent.setClass(this, CheckableMessagesList.class);
			intent.putExtra("list_type", 1);
			flurry_params.put("Button type", "inbox");
			break;
		case R.id.button_sent:
			intent.putExtra("list_type", 2);
			intent.setClass(this, CheckableMessagesList.class);

			flurry_params.put("Button type", "sent");
			break;
		case R.id.button_drafts:
			intent.putExtra("list_type", 3);
			intent.setClass(this, CheckableMessagesList.class);

			flurry_params.put("Button type", "draft");
			break;
		case R.id.button_more_fun:
			intent.setClass(this, MoreFunActivity.class);

			flurry_params.put("Button type", "more fun");
			// The dashboard closes itself before MoreFunActivity starts, so it is not kept beneath
			// that screen.
			finish();
			break;
		case R.id.button_skins:
			intent.setClass(this, SkinSelection.class);
			flurry_params.put("Button type", "skins");

			break;
		default:
			return;
		}
		FenmetixFlurryAgent.onEvent("Dashboard button click", flurry_params);
		startActivity(intent);
	}

	/**
	 * Logs the share click with the same event name as the other buttons, then opens
	 * ShareActivity.
	 */
	private void shareFenmetix() {
		Map<String, String> flurry_params = new TreeMap<String, String>();
		flurry_params.put("Button type", "share");
		FenmetixFlurryAgent.onEvent("Dashboard button click", flurry_params);

		Intent intent = new Intent();
		intent.setClass(this, ShareActivity.class);
		startActivity(intent);
	}

}
