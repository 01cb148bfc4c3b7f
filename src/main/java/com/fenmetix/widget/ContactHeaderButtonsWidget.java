/*
 * Shows a compose-screen header strip: the buttons from the inflated quick_reply_buttons layout, a
 * contact name, and either an avatar badge or a logo. All clicks and long clicks go through
 * onClickEvent, which works out which button was pressed and reports it to a single
 * OnButtonClickListener. The flag mIsFenmetixSuggestionsEnabled drives the icon image, whether the
 * theme button is shown, and, together with the screen orientation, whether the convert-to-icons
 * button is shown. The skin methods swap drawables taken from a SkinResourceProvider.
 */
package com.fenmetix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.fenmetix.mms.data.Contact;
import com.fenmetix.util.DeviceState;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.skins.SkinResourceProvider;

public class ContactHeaderButtonsWidget extends FrameLayout implements android.view.View.OnClickListener, android.view.View.OnLongClickListener {
	private Context mContext;
	/**
	 * Flips after each convert-to-icons press, starting at true.
	 */
	private boolean mConvertToIconsEnabled;
	private boolean mIsFenmetixSuggestionsEnabled;
	private ImageButton mThemeButton;
	public ImageButton mCloseButton;
	public ImageButton mGoToThreadButton;
	private ImageButton mIconButton;
	private ImageButton mConvertToIconsButton;
	private TextView mContactHeader;
	protected QuickContactBadge mContactBadge;
	protected ImageView mLogoImage;
	/**
	 * While this is null, presses do nothing at all, and that includes the suggestions toggle.
	 */
	private OnButtonClickListener onButtonClickListener;
	/**
	 * These are the theme codes that repaintButtons accepts; any other value leaves the theme
	 * button unchanged.
	 */
	private static final int CLASSIC = 0;
	private static final int URBAN = 1;
	private static final int GORGOUS = 2;
	public ContactHeaderButtonsWidget(Context context) {
		this(context, null);
	}
	public ContactHeaderButtonsWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ContactHeaderButtonsWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		mConvertToIconsEnabled = true;
		mIsFenmetixSuggestionsEnabled = true;
		mContext = context;
		((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.quick_reply_buttons, this);
		mConvertToIconsButton = (ImageButton) findViewById(R.id.button_convert_to_icons);
		mThemeButton = (ImageButton) findViewById(R.id.button_theme);
		mIconButton = (ImageButton) findViewById(R.id.button_icon);
		mCloseButton = (ImageButton) findViewById(R.id.button_close);
		mContactHeader = (TextView) findViewById(R.id.contactNameOrNumberTextView);
		mContactBadge = (QuickContactBadge) findViewById(R.id.recipient_avatar);
		mLogoImage = (ImageView) findViewById(R.id.logo_image);
		mGoToThreadButton = (ImageButton) findViewById(R.id.button_go_to_thread);
		mConvertToIconsButton.setOnClickListener(this);
		mThemeButton.setOnClickListener(this);
		mIconButton.setOnClickListener(this);
		// Only the icon button gets a long-click listener, so no other button can produce a long
		// press.
		mIconButton.setOnLongClickListener(this);
		mCloseButton.setOnClickListener(this);
		mGoToThreadButton.setOnClickListener(this);
	}
	public void setOnButtonClickListener(OnButtonClickListener l) {
		onButtonClickListener = l;
	}
	public void onClick(View view) {
		onClickEvent(view, false);
	}
	public boolean onLongClick(View view) {
		onClickEvent(view, true);
		// Returning true consumes the long press, so Android does not also deliver a normal click
		// for it.
		return true;
	}
	private void onClickEvent(View view, boolean isLongPress) {
		if (onButtonClickListener != null) {
			if (view == mIconButton){
				if (!isLongPress) {
					// The flag is flipped before the listener is called, so onIconPressed receives
					// the new state; starting from true, the first tap hides the theme button and
					// reports false.
					mIsFenmetixSuggestionsEnabled = !mIsFenmetixSuggestionsEnabled;
					setFenmetixSuggestionsEnabled(mIsFenmetixSuggestionsEnabled);
					onButtonClickListener.onIconPressed(mIsFenmetixSuggestionsEnabled);
				} else {
					onButtonClickListener.onIconLongPressed();
				}
			} else if (view == mThemeButton) {			
				onButtonClickListener.onThemeChangedPressed();
			} else if (view == mCloseButton) {			
				onButtonClickListener.onCloseButtonClick();
			} else if (view == mConvertToIconsButton) {			
				// Unlike the icon button, this reports the value before the flip: the first press
				// reports true and then stores false.
				onButtonClickListener.onConvertToIconsPressed(mConvertToIconsEnabled);
				mConvertToIconsEnabled = !mConvertToIconsEnabled; 
			} else if (view == mGoToThreadButton) {
				onButtonClickListener.onGoToThreadButtonClick();                             
			}
		}
	}
	/**
	 * When selectedSkin is null, the built-in selector drawables are used instead of the skin's
	 * images.
	 */
	public void repaintButtons(int newTheme, SkinResourceProvider selectedSkin){
		switch (newTheme) {
		case CLASSIC:
			if(selectedSkin != null){
				mThemeButton.setImageDrawable(selectedSkin
						.getActionBarClassic());
			} else{
				mThemeButton.setImageResource(R.drawable.theme_button_selector_classic);
			}		
			break;
		case URBAN:
			if(selectedSkin != null){
				mThemeButton.setImageDrawable(selectedSkin
						.getActionBarUrban());
			} else{
				mThemeButton.setImageResource(R.drawable.theme_button_selector_urban);
			}		
			break;
		case GORGOUS:
			if(selectedSkin != null){
				mThemeButton.setImageDrawable(selectedSkin
						.getActionBarGorgeous());
			} else{
				mThemeButton.setImageResource(R.drawable.theme_button_selector_gor);
			}		
			break;
		}
	}

	/**
	 * Reads the skin from the shared SettingsManager and uses it without a null check, so a skin
	 * provider must already be set.
	 */
	public void setFenmetixSuggestionsEnabled(boolean isEnabled){
		SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider();
		mIsFenmetixSuggestionsEnabled = isEnabled;
		mIconButton.setImageDrawable(isEnabled ? selectedSkin.getComposeScreenActionBarFenmetixButton() : selectedSkin.getComposeScreenActionBarFenmetixButtonDisabled());
		// Turning suggestions off hides the theme button and also, through the next call, the
		// convert-to-icons button.
		mThemeButton.setVisibility(isEnabled ? VISIBLE : GONE);
		setConvertToIconsButtonVisible();
	}
	public void showQuickReplyButtons() {
		mCloseButton     .setVisibility(VISIBLE);
		mGoToThreadButton.setVisibility(VISIBLE);				
		mContactHeader.setVisibility(GONE);                             
	}
	/**
	 * Chooses the visuals from numOfRecipients: 0 shows the logo, 1 shows that contact's avatar,
	 * and any other value, including a negative one, shows the multi-contact image.
	 */
	public void setContactHeader(String contactName, int numOfRecipients ,Contact singleRecipientContact) {
		mContactHeader.setText(contactName);
		switch (numOfRecipients)
		{
		case 0:
			mContactBadge.setVisibility(GONE);
			mLogoImage.setVisibility(VISIBLE);
			break;

		case 1:
			mLogoImage.setVisibility(GONE);
			// In the single-recipient case, singleRecipientContact is dereferenced, so it must be
			// non-null when the count is 1.
			Drawable avatarDrawable = singleRecipientContact.getAvatar();
			// The badge is linked to a contact URI only for contacts that exist in the database;
			// any other contact keeps whatever URI was assigned before.
			if (singleRecipientContact.existsInDatabase()) {
				mContactBadge.assignContactUri(singleRecipientContact.getUri());
			}
			mContactBadge.setVisibility(VISIBLE);
			// Falls back to the generic single-contact drawable when the contact has no avatar.
			if (avatarDrawable == null) {
				avatarDrawable = getResources().getDrawable(R.drawable.contact_single);
			}
			mContactBadge.setImageDrawable(avatarDrawable);
			break;

		default:
			mContactBadge.setImageResource(R.drawable.contact_multi);
			mContactBadge.setVisibility(VISIBLE);
			mLogoImage.setVisibility(GONE);

		}                                   
	}
	/**
	 * Does nothing when the contact is null, and that includes leaving the name unset.
	 */
	public void setContactHeaderForQuickReply(String contactName,
			Contact singleRecipientContact) {
		if(singleRecipientContact != null)  {
			mLogoImage.setVisibility(GONE);
			mContactBadge.setVisibility(VISIBLE);
			Drawable avatarDrawable = singleRecipientContact.getAvatar();
			if (avatarDrawable == null) {
				avatarDrawable = getResources().getDrawable(R.drawable.contact_single);
			}
			mContactBadge.setImageDrawable(avatarDrawable);
			if (singleRecipientContact.existsInDatabase()) {
				mContactBadge.assignContactUri(singleRecipientContact.getUri());
			}
			// Writes the name into bottom_text_sender, not mContactHeader, because
			// showQuickReplyButtons hides mContactHeader.
			TextView contactTextView = (TextView) findViewById(R.id.bottom_text_sender);
			contactTextView.setText(contactName);
			contactTextView.setVisibility(VISIBLE);

		}
	}
	public void updateUIskin(SkinResourceProvider selectedSkin, View mTopPanel) {

		LinearLayout header = (LinearLayout) findViewById(R.id.compose_header);
		header.setBackgroundDrawable(selectedSkin.getComposeScreenActionBarBackground());		
		mLogoImage.setImageDrawable(selectedSkin.getComposeScreenLogo());
		// Also clears the caller's panel background to transparent, besides reskinning this
		// widget's own header, logo and close button.
		mTopPanel.setBackgroundColor(Color.TRANSPARENT);
		mCloseButton.setBackgroundDrawable(selectedSkin.getXButton());	
	}
	public void updateUIskinForQuickReply(SkinResourceProvider selectedSkin) {
		LinearLayout header = (LinearLayout) findViewById(R.id.compose_header);			
		header.setBackgroundDrawable(selectedSkin.getQuickReplyActionbar());		
	}
	/**
	 * The button is shown only when both conditions hold; for example, landscape with suggestions
	 * off hides it.
	 */
	public void setConvertToIconsButtonVisible(boolean isLandscapeMode) {
		if (isLandscapeMode && mIsFenmetixSuggestionsEnabled) {
			mConvertToIconsButton.setVisibility(VISIBLE);
		} else {
			mConvertToIconsButton.setVisibility(GONE);
		}
	}	
	/**
	 * Reads the current orientation from DeviceState, so calling this again after rotating
	 * refreshes the visibility.
	 */
	public void setConvertToIconsButtonVisible() {
		setConvertToIconsButtonVisible(DeviceState.isDisplayInLandscapeMode(mContext));
	}
	/**
	 * onIconPressed receives the suggestions state after the toggle, while onConvertToIconsPressed
	 * receives the state before its flip.
	 */
	public static interface OnButtonClickListener {
		public void onIconPressed(boolean isEnabled);
		public void onIconLongPressed();
		public void onThemeChangedPressed();
		public void onCloseButtonClick();
		public void onGoToThreadButtonClick();
		public void onConvertToIconsPressed(boolean isEnabled);
	}
}
