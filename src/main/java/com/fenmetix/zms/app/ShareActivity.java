/*
 * Turns the compose screen into a share sheet. It hides recipients and shows a share header, and
 * the send button opens an ACTION_SEND chooser instead of sending. A message that needs ZMS is
 * rendered to a bitmap uri and shared as an image with text and subject. Otherwise the editor text
 * plus a fixed body goes out as plain text. Base length checks, send-button updates, drafts and
 * menu preparation are turned off, and the first onStart ever shows a one-time popup.
 */
package com.fenmetix.zms.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewStub;

import com.fenmetix.zms.R;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;

public class ShareActivity extends ComposeMessageActivity {

	private View mShareFenmetixHeader;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		findViewById(R.id.recipients_subject_add_linear).setVisibility(View.GONE);
		findViewById(R.id.share_fenmetix_layout).setVisibility(View.VISIBLE);

		mTextEditor.requestFocus();
		
		mSendButton.setImageResource(R.drawable.send);
		
		ViewStub stub = (ViewStub) findViewById(R.id.share_fenmetix_header);
		// A ViewStub can be inflated only once, and inflating replaces the stub with the header
		// view.
		mShareFenmetixHeader = stub.inflate();
		mShareFenmetixHeader.setVisibility(View.VISIBLE);
		// This overrides the image set a few lines above, so the send button shows zlangout_send.
		mSendButton.setImageResource(R.drawable.zlangout_send);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FenmetixFlurryAgent.onStartSession(this);
		showFirstTimePopup();
	}

	private void showFirstTimePopup() {
		
		boolean didShowPopup = SettingsManager.getSharedInstance().getPrefBoolean("pref_did_show_zlangout_popup", false);
		
		if(!didShowPopup){
			// The flag is saved before the dialog shows, so the popup appears once even if the
			// screen closes before it is dismissed.
			SettingsManager.getSharedInstance().setPrefBoolean("pref_did_show_zlangout_popup", true);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String zlangoutPopupTitle = getResources().getString(R.string.zlangout_popup_title);
			String zlangoutPopupBody = getResources().getString(R.string.zlangout_popup_body);
			builder.setTitle(zlangoutPopupTitle).setMessage(zlangoutPopupBody);
			builder.setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			AlertDialog alert  = builder.create();
			alert.show();
			
		}
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		FenmetixFlurryAgent.onEndSession(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Send is forced on at every resume. updateSendButtonState does nothing here, so even an
		// empty message can be shared.
		mSendButton.setEnabled(true);
		mSendButton.setFocusable(true);
	}

	public void onClick(View v) {
		// Handles only the send button and skips super, so no other view's clicks do anything
		// here.
		if (v == mSendButton) {
			share();
		}
	}

	private void share() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		if (mWorkingMessage.requiresZms()) {
			Uri renderedMessageUri = getMessageAsBitmap();
			shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, renderedMessageUri);
			shareIntent.setType("image/jpg");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.share_fenmetix_body));
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_fenmetix_subject));
		} else {
			shareIntent.setType("text/plain");
			String userText = mTextEditor.getText().toString();
			// A newline separates user text from the fixed body. "hi" becomes "hi\n" plus the
			// body, while empty text shares the body alone.
			if (!TextUtils.isEmpty(userText)) {
				userText = userText + "\n";
			}
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, userText
					+ getString(R.string.share_fenmetix_body));
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_fenmetix_subject));
		}
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_fenmetix_popup_title)));
	}
	
	@Override
	protected void hideAttachmentsPanel(){
		super.hideAttachmentsPanel();
		// Runs after the base hides the panel, keeping recipients hidden here.
		mRecipientsEditor.setVisibility(View.GONE);
	}
	
	@Override
	protected boolean showMmsTab(){
		return false;
	}
	
	@Override
	protected void checkMessageLength(){
		
		//do nothing in share activity...
		
	}
	
	@Override
	protected void updateSendButtonState()
	{
		
		//do nothing in share activity...
		
	}
	
	@Override
	protected void saveDraft(){
		return;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Returns true without calling super, so the base class does not prepare the menu.
		return true;
	}
	
	@Override
	protected void exitComposeMessageActivity(){
		finish();
	}
}
