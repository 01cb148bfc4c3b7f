/*
 * Shows a single SMS or MMS message, loaded from the Intent's data URI, on a skinned screen with
 * delete and forward buttons, plus a reply button in inbox mode. onCreate inflates a
 * MessageListItem from a ViewStub, fetches the MessageItem through CheckableMessageItemManager,
 * marks it read and binds it. A missing URI or an MmsException finishes the screen. onClick works
 * out a screen type from the mode extras, runs the button's action and logs one Flurry event with
 * the screen and button types. Delete opens a confirmation with this activity registered as the
 * deletion listener, which finishes on confirmation. Reply and forward launch a compose activity
 * and finish at once.
 */
package com.fenmetix.zms.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.app.ComposeMessageActivity;
import com.fenmetix.mms.app.DeleteDialog;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.data.MessageItemManager;
import com.fenmetix.mms.widget.MessageListItem;
import com.fenmetix.util.DeviceState;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.CheckableMessageItemManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.skins.SkinResourceProvider;

import java.util.Map;
import java.util.TreeMap;

/**
 * An activity that displays an SMS/MMS message with Fenmetix icons
 */

public class MessagePreviewScreen extends Activity implements View.OnClickListener, DeleteDialog.DeletionListener {

    /**
     * Inflated from the preview ViewStub only when the Intent carries a URI.
     */
    private MessageListItem mBoxMessageListItem;
    /**
     * The displayed message; all three button actions act on it.
     */
    private MessageItem mMessageItem;
    private Button mDeleteButton;
    /**
     * Looked up and wired only in inbox mode, so it stays null otherwise.
     */
    private Button mReplyButton;
    private Button mForwardButton;
    
    /**
     * The mode extras are read in onCreate (inbox only) and again on every click.
     */
    public static final String EXTRA_IS_INBOX = "is_inbox";
    public static final String EXTRA_IS_SENT  = "is_sent";
    public static final String EXTRA_IS_DRAFT = "is_draft";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        BusinessInfoManager.startGoogleAnalytics(this);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_preview_screen);
        
        mDeleteButton   = (Button) findViewById(R.id.button_delete);
        mForwardButton  = (Button) findViewById(R.id.button_forward);
        
        mDeleteButton.setOnClickListener(this);
        mForwardButton.setOnClickListener(this);
        

        boolean inboxMode = getIntent().getBooleanExtra(EXTRA_IS_INBOX, false);
        // Only in inbox mode is the reply button made visible and given this activity as its click
        // listener.
        if (inboxMode) {
            mReplyButton  = (Button) findViewById(R.id.button_reply);
            mReplyButton.setVisibility(View.VISIBLE);
            mReplyButton.setOnClickListener(this);
        }

        // Get the message uri from the Intent
        Uri uri = getIntent().getData();
        
        ViewStub stub = (ViewStub) findViewById(R.id.preview_stub);

        if (uri != null) {
            try {
                mBoxMessageListItem = (MessageListItem) stub.inflate();
                // A message that cannot be loaded raises MmsException, which is caught below and
                // closes the screen.
                mMessageItem = CheckableMessageItemManager.getInstance().get(uri);
        
                //mark this message(uri) as READ in the persitent storage
                MessageItemManager.getInstance().markMessageAsRead(uri);
                
    
                // Whether the message is rendered as icons follows the stored preference,
                // defaulting to false, and is set before bind is called.
                mBoxMessageListItem.setConvertToIcons(
                        SettingsManager.getSharedInstance().getPrefBoolean("pref_key_auto_show_as_fenmetix_messages",
                                                                                        false));
                mBoxMessageListItem.bind(mMessageItem);
            } catch(MmsException e) {
                //Message could not be loaded
                finish();
            }
        } else {
            // finish() only requests closing, so onCreate continues and the skin is still applied
            // below.
            finish();
        }
        
        updateUIskin(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        BusinessInfoManager.stopGoogleAnalytics();
    }
    
    /**
     * Chooses landscape or portrait background drawables from the current skin by display
     * orientation. The top and bottom bars use the same drawables in both orientations.
     */
    public void updateUIskin(Context context) {
        SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider();
        FrameLayout backgroundImage = (FrameLayout) findViewById(R.id.background_layout);
        ImageView backgroundMaskImage = (ImageView) findViewById(R.id.background_image);
     
        boolean inLandscape = DeviceState.isDisplayInLandscapeMode(context);
        
        if (inLandscape) {
            backgroundImage.setBackgroundDrawable(selectedSkin.getLandscapeBackground());
            backgroundMaskImage.setImageDrawable(selectedSkin.getLandscapeBackgroundImage());
        } else {
            backgroundImage.setBackgroundDrawable(selectedSkin.getConversationsScreenBackground());
            backgroundMaskImage.setImageDrawable(selectedSkin.getBackgroundImage());
        }
       
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.action_bar_message_preview);
        topBar.setBackgroundDrawable(selectedSkin.getComposeScreenActionBarBackground()); 
        
        TableLayout bottomBar = (TableLayout) findViewById(R.id.bottom_button_bar);
        bottomBar.setBackgroundDrawable(selectedSkin.getBottomBar());
    }

    public void onClick(View v) {
        boolean inboxMode = getIntent().getBooleanExtra(EXTRA_IS_INBOX, false);
        boolean sentMode = getIntent().getBooleanExtra(EXTRA_IS_SENT, false);
        boolean draftMode = getIntent().getBooleanExtra(EXTRA_IS_DRAFT, false);
         
        String screenType = null;
        
        // Precedence is inbox, then sent, then draft. If none of these extras is set, screenType
        // stays null and the event carries no "Screen type" entry.
        if (inboxMode) {
            screenType = "inbox";
        }else if (sentMode) {
            screenType = "sent";
        } else  if (draftMode) {
            screenType = "draft";
        }
        
        
        
        // TreeMap keeps the event parameters ordered by key.
        Map<String, String> flurryParams = new TreeMap<String, String>();
        if (!TextUtils.isEmpty(screenType))
            flurryParams.put("Screen type", screenType);
            
        switch(v.getId()) {
        case R.id.button_delete: {
            //we are going straigh to 'deletion confirmation'
            // this is for deleting messages in inbox, sent and draft screens
            CheckableMessageItemManager.getInstance().addDeletionListener(this);
            // The listener is registered before the dialog opens, so the confirm or cancel
            // callback reaches this activity. The message is passed as a one-element array with a
            // null cookie.
            CheckableMessageItemManager.getInstance().confirmDelete(this, new MessageItem[] { mMessageItem }, null, true);
            flurryParams.put("Button type", "delete");
            break;
        }
        
        case R.id.button_reply: {
            // open a new "COMPOSE" screen for the same thread id
            openThread(mMessageItem.getThreadId());
            flurryParams.put("Button type", "reply");
            finish();
            break;
        }
        
        case R.id.button_forward: {
            forwardMessage(mMessageItem);
            flurryParams.put("Button type", "forward");
            finish();
            break;
        }
        
        default:
            //nothing
        }
        
        // Sent for every click, including ids without a case, which then carry only the screen
        // type.
        FenmetixFlurryAgent.onEvent("Button clicked at message preview screen", flurryParams);
    }
   
    /**
     * 'Forward' this SMS or MMS message to other recipients by user's choice
     */
    private void forwardMessage(MessageItem msgItem) {
        Intent intent = ComposeMessageActivity.createIntent(this, 0);
        intent.putExtra("exit_on_sent", true);
        intent.putExtra("forwarded_message", true);
        // SMS forwards carry the body, encoding and URI. Other messages carry the URI and a
        // subject made of the forward prefix plus the original subject, so a null subject yields
        // the prefix alone.
        if ("sms".equals(msgItem.getTransportType())) {
            intent.putExtra("sms_body", msgItem.getBody(false));
            
            intent.putExtra("sms_encoding", msgItem.getEncoding());
            
            intent.putExtra("msg_uri", msgItem.getUri()); 
        } else {
            String subject = getString(R.string.forward_prefix);

            if (msgItem.getSubject() != null) {
                subject += msgItem.getSubject();
            }

            Uri uri = msgItem.getUri();
            intent.putExtra("msg_uri", uri);
            intent.putExtra("subject", subject);
        }

        // Setting the class name replaces any component already on the intent, so the forwarding
        // activity is what gets launched.
        intent.setClassName(this, "com.fenmetix.mms.app.ForwardMessageActivity");
        startActivity(intent);
    }
   
    /**
     * Open the compose screen of the given thread and close this screen
     * 
     * @param threadId the thread to open
     */
    private void openThread(long threadId) {
    	Intent conversationIntent = ComposeMessageActivity.createIntent(this, threadId);
        startActivity(conversationIntent);
        this.finish();
    }

    @Override
    public void onDeleteConfirmed(Object cookie) {
        // The listener is removed only on confirmation, before the screen closes.
        CheckableMessageItemManager.getInstance().removeDelitionListener(this);
        finish();
    }

    /**
     * On cancel the screen stays open and remains registered as a listener.
     */
    @Override
    public void onDeleteCancelled(Object cookie) {
        // nothing to do
    }

}
