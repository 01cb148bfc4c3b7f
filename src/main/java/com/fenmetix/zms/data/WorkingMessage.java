/*
 * Extends the MMS compose-time WorkingMessage with ZMS handling. Every setText or load rebuilds
 * mWorkingZms, a ZmsMessage parsed from the current text, and sets or clears a HAS_ICONS bit in
 * mMmsState alongside RECIPIENTS_REQUIRE_ZMS. send uses those bits to choose among plain SMS, MMS
 * carrying an SMS-encoded (optionally bit.ly) body, and a ZMS send on a background thread that
 * first waits for mContactsThread. Length checks encode mWorkingZms for the first recipient and
 * compare the result against limits that depend on the pref_nbs setting and on whether any
 * recipient is paired.
 */
package com.fenmetix.zms.data;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.app.ComposeMessageActivity;
import com.fenmetix.mms.data.Conversation;
import com.fenmetix.mms.pdu.PduPersister;
import com.fenmetix.mms.transaction.MessageSender;
import com.fenmetix.mms.util.SmsRecycler;
import com.fenmetix.util.BitlyUtils;
import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.zms.R;
import com.fenmetix.zms.pdu.ZmsDecoder;
import com.fenmetix.zms.pdu.ZmsEncoder;
import com.fenmetix.zms.pdu.ZmsEncoding;
import com.fenmetix.zms.transaction.ZmsMessageSender;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import android.provider.Telephony;

public class WorkingMessage extends com.fenmetix.mms.data.WorkingMessage {
    private static final String TAG = "Zms/WorkingMessage";

    private static final int BITLY_URL_LENGTH = 20;
    
    /**
     * Assigned only by updateWorkingZmsState, so it is null until text is set or a draft is
     * loaded; methods that read it need that to happen first.
     */
    private ZmsMessage mWorkingZms;
    // the maximum length of single binary message in bytes.
    
    private static final int SINGLE_BINARY_MESSAGE_LIMIT = 132;
    // additional flags for mMmsState
    /** At least one of the recipients requires ZMS. */
    private static final int RECIPIENTS_REQUIRE_ZMS = 32;
    /** ZMS has icons */
    private static final int HAS_ICONS = 64;
    
    /**
     * When set, the ZMS sending thread joins it before resolving the conversation, so the work it
     * does finishes before the message goes out.
     */
    public Thread mContactsThread = null;

    public WorkingMessage(Activity activity) {
        super(activity);
    }
    
    /**
     * Rebuilds mWorkingZms after the parent constructor has loaded from uri; unlike load, this
     * does not move the message to drafts.
     */
    public WorkingMessage(Activity activity, Uri uri) throws com.fenmetix.mms.MmsException {
        super(activity, uri);
        updateWorkingZmsState();
    }
    
    public int getIconIdForMessageWord(String word) {
        return mWorkingZms.getIconIdForWordInMessage(word);
    }

    public boolean requiresMms() {
        return super.requiresMms();
    }

    /**
     * True if either ZMS bit is set in mMmsState, regardless of the MMS bits that requiresMms
     * checks.
     */
    public boolean requiresZms() {
        return ((mMmsState & RECIPIENTS_REQUIRE_ZMS) == RECIPIENTS_REQUIRE_ZMS) ||
        	   ((mMmsState & HAS_ICONS) == HAS_ICONS);
    }
    
    public void setZms() {
        updateState(RECIPIENTS_REQUIRE_ZMS, true, false);
    }

    /**
     * The listener hears about ZMS only when notify is true and the state goes from 0 to non-zero;
     * a bit change while the state is already non-zero reports nothing here.
     */
    protected void updateState(int state, boolean on, boolean notify) {
        int oldState = mMmsState;
        super.updateState(state, on, notify);
        if (notify) {
            if ((oldState == 0) && mMmsState != 0) {
                // Switched away from plain SMS; report ZMS if a ZMS flag is set.
            	if (((mMmsState & RECIPIENTS_REQUIRE_ZMS) == RECIPIENTS_REQUIRE_ZMS) ||
                	((mMmsState & HAS_ICONS) == HAS_ICONS)) {

                	mStatusListener.onProtocolChanged(2);
                }
            }
        }
    }

    /**
     * Example: a state with only HAS_ICONS gives the parent's text plus "HAS_ICONS | ", and the
     * last three characters are then cut to remove the trailing separator.
     */
    protected String stateString(int state) {
        String s = super.stateString(state);
        if (state != 0) {
            StringBuilder sb = new StringBuilder(s);
            if ((state & RECIPIENTS_REQUIRE_ZMS) > 0) {
                sb.append("RECIPIENTS_REQUIRE_ZMS | ");
            }
            if ((state & HAS_ICONS) > 0) {
                sb.append("HAS_ICONS | ");
            }
            if (sb.length() >= 3) {
                sb.delete(sb.length() - 3, sb.length());
            }
            s = sb.toString();
        }
        return s;
    }

    public void send() {
        if (Log.isLoggable("Zms:transaction", Log.DEBUG)) {
            LogTag.d(TAG, "send");
        }

        prepareForSave(true);
        // The ZMS bits are checked first; the MMS check only chooses the transport for ZMS
        // content.
        if (requiresZms()) {
            if (requiresMms()) {
                // Sending a ZMS message over an MMS message: the body is replaced
                // by its SMS encoding (or a bit.ly variant) before sending.
                String destination = "";
                if ((mContacts != null ) && (!mContacts.isEmpty())) {
                    destination = mContacts.get(0).getNumber();
                }

                ZmsEncoder encoder = new ZmsEncoder();
                String newBody = encoder.encodeZmsForSms(mWorkingZms, destination);
                // Replaces the body through setText, which also rebuilds mWorkingZms and the icon
                // flag from the new text before super.send runs.
                createBitlyLinkForMessage(destination, encoder, newBody);
                super.send();
            } else {
                // Send ZMS
                sendZmsWorker();
            }
            
            // Mark this working message as discarded.
            mDiscarded = true;
        } else {
            // Send SMS
            super.send();
        }
    }

    /**
     * The bit.ly form is used only when pref_use_bitly is on (default false), newBody is
     * recognised as a Fenmetix SMS, and the decoded ZmsMessage is non-null; otherwise newBody is
     * set unchanged.
     */
    private void createBitlyLinkForMessage(String destination, ZmsEncoder encoder, String newBody) {
        // setting the sms content as is to this message.
        String bitlyMessage =  null;
        ZmsDecoder decoder = new ZmsDecoder();
        if (decoder.isFenmetixSms(newBody)) {
            ZmsMessage zms = ZmsMessage.fromData(decoder.decodeFenmetixSms(newBody));
            // need to create a bit.ly url
            boolean shouldUseBitly = SettingsManager.getSharedInstance().getPrefBoolean("pref_use_bitly", false);
            if (shouldUseBitly && zms != null) {
                String messageBody = encoder.encodeTextSms(zms, false);
                bitlyMessage = encoder.encodeZmsForBitlySms(messageBody, zms, mContext.getResources().getString(R.string.bitly_promotion), destination);
            }
        }

        if (bitlyMessage != null) {
            setText(bitlyMessage);
        } else {
            setText(newBody);
        }
    }
    
    public void setContactsThread(Thread thread) {
    	mContactsThread = thread;
    }
    
    private void sendZmsWorker() {
        // Get the sms text and recipients.
        final CharSequence text = getText().subSequence(0, getText().length());;

        // Notify sending process about the update
        mStatusListener.onPreMessageSent();

        Thread sendingThread = new Thread() {
            @Override
            public void run() {
            	if(mContactsThread != null) {
            		try {
						mContactsThread.join();
					} catch (InterruptedException e) {
						// cant do anything about it
						e.printStackTrace();
					}
            	}
            	
                // Resolve the conversation and its thread id off the caller's thread.
                Conversation conv = getConversation();
                // The thread id is needed both by the sender and by the recycler trim below.
                long threadId = conv.ensureThreadId();

                // A message that fails to send is kept as the thread's draft; the listener is
                // told the attempt is over.
                try {
                	MessageSender sender = new ZmsMessageSender(mContext, conv, text, mIsInviteMessage);
                	sender.addFlurryParams(mFlurryParams);
                    sender.sendMessage(threadId);

                    // Make sure this thread isn't over the limits in message count
                    SmsRecycler.getInstance().deleteOldMessagesByThreadId(mContext, threadId);
                } catch (Exception e) {
                    Log.e(TAG, "Failed to send ZMS message, threadId=" + threadId, e);
                    mDiscarded = false;
                    saveDraft();
                }

                // Notify sending process about the update
                mStatusListener.onMessageSent();
           }
        };

        // send returns right after start; onMessageSent is called from this background thread
        // whether sending succeeded or failed.
        sendingThread.start();
    }

    /**
     * Passing notify=true lets updateState report a protocol change when icons appear in what was
     * a plain SMS.
     */
    private void checkForIcons() {
        if (ZmsMessage.hasIcons(getText(), mContext)) {
            updateState(HAS_ICONS, true, true);
        } else {
            updateState(HAS_ICONS, false, true);
        }
    }

    /**
     * Every text change rebuilds mWorkingZms and re-evaluates HAS_ICONS, keeping both in step with
     * the text.
     */
    public void setText(CharSequence s) {
        super.setText(s);
        updateWorkingZmsState();
        checkForIcons();
    }
    
    public String getMessageContent() {
        ZmsEncoder encoder = new ZmsEncoder();
        return encoder.encodeTextSms(mWorkingZms, false);
    }
    
    /**
     * Null for text without icons; otherwise the URL64 encoding of mWorkingZms.
     */
    public String getMessageEncoding() {
        String messageEncoding;
        
        if (ZmsMessage.hasIcons(getText(), mContext)) {
        	ZmsEncoder encoder = new ZmsEncoder();
        	messageEncoding = encoder.encodeZmsToURL64(mWorkingZms);
        } else {
        	messageEncoding = null;
        }

        return messageEncoding;
    }

    /**
     * Returns true for any text without icons. With icons, the destination is the first
     * recipient's number, or "0" when none is known. With pref_nbs on (default true), the textual
     * encoding for paired or unpaired recipients must not exceed getMaxAllowedLength. With it off,
     * only paired recipients are limited, to 132 binary bytes.
     */
    @Override
    public boolean checkMessageLength() {
        boolean ret = true;

        if (ZmsMessage.hasIcons(getText(), mContext)) {
            String destination = null;

            if ((mContacts == null) || mContacts.isEmpty()) {
                // Fills mContacts from the conversation so the pairing checks that follow see the
                // recipients.
                mContacts = getConversation().getRecipients();
            }

            if ((mContacts != null ) && (!mContacts.isEmpty())) {
                destination = mContacts.get(0).getNumber();
            }

            if (TextUtils.isEmpty(destination)) {
                destination = "0"; // use as place holder
            }

            boolean isNonBsClient = SettingsManager.getSharedInstance().getPrefBoolean("pref_nbs", true);

            if (isNonBsClient) {
                if (!isAnyReciepientPaired()) {
                    ret = (getTextualSmsToUnpairedLength(destination) <= getMaxAllowedLength(destination));
                } else {
                    int messageLength = getTextualSmsToPairedContactLength(destination);
                    int maxLength = getMaxAllowedLength(destination);
                    ret = (messageLength <= maxLength);
                }
            } else {
                ret = isAnyReciepientPaired() ?
                          TextUtils.isEmpty(destination) ?
                                  true :
                                  (getZmsLength(destination) <= SINGLE_BINARY_MESSAGE_LIMIT) :
                          true;
            }
        }

        return ret;
    }
    
    /**
     * Uses mContacts when it has entries; otherwise it resolves the conversation's recipient
     * numbers through ContactManager and skips empty numbers. Both paths cast to this package's
     * Contact type.
     */
    private boolean isAnyReciepientPaired() {
    	boolean found = false;
    	if (mContacts != null && !mContacts.isEmpty()) {
    		for (com.fenmetix.mms.data.Contact contact: mContacts) {
    			if (((Contact) contact).isPaired()) {
    				found = true;
    				break;
    			}
    		}
    	} else {
    		if (getConversation() != null && getConversation().getRecipients() != null) {
    			String[] numbers = getConversation().getRecipients().getNumbers();
    			for (int i = 0; i < numbers.length; i++) {
    				if (!TextUtils.isEmpty(numbers[i])) {
    					com.fenmetix.mms.data.Contact contact = ContactManager.getInstance().get(numbers[i]); 
    			    	if (contact != null && ((Contact) contact).isPaired()) {
    			    		found = true;
    			    		break;
    			    	}
    				}
    			}
    		} else {
    			// no recipients known: treat as not a ZMS capable contact
    			found = false;
    		}
    	}
    	
    	return found;
    }

    /**
     * A null text leaves the previous mWorkingZms in place. Each call otherwise builds a fresh
     * client-to-client English message with the no-action ai value and a theme picked from its
     * parsed items.
     */
    private void updateWorkingZmsState() {
    	if(getText() != null) {
    		CharSequence body = getText().subSequence(0, getText().length());
    		
    		ZmsEncoder encoder = new ZmsEncoder();
    		ZmsMessage message = new ZmsMessage(0);
    		message.setItems(encoder.parseItems(body));
    		message.findTheme();
    		message.ai = ZmsEncoding.TYPE_AI_NO_ACTION;
    		message.setMessageType(ZmsMessage.MESSAGE_TYPE_CLIENT2CLIENT);
    		message.setHumanLanguageCode(HumanLanguage.ENGLISH_ID);
    		
    		mWorkingZms = message;
    	}
    }

    /**
     * Returns 0 when the binary encoding is null; an empty destination is replaced by "0" before
     * encoding.
     */
    public int getZmsLength(String destinatations) {
        int ret = 0;

        if (TextUtils.isEmpty(destinatations)) {
            destinatations = "0"; // use as place holder
        }

        ZmsEncoder encoder = new ZmsEncoder();
        byte[] msgBytes = encoder.encodeBinary(encoder.encodeMessage(mWorkingZms, destinatations));

        if (msgBytes != null) {
            ret = msgBytes.length;
        }

        return ret;
    }

    /**
     * GSM 7-bit text is measured by BitlyUtils together with the bit.ly promotion string; any
     * other text is measured by the length of its SMS encoding for destination.
     */
    public int getTextualSmsToUnpairedLength(String destination) {
        int ret = 0;

        if (FenmetixTextUtils.isGsm7String(getText().toString())) {
            ret = BitlyUtils.getMessageLength(mContext.getResources().getString(R.string.bitly_promotion), getText().toString());
        } else {
            ZmsEncoder encoder = new ZmsEncoder();
            String message = encoder.encodeZmsForSms(mWorkingZms, destination);
            ret = message.length();
        }

        return ret;
    }
    
    public int getTextualSmsToPairedContactLength(String destination) {
    	ZmsEncoder encoder = new ZmsEncoder();
        String message = encoder.encodeMessageForNonBinarySupportPairedContact(mWorkingZms, destination); 

        return message.length();
    }
	
	public void setInviteMessage() {
		mIsInviteMessage = true;
	}
	
	/**
	 * True if any contact has not yet been sent an invite; false when mContacts is null or empty.
	 */
	public boolean shouldBeSentAsTwoMessages() {
		boolean ret = false;
		
        if (mContacts != null) {
    		for (com.fenmetix.mms.data.Contact contact: mContacts) {
    			if (!((Contact) contact).isSentInvite()) {
    				ret = true;
    				break;
    			}
    		}
        } 
        
        return ret;
	}

    /**
     * The limit comes from the paired-contact encoding of mWorkingZms, and checkMessageLength also
     * applies it in the unpaired case.
     */
    @Override
    public int getMaxAllowedLength(String destinatations) {
        ZmsEncoder encoder = new ZmsEncoder();
        return encoder.getMaxTextLength(encoder.encodeMessageForNonBinarySupportPairedContact(mWorkingZms, destinatations));
    }

    /**
     * The map is created lazily, and later entries overwrite earlier ones with the same key;
     * sendZmsWorker hands it to the ZMS sender.
     */
    public void addFlurryParams(Map<String, String> params) {
    	if(mFlurryParams == null) {
    		mFlurryParams = new TreeMap<String, String>();
    	}
    	mFlurryParams.putAll(params);
    }
	
	public Map<String, String> getWorkingZmsParams() {
		return mWorkingZms.getFlurryParams();
	}

	/**
	 * Items that are not strings are cast to IconData and logged as "(themeId) name".
	 */
	public void dumpMe() {
	   	if(mWorkingZms == null) {
	   		android.util.Log.v("LOG WORKING MESSAGE", "EMPTY MESSAGE");
	   		return;
	   	}
	   	StringBuilder allTheStuff = new StringBuilder();
	   	for(int i = 0; i < mWorkingZms.getLength(); i++) {
	   		Object item = mWorkingZms.getItem(i);
	   		if(item instanceof String) {
	   			allTheStuff.append(item.toString());
	   		} else {
	   			IconData data = (IconData) item;
	   			allTheStuff.append("("  + data.getThemeId() + ") " + data.getName());
	   		}
	   	}
	   	android.util.Log.v("LOG WORKING MESSAGE", allTheStuff.toString());
	}
	
    /**
     * Moves a non-draft URI into the MMS drafts box first; returns null if either the move or the
     * load fails.
     */
    public static WorkingMessage load(ComposeMessageActivity activity, Uri uri) {
        // If the message is not already a draft, save as a draft
        // before returning the WorkingMessage
        if (!uri.toString().startsWith(Telephony.Mms.Draft.CONTENT_URI.toString())) {
            PduPersister persister = PduPersister.getPduPersister(activity);
            if (Log.isLoggable("Zms:app", Log.VERBOSE)) {
                LogTag.debug("load: moving %s to drafts", uri);
            }
            try {
                uri = persister.move(uri, Telephony.Mms.Draft.CONTENT_URI);
            } catch (MmsException e) {
                LogTag.error("Can't move %s to drafts", uri);
                return null;
            }
        }
        WorkingMessage msg = new WorkingMessage(activity);
        
        return msg.loadFromUri(uri) ? msg : null;
    }
    
    /**
     * Rebuilds mWorkingZms only after a successful load.
     */
    protected boolean loadFromUri(Uri uri) {
        boolean ret = super.loadFromUri(uri);
        if (ret) {
            updateWorkingZmsState();
        }
        return ret;
    }

}
