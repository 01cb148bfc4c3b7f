/*
 * Shows the newest incoming message in a compact screen and lets the user reply in place, reusing
 * the inherited compose editor, send button, working message and header buttons. onCreate sets up
 * the views, then calls registerForIncomingMessageEvent before updateWithIncomingMessage. A later
 * "UPDATE_QUICK_REPLY_SCREEN" broadcast runs the binding again. Once a message with a uri is
 * shown, the receiver is unregistered. The shown message's uri is stored as the activity intent's
 * data, and both the send path and the close path read it to mark that message read. Going to the
 * thread passes the draft to the full compose screen and closes this one.
 */
package com.fenmetix.zms.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmetix.mms.data.ConversationManager;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.data.MessageItemManager;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.mms.transaction.SmsReceiver;
import com.fenmetix.mms.widget.LinearLayoutThatDetectsSoftKeyboard;
import com.fenmetix.mms.widget.QuickReplyLinearLayout;
import com.fenmetix.mms.widget.editor.IconMessageEditor;
import com.fenmetix.widget.ContactHeaderButtonsWidget;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.widget.FenmetixThemeListener;

import java.util.TreeMap;

public class QuickReplyActivity extends ComposeMessageActivity implements LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardChangeListener{
	
	public static final int REQUEST_CODE_ECM_EXIT_DIALOG = 17;
	public static final int REQUEST_CODE_INSERT_ICON = 18;
	
	private static final String FLURRY_EVENT_THREAD_OPENED = "Open thread from quick reply";
	
	private final String TAG = "QuickReplyActivity";
	
	private TextView mMessageBodyText;
	
	private ImageButton mGoToThreadAttachmentButton;
	
	private BroadcastReceiver mUpdateMessageReciever;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_reply_activity);
		
		mMessageBodyText = (TextView)findViewById(R.id.text_mess_body);
		mMessageBodyText.setMovementMethod(new ScrollingMovementMethod());
		QuickReplyLinearLayout bottomLayout = (QuickReplyLinearLayout)findViewById(R.id.test_inner_layout);
		bottomLayout.setPaddedView(mMessageBodyText);
		
		mSendButton = (ImageButton)findViewById(R.id.send_button);
	        
		mSendButton.setOnClickListener(this);
		mTextEditor = (IconMessageEditor)findViewById(R.id.embedded_text_editor);
		mTextEditor.addTextChangedListener(mTextEditorWatcher);
		mTextEditor.setOnEditorActionListener(this);
		// The override below does nothing while mWorkingMessage is null, and otherwise enables
		// send only when the working message has text.
		updateSendButtonState();
		
		// On any density other than "hdpi" the body shrinks to a single line. onSoftKeyboardShown
		// uses the same test to decide whether to hide the buttons widget.
		if(!IconData.getDensityName().equals("hdpi")){
				mMessageBodyText.setMaxLines(1);
				mMessageBodyText.setMinLines(1);
				mMessageBodyText. setMinHeight(0);
		}
	        
	        
		((IconMessageEditor)mTextEditor).registerForContextEvents(this, new int[]{android.R.id.copy, android.R.id.cut, android.R.id.paste});
	        
		if(mTextEditor instanceof FenmetixThemeListener){
			addThemeListener((FenmetixThemeListener)mTextEditor);
			// Tags the editor's input extras with the base class's key/id pair, but only when the
			// editor is also a theme listener.
			mTextEditor.getInputExtras(true).putInt(ICON_MESSAGE_EDITOR_BUNDLE_KEY, ICON_MESSAGE_EDITOR_UNIQUE_ID);
		}
	        
	        
		mButtonsWidget = (ContactHeaderButtonsWidget)findViewById(R.id.buttons_widget);
	        mButtonsWidget.setOnButtonClickListener(this);
	        mButtonsWidget.showQuickReplyButtons();
	        
	        // Suggestions default to on when the extra is absent. The same value goes to both the
	        // editor and the buttons widget so they agree.
	        mFenmetixSuggestionsEnabled = getIntent().getBooleanExtra("key_is_zms", true);
	        
	        ((IconMessageEditor)mTextEditor).setFenmetixSuggestionsEnabled(mFenmetixSuggestionsEnabled);
	        mButtonsWidget.setFenmetixSuggestionsEnabled(mFenmetixSuggestionsEnabled);
	        
		// This must run before updateWithIncomingMessage. That method unregisters the receiver
		// after a valid message. In the reverse order it would see a null receiver, and the
		// receiver would stay registered until onDestroy.
		registerForIncomingMessageEvent();
		
		updateWithIncomingMessage();
		
		SkinResourceProvider selectedSkin = updateUIskin(this);
		
		// Skin-specific backgrounds apply only when updateUIskin returns a skin. Otherwise the
		// layout's own backgrounds remain.
		if(selectedSkin!=null)
		{
			mMessageBodyText.setBackgroundColor(Color.TRANSPARENT);
			LinearLayout backgroundLayout =
					(LinearLayout)findViewById(R.id.message_body_layout);
			backgroundLayout.setBackgroundDrawable(
					selectedSkin.getQuickReplyBackground());
			
			mButtonsWidget.updateUIskinForQuickReply(selectedSkin);
		}
		
		this.repaintTheme(SettingsManager.getSharedInstance().getThemeId());
		
		
		LinearLayoutThatDetectsSoftKeyboard layout = (LinearLayoutThatDetectsSoftKeyboard)findViewById(R.id.root_layout);
		layout.setListener(this);
	}
	
	@Override
	public void markAsRead(){
		//do nothing here, the message is marked as read on send or close.
	}
	
	/**
	 * Binds the pending incoming message from SettingsManager. It finds the conversation by thread
	 * id, points the header widget and the working message at it, and writes "<names>: <message>"
	 * into the body. It runs from onCreate and from every update broadcast, so it may rebind more
	 * than once.
	 */
	private void updateWithIncomingMessage() {
		
		MessageItem item = SettingsManager.getSharedInstance().getIncomingMessage();
		
		if(item!=null) {
			mConversation = ConversationManager.getInstance().get(item.getThreadId());
			// An unknown thread returns before the receiver is unregistered, before the version
			// check and before the attachment button is shown.
			if(mConversation==null){
				return;
			}
			bindToContactHeaderWidget(mConversation.getRecipients());
			
			mWorkingMessage.setContacts(mConversation.getRecipients());
			mWorkingMessage.setConversation(mConversation);
			
			mMessageBodyText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
			mMessageBodyText.setLinksClickable(true);
			
			// The body reads as "<sender names>: <message>", from the conversation just set (the
			// base screen's recipients editor is still empty here).
			SpannableStringBuilder buf = new SpannableStringBuilder(mConversation.getRecipients().formatNames("") + ": ");
			
			mMessageBodyText.setText(buf.append(item.getFormattedMessage(false)));
			
			// The uri stored here is what onClick and onCloseButtonClick pass to
			// markMessageAsRead.
			getIntent().setData(item.getUri());
			
			if(mRecipientsEditor!=null){
				mRecipientsEditor.setVisibility(View.GONE);
			}
			
		}
		
		// After the first message with a uri, updates stop arriving. The field keeps its
		// reference, which is why onDestroy wraps its own unregister in a try.
		if(item!=null && isValidMessage(item)) {
			if(mUpdateMessageReciever!=null) {
				unregisterReceiver(mUpdateMessageReciever);
			}
		}
		
		newerVersionCheck();
		
		// For MMS items a go-to-thread button is revealed. Its clicks reach onClick, which calls
		// goToThread.
		if(item!=null && "mms"==item.getTransportType()){
			mGoToThreadAttachmentButton = (ImageButton)findViewById(R.id.go_to_thread_attachment_button);
			mGoToThreadAttachmentButton.setOnClickListener(this);
			mGoToThreadAttachmentButton.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * A message counts as valid only when it carries a uri.
	 */
	public boolean isValidMessage(MessageItem item) {
		return item.getUri() != null;
	}
	
	private void registerForIncomingMessageEvent() {
		// When SmsReceiver.mHideIncomingIntents is set, nothing is registered and
		// mUpdateMessageReciever stays null.
		if(!SmsReceiver.mHideIncomingIntents) {
			
			mUpdateMessageReciever = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					updateWithIncomingMessage();
				}
			};
			
			registerReceiver(mUpdateMessageReciever,
					new IntentFilter("com.fenmetix.zms.UPDATE_QUICK_REPLY_SCREEN"));
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// Padding scales with the display. For example, 800 high by 480 wide gives 800/30 = 26
		// (integer division) above and 480/20 = 24 on each side, with none at the bottom.
		int yPadding = getWindowManager().getDefaultDisplay().getHeight() / 30;
		int xPadding = getWindowManager().getDefaultDisplay().getWidth() / 20;
		findViewById(R.id.root_layout).setPadding(xPadding, yPadding, xPadding, 0);
	}
	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		try {
			   this.unregisterReceiver(mUpdateMessageReciever);
			} catch (Exception e) {
			   // the receiver may already be unregistered or never registered
			}
		
	}
	@Override
	protected void updateSendButtonState()
	{
		if(mWorkingMessage!=null)
		{
            boolean enable = mWorkingMessage.hasText();
            mSendButton.setEnabled(enable);
		}
	}
	
	/**
	 * super handles the click first, so a send has already been attempted. The screen then closes
	 * whichever view was clicked, unless the base flagged the message as too long; in that case it
	 * stays open for editing.
	 */
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.send_button) {
			MessageItemManager.getInstance().markMessageAsRead(getIntent().getData());
			MessagingNotification.getInstance().updateNewMessageIndicator(false);
		} else if(v.getId() == R.id.go_to_thread_attachment_button){
			goToThread();
		}
		if (!mIsMessageLengthTooLong) {
			finish();
		}
	}

	@Override
	public void onCloseButtonClick(){
		MessageItemManager.getInstance().markMessageAsRead(getIntent().getData());
		MessagingNotification.getInstance().updateNewMessageIndicator(false);
		finish();
	}
	
	@Override
	public void onGoToThreadButtonClick() {
		FenmetixFlurryAgent.onEvent(FLURRY_EVENT_THREAD_OPENED);
		goToThread();
	}
	
	/**
	 * Opens the full compose screen for this thread. The flags are new task, clear top and single
	 * top. It carries the draft body, its encoding and a quick-reply marker, then closes this
	 * screen.
	 */
	private void goToThread(){
		Intent sendMessageIntent;
		// Fully qualified because this class extends the ComposeMessageActivity of its own
		// package, which is a different class from this one in the mms package.
		sendMessageIntent = com.fenmetix.mms.app.ComposeMessageActivity.createIntent(
				getApplicationContext(),
				getConversation().getThreadId());
		sendMessageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		sendMessageIntent.putExtra("quick_reply_message", true);
		sendMessageIntent.putExtra("sms_encoding", mWorkingMessage.getMessageEncoding());
		sendMessageIntent.putExtra("sms_body", mWorkingMessage.getMessageContent());
		
		startActivity(sendMessageIntent);
		finish();
	}
	
	@Override
	public TreeMap<String, String> getFlurryParams() {
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		
		params.put("Number of reciepients", String.valueOf(1));
		params.put("Message sent as reply",
				"Yes");
		params.put("Sending Method", "Quick response");

		return params;

	}
	
	@Override
    protected boolean saveFenmetixMode(){
    	return false;
    }
	
	/**
	 * Back first closes an open suggestions popup and consumes the key. Otherwise it falls through
	 * to super. Home closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		
		case KeyEvent.KEYCODE_BACK:
			if(mSuggestionsPopup!=null && mSuggestionsPopup.isShowing()){
				mSuggestionsPopup.dismiss();
				return true;
			}
			break;
		case KeyEvent.KEYCODE_HOME:
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	protected void showSendingProgressDialog(){
		//do nothing. quick reply activities don't use that dialog box.
	}
	protected void hideSendingProgressDialog(){
		//do nothing. quick reply activities don't use that dialog box.
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean returnValue = super.onPrepareOptionsMenu(menu);
		menu.removeItem(6);
		return returnValue;
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		if(!IconData.getDensityName().equals("hdpi")){
			if(isShowing){
				mButtonsWidget.setVisibility(View.GONE);
			}else{
				mButtonsWidget.setVisibility(View.VISIBLE);
			}	
		}
	}
}
