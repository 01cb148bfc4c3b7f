/*
 * Compose screen for icon messages, built on the base compose activity: it turns typed words into
 * icon spans, switches themes, shows an attachments panel, runs the invite flow and reports usage
 * events. Typed text reaches checkChangeTextToIcons, which in automatic style with suggestions on
 * calls replaceLastEnteredWithIcon; that, convertTextToIcons and insertIcon all end in
 * replaceWithIcon, which writes the icon's name into the editor's Editable and covers it with an
 * ImageSpan. The theme id lives in the SettingsManager shared instance: setFenmetixTheme stores it
 * and notifies mThemeListeners, while repaintTheme redraws this screen's own buttons, so callers
 * run both. Preferences load in initialize through initPreferences and are saved on each onPause.
 * mAttachmentButton and mAttachmentsPanel are assigned only in initResourceRefs, and the code that
 * uses them relies on that having run.
 */
package com.fenmetix.zms.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmetix.database.ArrayListCursor;
import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.data.ContactList;
import com.fenmetix.mms.data.ConversationManager;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.pdu.PduPersister;
import com.fenmetix.mms.widget.LinearLayoutThatDetectsSoftKeyboard;
import com.fenmetix.mms.widget.TabbedMenuWindow;
import com.fenmetix.mms.widget.editor.IconMessageEditor;
import com.fenmetix.util.DeviceState;
import com.fenmetix.util.FenmetixTextUtils;
import com.fenmetix.widget.ContactHeaderButtonsWidget;
import com.fenmetix.zms.R;
import com.fenmetix.zms.ZmsApp;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.ContactManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;
import com.fenmetix.zms.data.MessageItemManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.WorkingMessage;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.graphics.drawable.IconDrawable;
import com.fenmetix.zms.preference.QaPreferenceActivity;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.widget.CategoriesListAdapter;
import com.fenmetix.zms.widget.CategoryGridAdapter;
import com.fenmetix.zms.widget.InsertIconController;
import com.fenmetix.zms.widget.ListPopupWindow;
import com.fenmetix.zms.widget.OptionsSelectionPopupWindow;
import com.fenmetix.zms.widget.PunctuationTokenizer;
import com.fenmetix.zms.widget.SmileysAdapter;
import com.fenmetix.zms.widget.SuggestionsDialog;
import com.fenmetix.zms.widget.ThemesListAdapter;
import com.fenmetix.zms.widget.FenmetixThemeListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

public class ComposeMessageActivity extends com.fenmetix.mms.app.ComposeMessageActivity 
                                    implements IconMessageEditor.ContextEventsListener,
                                               ContactHeaderButtonsWidget.OnButtonClickListener,
                                               InsertIconController.IconSelectedToInsertListner,
                                               OptionsSelectionPopupWindow.OptionsSelectionPopupWindowListener,
                                               LinearLayoutThatDetectsSoftKeyboard.SoftKeyboardChangeListener{
                                    
    /**
     * Tag passed to LogTag for the warnings, errors and verbose lines written by this class.
     */
    private static final String TAG = "Zms/compose";
    /**
     * Options menu ids added in onPrepareOptionsMenu and handled in onOptionsItemSelected; any id
     * this switch does not claim falls through to the superclass, so these values must not clash
     * with ids the superclass handles.
     */
    private static final int MENU_PICK_THEME = 33;
    public static final int MENU_CHANGE_EDITING_STYLE = 35;
    /**
     * When the working message text equals this exact string, onClick opens the QA preference
     * screen instead of sending or choosing a contact.
     */
    private static final String CONFIGURE_CLIENT_CODE = "PeTeRgRiFfIn";
    /**
     * Key and marker value placed in the editor's input extras in initResourceRefs, which the
     * input method receives with the editor, and only when the editor implements
     * FenmetixThemeListener.
     */
    protected static final String ICON_MESSAGE_EDITOR_BUNDLE_KEY = "editor_bundle_key";
    protected static final int ICON_MESSAGE_EDITOR_UNIQUE_ID = 9105;

    
    /**
     * Theme picker, built on the first chooseTheme call and reused; onClick(DialogInterface,int)
     * compares the clicked dialog with it to know that a theme row was picked.
     */
    private AlertDialog mThemeDialog;
    /**
     * Receivers of theme changes called by fireThemeChanged; it holds the editor when it
     * implements the interface and each smileys adapter made by createSmileysAdapter.
     */
    private final Collection<FenmetixThemeListener> mThemeListeners = new ArrayList<FenmetixThemeListener>();
    /**
     * When true, and suggestions are also on, checkChangeTextToIcons replaces each word with its
     * icon as soon as white space follows it; stored under pref_editing_style.
     */
    private boolean mEditingStyleAutomatic = true;
    /**
     * Icon id that replaceLastEnteredWithIcon uses in place of the first lexicon match when it is
     * 0 or more; it is reset to -1 after one use.
     */
    private int currentInsertedIconId = -1;
    /**
     * Set by blockMessageSending and cleared by enableMessageSending; while true, onClick shows
     * the too-long dialog instead of sending, and a plain paste stops after the piece that crossed
     * the limit.
     */
    protected boolean mIsMessageLengthTooLong = false;
    /**
     * Master switch for icon suggestions: it gates the theme and editing-style menu items, the
     * suggestions popup and automatic replacement, and convertTextToIcons clears it while it runs.
     */
    protected boolean mFenmetixSuggestionsEnabled = true;
    /**
     * Event names and parameter keys sent through FenmetixFlurryAgent; their exact text is what
     * the analytics service receives, so renaming one changes the reported name.
     */
    private static final String FLURRY_EDITING_STYLE = "Editing style";
    private static final String FLURRY_EDITING_STYLE_AUTOMATIC = "Automatic";
    private static final String FLURRY_EDITING_STYLE_MANUAL = "Manual";
    private static final String FLURRY_EVENT_CHANGED_THEME = "Selected theme";
    public static final String FLURRY_EVENT_ICON_SELECTED = "Icon was selected";
    private static final String FLURRY_EVENT_FENMETIX_SUGGESTIONS_ENABLED = "Fenmetix sugusstion enabled";
    public static final String FLURRY_PARAM_EDITING_STYLE = "Editing style";
    public static final String FLURRY_PARAM_ICON_ID ="Icon id";
    public static final String FLURRY_PARAM_ICON_NAME = "Icon name";
    public static final String FLURRY_PARAM_SELECTED_THEME = "Selected theme";
    private static final String FLURRY_PARAM_THEME_ID = "Theme ID";
    public static final String FLURRY_PARAM_FENMETIX_SUGGESTIONS_ENABLED = "Fenmetix Suggestions";
    public static final String FLURRY_EVENT_ICON_CAPTIONED = "Is icon captioned";
    public static final String FLURRY_PARAM_SENDING_METHOD_COUNT = "Sending Method";
    public static final String FLURRY_PARAM_RECEPIENTS_COUNT = "Number of reciepients";
    public static final String FLURRY_PARAM_MESSAGE_COUNT = "Thread message count";
    public static final String FLURRY_PARAM_SENT_REPLAY_MESSAGE = "Message sent as reply";
    /**
     * Preference key for the theme id; a stored -1 makes initPreferences pick a random theme.
     */
    public static final String PREFERENCE_THEME = "theme";
    public static final int EDITING_STYLE_MANUAL = 0;
    public static final int EDITING_STYLE_AUTOMATIC = 1;
    /**
     * Intent extra; when true while the invitation screen is configured as mandatory, pressing
     * back locks the app until an invite is sent.
     */
    public static final String SHOW_INVITE_MESSAGE_AUTOMATIC = "show_invite_message_automatic"; 
    public static final int REQUEST_CODE_INSERT_ICON = 18;
    /**
     * Preference key for whether icon captions are shown, defaulting to true; flipped by the
     * show/hide captions context item and read by replaceWithIcon.
     */
    public static final String SHOW_HIDE_KEY = "caption_state";
    
    protected ImageButton mAttachmentButton;
    /**
     * Attachments panel toggled by the attachment button; while it is visible, any key press only
     * closes it and an opening soft keyboard closes it too.
     */
    protected TabbedMenuWindow mAttachmentsPanel;
    /**
     * Popup anchored on the add-contact button with event id 2, whose choices arrive in
     * onOptionsSelectionPopupWindowClick.
     */
    protected OptionsSelectionPopupWindow mSelectContactsPopup;
    /**
     * Parent layout of the bottom panel, found in initResourceRefs and handed out by
     * getBottomPanelParent.
     */
    protected LinearLayout mBottomPanelParent;
    
    @Override
    protected void onCreate(Bundle bundle){
        // The receiver service is started first, even when the registration screen is about to
        // open.
        ZmsApp myApplication = (ZmsApp)getApplication();
        myApplication.startRecieverService();
        //check that a valid phone number is registered
        if (!SettingsManager.getSharedInstance().hasValidPhoneNumber()) {
            // With no valid phone number stored, registration opens before super.onCreate; its
            // result comes back in onActivityResult with DO_REGISTER, which can close this screen.
            Intent i = new Intent();
            i.setClass(this, RegistrationScreen.class);
            this.startActivityForResult(i, RegistrationScreen.DO_REGISTER);            
        }
        // The lines below use mButtonsWidget and mTextEditor, fields set up on the superclass
        // side, so they come after it; the editor and buttons widget are then put into the same
        // suggestions mode as the field.
        super.onCreate(bundle);
        //Google Analytics
        BusinessInfoManager.startGoogleAnalytics(this);
        //in order to know when a button was pressed, listener is placed on the compose activity
        mButtonsWidget.setOnButtonClickListener(this);
        // Brings the buttons widget and the editor into the same suggestions mode as
        // mFenmetixSuggestionsEnabled.
        mButtonsWidget.setFenmetixSuggestionsEnabled(mFenmetixSuggestionsEnabled);
        ((IconMessageEditor)mTextEditor).setFenmetixSuggestionsEnabled(mFenmetixSuggestionsEnabled);
        
        //set first picked theme when entering the application
        repaintTheme(SettingsManager.getSharedInstance().getThemeId());

        // The invite extra is read here and again in onClick and updateBI, so the same intent
        // drives the invite state of the whole screen.
        Intent intent = getIntent();
        
        //check if we should add invite message to the conversation if so add it
        boolean showInviteScreen = intent.getBooleanExtra("show_invite_message", false);
        // Invite flow: the invite text goes into the editor and is converted to icons, then the
        // most frequent contacts are filled in as recipients.
        if (showInviteScreen) {
            populateInviteMessage();
            addContactsToContactsField();
        }
        // On any density other than hdpi the buttons widget is hidden and the editor kept to one
        // line; onVirtualKeyboardStateChanged toggles the widget under the same density rule.
        String hdpi = "hdpi";
        if(!IconData.getDensityName().equals(hdpi)){
           mButtonsWidget.setVisibility(View.GONE);
           mTextEditor.setMaxLines(1);
        }
        // Event id 2 given here is the id that onOptionsSelectionPopupWindowClick switches on for
        // contact choices.
        mSelectContactsPopup = new OptionsSelectionPopupWindow(mAddContactButton, this, 2, 0);
        
        updateUIskin (this);
        
        newerVersionCheck();
    }
    
    /**
     * Applies the skin held by SettingsManager to the backgrounds, send and attachment buttons,
     * editors and buttons widget, and returns that skin. It also registers this activity as the
     * soft-keyboard listener of the root layout on every call. Orientation comes from DeviceState
     * rather than mIsLandscape, and the two background views are null-checked before use. Called
     * from onCreate and onConfigurationChanged.
     */
    public SkinResourceProvider updateUIskin (Context context){
        SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider ();
        LinearLayoutThatDetectsSoftKeyboard keyboardLinearLayout=(LinearLayoutThatDetectsSoftKeyboard)findViewById(R.id.compose_screen_layout);
        keyboardLinearLayout.setListener(this);
        FrameLayout backgroundLayout= (FrameLayout) findViewById(R.id.compose_background_layout);
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
        boolean isLandscape = DeviceState.isDisplayInLandscapeMode(context);
        if(isLandscape){
            if(backgroundLayout != null){
                backgroundLayout.setBackgroundDrawable(selectedSkin.getLandscapeBackground());
            }
            if (backgroundImage != null){
                backgroundImage.setImageDrawable(selectedSkin.getLandscapeBackgroundImage());
            }
        }else{
            if(backgroundLayout != null){
                backgroundLayout.setBackgroundDrawable(selectedSkin.getComposeScreenBackground());
            }
            if (backgroundImage != null){
                backgroundImage.setImageDrawable(selectedSkin.getBackgroundImage());
            }
        }
        // The message list is made transparent so the skin background set above shows behind it.
        mMsgListView.setBackgroundColor(Color.TRANSPARENT);
        mSendButton.setImageDrawable(selectedSkin.getSendButton());
        // The attachment button always gets the panel-hidden image here.
        mAttachmentButton.setImageDrawable(selectedSkin.getShowButtonAttachmentPanelInvisible());
        mTextEditor.setBackgroundDrawable(selectedSkin.getTextField());
        mTextEditor.setTextColor(selectedSkin.getComposeScreenEditTextColor());
        // The recipients editor is skinned only when it exists.
        if (mRecipientsEditor != null) {
            mRecipientsEditor.setBackgroundDrawable(selectedSkin.getTextField());
            mRecipientsEditor.setTextColor(selectedSkin.getComposeScreenEditTextColor());
        }
        mButtonsWidget.updateUIskin(selectedSkin, mTopPanel);
        
        return selectedSkin;
    }
    
    @Override 
    protected void onStart(){
        super.onStart();
        // Each start opens an analytics session that onStop closes, then logs the compose-opened
        // event, whose name is read from configuration, with the parameters from getFlurryParams.
        FenmetixFlurryAgent.onStartSession(this);
        FenmetixFlurryAgent.onEvent(SettingsManager.getSharedInstance().getConfString(R.raw.conf_flurry_event_name_compose_screen_opened), getFlurryParams());
    }
    
    protected void onStop(){
        super.onStop();
        FenmetixFlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Flushes the PDU persister's state for this activity and stops the analytics started in
        // onCreate.
        PduPersister persister = PduPersister.getPduPersister(this);
        persister.flushContext(this);
        BusinessInfoManager.stopGoogleAnalytics();
    }
    
    //Receiver for handling callbacks form the context menu events on the icons enabled EditText
    public void onContextEvent (int eventId) {
        // Handles the editor's clipboard events registered in initResourceRefs: cut and copy go to
        // onExtractTextEvent, paste to onPasteTextWithIcons, and other ids do nothing.
        switch(eventId){
            case android.R.id.cut:
                onExtractTextEvent(true);
                break;
            case android.R.id.copy:
                onExtractTextEvent(false);              
                break;
            case android.R.id.paste:
                onPasteTextWithIcons();                 
                break;
        }       
    }

    // On copy and cut events, add current selection to clipboard, and delete old from EditText on cut event.
    private void onExtractTextEvent (boolean isCut){
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        int selectionStart = mTextEditor.getSelectionStart(); 
        int selectionEnd = mTextEditor.getSelectionEnd();
        // The ends are ordered because the selection anchor can lie after the cursor; a backward
        // selection from 8 to 3 gives start 3 and end 8.
        int start = Math.min(selectionStart, selectionEnd);
        int end = Math.max(selectionStart, selectionEnd);                
        // get text with icons
        SpannableStringBuilder sp = (SpannableStringBuilder) mTextEditor.getText().subSequence(start, end);         
        // The clipboard gets plain text only; the spanned copy is kept in SettingsManager below,
        // together with the same plain text, so a later paste can tell whether the clipboard still
        // holds this copy.
        clip.setText(sp.toString()); // copy to clipboard       
        if(isCut){
            // The watcher is detached around the delete so the edit does not reach
            // mTextEditorWatcher, and the working message is updated directly instead.
            mTextEditor.removeTextChangedListener(mTextEditorWatcher);
            mTextEditor.getText().delete(start, end); // delete old text
            mTextEditor.setSelection(start, start); // set cursor
            mWorkingMessage.setText(mTextEditor.getText());
            mTextEditor.addTextChangedListener(mTextEditorWatcher);
        }else{
            mTextEditor.setSelection(end, end); // set cursor on selection end location
        }       
        // save the new copied/cut text with icons for later paste to depend on it instead
        SettingsManager.getSharedInstance().setCopiedMessageWithIcons(sp); 
        SettingsManager.getSharedInstance().setCopiedMessageText(sp.toString());    
    }
    
    // on paste with icons event, add text to mTextEditor
    private void onPasteTextWithIcons(){
        ClipboardManager clip = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);         
        // Plain text is broken into the pieces returned by splitMessageForCopy so the length can
        // be checked after each piece.
        ArrayList<String> words = splitMessageForCopy(clip.getText().toString());        
        mTextEditor.getSelectionStart();
        // Pasting inserts at the selection end; a selected range is kept, not replaced.
        int end = mTextEditor.getSelectionEnd(), position = end;
        // if the clipboard text changed since the last copy paste plain text, otherwise paste the saved icons
        CharSequence savedText = SettingsManager.getSharedInstance().getCopiedMessageText();
        // When nothing was saved, or the clipboard no longer equals the saved plain text, the
        // saved copies are cleared and the clipboard is pasted as plain text, piece by piece,
        // stopping once the length limit is crossed; the piece that crossed it stays in.
        if(savedText == null || !savedText.toString().equals(clip.getText().toString())){                           
            SettingsManager.getSharedInstance().setCopiedMessageWithIcons(null);            
            SettingsManager.getSharedInstance().setCopiedMessageText(null);
            for (int i = 0 ; i < words.size() ; i++) {                              
                String token = words.get(i);
                mTextEditor.getText().insert(position, token);
                checkMessageLength();
                position += token.length();
                if(mIsMessageLengthTooLong)
                    break;        
            }
        }else{            
            // The saved spanned copy, icons included, is inserted in one step with the watcher
            // detached, and the editing style is put back afterwards.
            boolean previousEditingMode = mEditingStyleAutomatic;
            mTextEditor.removeTextChangedListener(mTextEditorWatcher);  
            mTextEditor.getText().insert(position, SettingsManager.getSharedInstance().getCopiedMessageWithIcons());
            mTextEditor.addTextChangedListener(mTextEditorWatcher);
            checkMessageLength();
            // restore editing style
            mEditingStyleAutomatic = previousEditingMode;
        }
        // Both branches end by copying the editor text into the working message.
        mWorkingMessage.setText(mTextEditor.getText());
    }
    
    private void addContactsToContactsField(){
        //get the relevant contacts list
        int numOfContancs = this.getResources().getInteger(R.raw.conf_num_of_inivted_contacts);
        Vector<String> mostPopularContacts = MessageItemManager.getInstance().findMostPopularContacts(numOfContancs);
        //this is the contact manager
        com.fenmetix.zms.data.ContactManager cm = ContactManager.getInstance();
        //convert into the contact list
        com.fenmetix.mms.data.ContactList cl = cm.getByNumbers(mostPopularContacts);
        //add the contacts to the UI
        this.onContactListChanged(cl);
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // While the attachments panel is visible any key, back included, only closes it and is
        // consumed.
        if (mAttachmentsPanel.getVisibility() == View.VISIBLE) {
        	hideAttachmentsPanel();
            handled = true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is checked against the invite lock: the automatic-invite extra, the
                // mandatory configuration, the lock flag and the count of invitations sent, which
                // default to false, false and 0.
                boolean automaticInvite = (getIntent().getBooleanExtra(SHOW_INVITE_MESSAGE_AUTOMATIC, false));
                boolean mandatoryInvitation = ((getResources().getInteger
                        (R.raw.conf_show_invitation_screen)) == ZmsApp.MANDATORY);
                boolean locked = PreferenceManager.getDefaultSharedPreferences(this).
                    getBoolean("pref_is_app_locked_for_invite", false);
                int numOfInvitations = PreferenceManager.getDefaultSharedPreferences(this).
                    getInt("pref_invitations_using_invite", 0);

                // Press back on mandatory invitation screen, lock client until invite has been sent
                if ((automaticInvite && mandatoryInvitation)
                                || locked && numOfInvitations <= 0) {
                    lockApplicationUntilInviteWasSent();
                    return true;
                }
            }
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void lockApplicationUntilInviteWasSent() {
        // Commits the lock flag that onKeyDown reads; this class only ever sets it to true.
        PreferenceManager.getDefaultSharedPreferences(this).edit().
            putBoolean("pref_is_app_locked_for_invite", true).commit();                
    }
    
    private void populateInviteMessage()
    {
        //replace text with icons
        String inviteMessage = this.getResources().getString(R.string.invite_message_format);
        // The whole invite text is selected because convertTextToIcons converts only the selected
        // range.
        EditText messsageEditor = (EditText)findViewById(R.id.embedded_text_editor);
        messsageEditor.setText(inviteMessage);
        messsageEditor.setSelection(0, inviteMessage.length());
        this.convertTextToIcons();
    }
    
    private void showChooseContactPopup () {
    	mSelectContactsPopup.showLikePopDownMenu ();
    }
    
    private void chooseContact(boolean favorites) {
        // The flag is set before the picker starts; if no activity handles the pick intent, the
        // failure is only logged and the screen stays as it was.
        mGoingToChooseContactScreen = true;
      Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
       try {
            startActivityForResult(intent, 19);
        } catch (ActivityNotFoundException anfe) {
            LogTag.w(TAG, "activity not found %s", intent);
            anfe.printStackTrace();
        }
      
    }

    //this function replaces insert icon
    private void chooseCategory() {                
        // Two-step picker: a dialog lists the categories, each row holding id, name and current
        // theme id in a cursor for CategoriesListAdapter; choosing one opens a grid of that
        // category's icons, and tapping an icon inserts it with its caption and closes the grid.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.category_dialog_title));        
        int[] ids = this.getResources().getIntArray(R.array.fenmetix_categories_ids);
        String[] names = this.getResources().getStringArray(R.array.fenmetix_categories);
        ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
        for (int i=0;i<ids.length;i++){
            ArrayList<Object> row = new ArrayList<Object>();
            row.add(ids[i]);
            row.add(names[i]);
            row.add(SettingsManager.getSharedInstance().getThemeId());
            rows.add(row);
        }
        final ArrayListCursor cursor = new ArrayListCursor(CategoriesListAdapter.COLUMNS, rows);        
        final ComposeMessageActivity activity = this;
        final ListAdapter adapter = new CategoriesListAdapter(this, cursor);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Every row stores the same theme id in column 2, so whichever row the cursor sits
                // on gives the current theme; the category id is taken from the ids array at the
                // clicked position.
                int themeId = cursor.getInt(2);
                final SuggestionsDialog suggestionsDialog = new SuggestionsDialog(activity);                
                suggestionsDialog.setContentView(R.layout.suggestions_grid);
                suggestionsDialog.setTitle(ComposeMessageActivity.this.getResources().getString(R.string.menu_insert_icon));
                int[] ids = ComposeMessageActivity.this.getResources().getIntArray(R.array.fenmetix_categories_ids);
                final CategoryGridAdapter adapter = new CategoryGridAdapter(activity);
                adapter.populate(ids[which],themeId);
                GridView gridview = (GridView) suggestionsDialog.findViewById(R.id.icon_suggestions_gridview);
                gridview.setAdapter(adapter);               
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick (AdapterView<?> parent, View view, int index, long id) {
                        Cursor cursor = (Cursor) adapter.getItem (index);
                        // The grid item id, the theme from column 2 and the name from column 1 of
                        // the grid adapter's cursor go to insertIcon, with true asking for a
                        // caption.
                        insertIcon (id, cursor.getInt(2), cursor.getString(1), true);
                        suggestionsDialog.dismiss();
                    }

                });
                suggestionsDialog.show();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void chooseTheme() {
        // The dialog is built once from rows of theme id and name; this activity is its click
        // listener, so a choice arrives in onClick(DialogInterface,int).
        if (mThemeDialog == null) {
            int[] ids = this.getResources().getIntArray(R.array.themes_ids);
            String[] names = this.getResources().getStringArray(R.array.themes_names);
            ArrayList<ArrayList> rows = new ArrayList<ArrayList>();
            for (int i=0;i<ids.length;i++){
                ArrayList<Object> row = new ArrayList<Object>();
                row.add(ids[i]);
                row.add(names[i]);
                rows.add(row);
            }
            final ArrayListCursor cursor = new ArrayListCursor(ThemesListAdapter.COLUMNS, rows);        
            final ListAdapter adapter = new ThemesListAdapter(this, cursor);        
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.menu_pick_theme);
            builder.setCancelable(true);
            builder.setAdapter(adapter,this);  
            mThemeDialog = builder.create();
        }
        mThemeDialog.show();
    }
    
    private void setFenmetixTheme(int themeId, boolean showToast){
        // Nothing happens when the theme is already current, so no event is logged and no listener
        // is called; otherwise the id is stored, the change logged and each listener told.
        // Redrawing this screen's buttons is left to repaintTheme, which callers run next.
        if (themeId != SettingsManager.getSharedInstance().getThemeId()) {
            SettingsManager.getSharedInstance().setThemeId(themeId);
            Map<String, String> params = new TreeMap<String, String>();
            params.put(FLURRY_PARAM_THEME_ID, String.valueOf(themeId));
            FenmetixFlurryAgent.onEvent(FLURRY_EVENT_CHANGED_THEME, params);
            fireThemeChanged(themeId);
        }
    }
    
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;      
        switch (item.getItemId()) {
            // Insert-contact, add-contact and add-contact-variant items all open the same contact
            // picker.
            case MENU_INSERT_ICON: {
                chooseCategory();
                handled = true;
                break;
            }
            case MENU_INSERT_CONTACT: {
                chooseContact(false);
                handled = true;
                break;
            }
            case MENU_CONVERT_TEXT_TO_ICONS: {
                onConvertToIconsContextSelected();
                handled = true;
                break;
            }
            case MENU_ADD_CONTACT: {
                chooseContact(false);
                handled = true;
                break;
            }
            case MENU_ADD_FENMETIX_CONTACT: {
                chooseContact(false);
                handled = true;
                break;
            }
            case MENU_SHOW_HIDE_CAPTIONS: {
            	// Flips the stored caption preference, default true, and tells the editor to flip
            	// the captions already shown, so the stored state and the screen stay in step.
            	SettingsManager settingsManager = SettingsManager.getSharedInstance();
            	settingsManager.setPrefBoolean(SHOW_HIDE_KEY, !settingsManager.getPrefBoolean(SHOW_HIDE_KEY, true));
                ((IconMessageEditor)mTextEditor).invertCaptionsVisibility();
            	handled = true;
            	break;
            }
        }
        if(!handled)
          handled = super.onContextItemSelected(item);
        return handled;
    }
    
    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on every preparation so the editing-style title follows the current
        // style; both items appear only while suggestions are enabled, then the superclass
        // prepares the rest.
        menu.clear();
        if(mFenmetixSuggestionsEnabled){
            menu.add(0, MENU_PICK_THEME, 0, R.string.menu_pick_theme).setIcon(R.drawable.change_theme);
            menu.add(0, MENU_CHANGE_EDITING_STYLE, 0, getMenuStringChangeEditingStyle()).setIcon(R.drawable.auto_icons);
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case MENU_INSERT_ICON: {
                chooseCategory();
                handled = true;
                break;
            }
            case MENU_PICK_THEME: {
                chooseTheme();
                handled = true;
                break;
            }
            // add attachment menu item
            case 2: {
                showAddAttachmentDialog();
                handled = true;
                break;
            }
            case MENU_CHANGE_EDITING_STYLE: {
                // The style flips before the event is built, so the event reports the new style.
                changeEditingStyle();
                String s = (mEditingStyleAutomatic) ? FLURRY_EDITING_STYLE_AUTOMATIC: FLURRY_EDITING_STYLE_MANUAL;
                Map<String,String> args = new TreeMap<String,String>();
                args.put(FLURRY_EDITING_STYLE,s);
                FenmetixFlurryAgent.onEvent(SettingsManager.getSharedInstance().getConfString(R.raw.conf_flurry_event_name_editing_mode_changed), args);
                handled = true;
                break;
            }
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    
    private void changeEditingStyle(){
    	String toastMessage;
    	// The toast names the style being switched to: when the style is automatic it shows the
    	// manual message, and only then does the flag flip.
    	if (mEditingStyleAutomatic) {
    		toastMessage = SettingsManager.getSharedInstance().getConfString(R.string.editing_style_manual_toast_message);
    	}else
    		toastMessage = SettingsManager.getSharedInstance().getConfString(R.string.editing_style_automatic_toast_message);
    	Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    	
        mEditingStyleAutomatic = !mEditingStyleAutomatic;

    }
    
    private String getMenuStringChangeEditingStyle(){
        // The title names the style the item would switch to, the opposite of the current one.
        return mEditingStyleAutomatic ? getResources().getString(R.string.editing_style_manual) 
                : getResources().getString(R.string.editing_style_automatic);
    }
    
    /**
     * The configuration code is checked first, for any clicked view. Then comes the add-contact
     * button, and everything else but the attachment button, whose touch listener toggles the
     * panel, is treated as a send. On a send, the too-long check comes before
     * the enabled preference.
     */
    @Override
    public void onClick(View v) {
        if(mWorkingMessage.getText().toString().equals (CONFIGURE_CLIENT_CODE)) {
    		showClientConfigurationsDialog();
    	} else if (v.getId() == R.id.add_contact_button) {
    		chooseContact(false);
        } else if (v.getId() != R.id.show_insert) {
            // pref_client_enabled defaults to true, so sending is allowed until that preference is
            // turned off.
            boolean isEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("pref_client_enabled", true);
            if(mIsMessageLengthTooLong){
                showMessageTooLongDialog();
            } else if(isEnabled) {
                // The invite flag and analytics parameters are put on the working message before
                // either send path.
                boolean isInviteMessage = getIntent().getBooleanExtra("show_invite_message", false);
                mWorkingMessage.setIsInviteMessage(isInviteMessage);            
                boolean confSendTwoMessages = this.getResources().getBoolean(R.raw.conf_send_two_messages_on_first_send);
                mWorkingMessage.addFlurryParams(getFlurryParams());
                // With the two-message configuration on and isAboutToSendTwoMessages true, the
                // send waits for confirmation in a dialog; otherwise it goes straight to the
                // superclass.
                if(confSendTwoMessages && isAboutToSendTwoMessages()){
                    showAboutToSendTwoMessgesDialog(v);
                } else {
                    super.onClick(v);
                }
            } else {
                showClientDisabledDialog();
            }
        }
    }

    private void hideShowAttachmetsPanel() {
        // Toggles by current visibility; an INVISIBLE panel matches neither branch and is left as
        // it is.
        if(mAttachmentsPanel.getVisibility() == View.GONE){
            showAttachmentsPanel();        
        }else if(mAttachmentsPanel.getVisibility() == View.VISIBLE){
            hideAttachmentsPanel();
        }    
    }
   
    protected void hideAttachmentsPanel() {
        mAttachmentsPanel.hide();
        mButtonsWidget.setVisibility(View.VISIBLE);
        // The top panel returns only for a new conversation (thread id 0 or less) or one with no
        // recipients; then focus and the soft keyboard go back to the editor and the button shows
        // its closed image.
        if (mConversation.getThreadId() <= 0 || 
    		mConversation.getRecipients().size()==0) {
        	mTopPanel.setVisibility(View.VISIBLE);
        }
        // Put the focus in the text editor.
        mTextEditor.requestFocus(View.FOCUS_UP, null);
        // Pop up the virtual keyboard.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput (mTextEditor, 0);
        mAttachmentButton.setImageDrawable(
                       SettingsManager.getSharedInstance().getSkinResourceProvider().getShowButtonAttachmentPanelInvisible());
    }
    
    private void showAttachmentsPanel() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // The soft keyboard is dismissed before the panel opens.
        imm.hideSoftInputFromWindow(mTextEditor.getWindowToken(), 0);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mAttachmentsPanel.show();
        mAttachmentButton.requestFocus();
        mAttachmentButton.setImageDrawable(
                SettingsManager.getSharedInstance().getSkinResourceProvider().getShowButtonAttachmentPanelVisible());
        // In landscape the buttons widget and top panel are hidden; onConfigurationChanged applies
        // the same rule after rotation.
        if(mIsLandscape){
            mButtonsWidget.setVisibility(View.GONE);
            mTopPanel.setVisibility(View.GONE);
        }
    }
    
    /**
     * This checks if the message we are about to send
     * should be sent as two messages.
     */
    private boolean isAboutToSendTwoMessages(){
        boolean workingMessageFlag = mWorkingMessage.shouldBeSentAsTwoMessages();
    
        boolean conversationFlag = false;
        if (mConversation != null) {
           ContactList recipients = mConversation.getRecipients();        
           // One recipient not yet sent an invite is enough; each recipient is cast to the zms
           // Contact type, so the list must hold only that type.
           for(com.fenmetix.mms.data.Contact contact : recipients){
               if(!((Contact)contact).isSentInvite()){
                   conversationFlag = true;                    
                   break;
               }                
           }
        }   
       return workingMessageFlag || conversationFlag;
    }
    
    /**
     * Runs the superclass onClick(View) without this class's checks; used by the confirmation
     * dialog once the user agrees.
     */
    private void callSuperOnClick(View v){
        super.onClick(v);
    }

    private void showAboutToSendTwoMessgesDialog(final View button) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK sends through the superclass with the original view; Cancel only closes, leaving the
        // message unsent.
        builder.setTitle(R.string.about_to_send_two_messages_alert_title)
        .setMessage(R.string.about_to_send_two_messages_alert_message)
        .setPositiveButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {                                                                     
                callSuperOnClick(button);
            }                           
            })
        .setNeutralButton(R.string.button_title_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }                  
            });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private void showClientDisabledDialog(){
        String title = getResources().getString(R.string.client_disabled_alert_title);
        String message = getResources().getString(R.string.client_disabled_alert_body);
        String cancelButton = getResources().getString(R.string.button_title_ok);
        // Shown when pref_client_enabled is false; setCancelable(false) means only its button
        // closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
        .setMessage(message)
        .setCancelable(false)
        .setPositiveButton(cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Called for every dialog that uses this activity as listener, after the superclass
        // handles its own. For the theme dialog the row position is used as the theme id, so
        // themes_ids must list 0, 1, 2 and so on in order; negative values, which come from
        // buttons, are ignored.
        super.onClick(dialog, which);
        if (dialog == mThemeDialog) {
            if(which >= 0){
                setFenmetixTheme(which, true);                
                repaintTheme(which);
            }
        } 
    }
    
    protected void repaintTheme(int newTheme){
        // The buttons widget is repainted, then the add-contact image is chosen for theme 0, 1 or
        // 2 from the skin, or from built-in drawables when no skin is set; any other id falls back
        // to the classic drawable.
        SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider ();
        mButtonsWidget.repaintButtons(newTheme, selectedSkin);
        Drawable newAddContactImage;
        switch (newTheme) {
        case 0: 
            if (selectedSkin != null) {
                newAddContactImage = selectedSkin.getAddContactClassic();
            } else {
                newAddContactImage = getResources().getDrawable(R.drawable.add_contact_button_classic);
            }
            break;
        case 1: 
            if (selectedSkin != null) {
                newAddContactImage = selectedSkin.getAddContactUrban();
            } else {
                newAddContactImage = getResources().getDrawable(R.drawable.add_contact_button_urban);
            }
            break;
        case 2: 
            if (selectedSkin != null) {
                newAddContactImage = selectedSkin.getAddContactGorgeous();
            } else {
                newAddContactImage = getResources().getDrawable(R.drawable.add_contact_button_gor);
            }
            break;
        default: 
            newAddContactImage = getResources().getDrawable(R.drawable.add_contact_button_classic);
            break;     
        }
        mAddContactButton.setImageDrawable(newAddContactImage);            
    }
    

    //initPreferences - initialize theme selection and editing mode. 
    //will be called during the initialization of the object
    private void initPreferences() {
        // The theme preference defaults to 0; initPreferences runs from initialize after the
        // superclass has initialized.
        int theme = SettingsManager.getSharedInstance().getPrefInt(PREFERENCE_THEME, 0);
        // -1 picks a random theme
        if (theme == -1) {
            int[] ids = this.getResources().getIntArray(R.array.themes_ids);
            Random rnd = new Random();
            // nextInt(length) returns 0 to length minus 1, so with three ids the chosen theme is
            // one of them; an empty array makes nextInt throw.
            int index = rnd.nextInt (ids.length);
            theme = ids[index];
        }
        // Listeners fire only if this theme differs from the one SettingsManager already holds.
        setFenmetixTheme(theme, false);
        // The editing style defaults to the boolean resource
        // conf_editing_style_automatic_by_default; suggestions default to on.
        mEditingStyleAutomatic = SettingsManager.getSharedInstance().
                getPrefBoolean("pref_editing_style", getResources().
                        getBoolean(R.bool.conf_editing_style_automatic_by_default));
        mFenmetixSuggestionsEnabled = SettingsManager.getSharedInstance().getPrefBoolean("pref_fenmetix_enabled", true);
    }
    //savePreferences() - save state of theme and editing mode
    //will be called in on pause
    private void savePreferences() {
    	//Save Theme
    	SettingsManager.getSharedInstance().setPrefInt(PREFERENCE_THEME,SettingsManager.getSharedInstance().getThemeId());
        // Written on every pause, so the style survives the activity being destroyed.
        SettingsManager.getSharedInstance().setPrefBoolean("pref_editing_style",mEditingStyleAutomatic);
      //Save fenmetix suggestions mode
        if(saveFenmetixMode())
            SettingsManager.getSharedInstance().setPrefBoolean("pref_fenmetix_enabled", mFenmetixSuggestionsEnabled);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // After saving, the conversation is marked read and dropped from the ConversationManager
        // cache; clearing mActivityIsVisible stops the suggestions popup until onResume sets it
        // again.
        savePreferences();
        markAsRead();
        ConversationManager.getInstance().uncache(getConversation().getThreadId());
        mActivityIsVisible = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        mActivityIsVisible = true;
    }
    
    protected boolean saveFenmetixMode(){
        // Hook for savePreferences: true stores the suggestions flag; an override returning false
        // keeps the stored value.
        return true;
    }

    @Override
    protected void initialize(Bundle savedInstanceState,Intent intent) {
        super.initialize(savedInstanceState,intent);
        // Preferences load after the superclass initialization on every call.
        initPreferences();
    }
    
    @Override
    protected void initResourceRefs() {
        super.initResourceRefs();
        mAttachmentButton = (ImageButton) findViewById(R.id.show_insert);        
        // onClick(View) skips the show_insert id, so the panel toggle comes from this touch
        // listener on ACTION_UP; it returns false, so the normal touch handling still runs.
        mAttachmentButton.setOnClickListener(this);
        mAttachmentButton.setOnTouchListener(new View.OnTouchListener (){
            public boolean onTouch(View v, MotionEvent event) {
                 if(event.getAction() == MotionEvent.ACTION_UP) {  
                     hideShowAttachmetsPanel();
                 }  
                 return false;
            }});
        mBottomPanelParent = (LinearLayout) findViewById (R.id.bottom_panel_parent);
        mAttachmentsPanel = (TabbedMenuWindow)findViewById(R.id.tabs_menu);
        // showMmsTab decides whether the panel gets the MMS tab; it returns true here, and
        // subclasses can override it.
        mAttachmentsPanel.initialize(this, showMmsTab());
        ((IconMessageEditor) mTextEditor).registerForContextEvents(
                this, new int[] {android.R.id.copy, android.R.id.cut, android.R.id.paste});
        // The editor is registered for theme changes, and its marker id is put in the input extras
        // that reach the input method, only when it implements FenmetixThemeListener.
        if(mTextEditor instanceof FenmetixThemeListener){
            addThemeListener((FenmetixThemeListener)mTextEditor);
            mTextEditor.getInputExtras(true).putInt(ICON_MESSAGE_EDITOR_BUNDLE_KEY, ICON_MESSAGE_EDITOR_UNIQUE_ID);
        }
    }
    
    protected boolean showMmsTab() {
        return true;
    }
      
    private View createTabView(Context context, String text) {
        // Inflates a tab_bg view and sets its label to the given text.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_bg,null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);

        tv.setText(text);
        return view;
    }

    
    
    
    /**
     * Updates the editor and buttons widget only. mFenmetixSuggestionsEnabled is left unchanged.
     */
    protected void setFenmetixSuggestionsEnabled(boolean isEnabled){
        ((IconMessageEditor)mTextEditor).setFenmetixSuggestionsEnabled(isEnabled);
        // The field itself is not touched, so the menu and automatic replacement still follow
        // mFenmetixSuggestionsEnabled.
        mButtonsWidget.setFenmetixSuggestionsEnabled(isEnabled);
    }
    
    public void addThemeListener(FenmetixThemeListener listener) {
        // A listener already present is not added again, so each is called once per change.
        if(!mThemeListeners.contains(listener)){
            mThemeListeners.add(listener);
        }
    }

    public void removeThemeListener(FenmetixThemeListener listener) {
        mThemeListeners.remove(listener);
    }

    private void fireThemeChanged(int themeId) {
        // The loop runs over a copy, so a listener may add or remove listeners during its callback
        // without a ConcurrentModificationException.
        final Collection<FenmetixThemeListener> clone = new ArrayList<FenmetixThemeListener>(mThemeListeners);
        for (FenmetixThemeListener listener : clone) {
            listener.onThemeChanged(themeId);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The attach-rendered flag is recomputed from the working message before the superclass
        // handles the result.
        setAttachRenderedMessage(true);
        super.onActivityResult(requestCode, resultCode, data);
        // result of the registration screen
        if(requestCode == RegistrationScreen.DO_REGISTER) {
            // When registration did not succeed and the MSISDN field is configured as mandatory,
            // the screen closes; otherwise it stays usable without registration.
            int registraionState = SettingsManager.getSharedInstance().getConfInt(R.raw.conf_registraion_msisdn_field);
            boolean invalidMsisdn = registraionState == ZmsApp.MANDATORY;
            if (resultCode != RegistrationScreen.REGISTRATION_SUCC && invalidMsisdn) {
                finish();
            }
        }
    }
    
    /**
     * Inserts an icon at the cursor position.
     * @param id: The icon lexicon id
     * @param themeId: the theme id for the icon to display
     * @param name: explicit name of the icon (when inserted from smiley icon)
     * @param selectedOnKeyboard: whether the icon is shown with its caption
     */
    protected void insertIcon(long id ,int themeId, String name, boolean selectedOnKeyboard){
        // insert at the cursored point
        replaceWithIcon (id, themeId, name, selectedOnKeyboard, mTextEditor.getSelectionStart(), mTextEditor.getSelectionEnd());
        // replaceWithIcon leaves the cursor after the icon's name, so the space lands right after
        // the icon.
        mTextEditor.getText().insert(mTextEditor.getSelectionEnd(), " ");
        Map<String,String> args = new TreeMap<String,String>();
        args.put(FLURRY_PARAM_ICON_ID,String.valueOf(id));
        args.put(FLURRY_PARAM_ICON_NAME, name);
        args.put(FLURRY_PARAM_SELECTED_THEME, String.valueOf(themeId));
        // The captioned flag reported is selectedOnKeyboard.
        args.put(FLURRY_EVENT_ICON_CAPTIONED, (selectedOnKeyboard)? "Yes" : "No");
        FenmetixFlurryAgent.onEvent(FLURRY_EVENT_ICON_SELECTED, args);
    }

    public void onQueryComplete() {
        super.onQueryComplete();
    }

    
    protected WorkingMessage createWorkingMessage(Uri uri) {
        WorkingMessage message = null;
        // When WorkingMessage throws MmsException the uri is logged and null is returned instead
        // of the exception.
        try {
            message = new WorkingMessage(this, uri);
        } catch (MmsException e) {
            LogTag.e(TAG, "Can't create message %s", uri);
        }
        return message;
    }

    @Override
    protected void insertSmiley(int id, final String smiley) {
        // insert icon from smiley dialog, selectedOnKeyboard is false
        insertIcon(id, SettingsManager.getSharedInstance().getThemeId(), smiley, false);  
    }
    
    @Override
    protected SmileysAdapter createSmileysAdapter() {
    	// The adapter is registered for theme changes and given the current theme at once, so its
    	// icons match before any change fires.
    	SmileysAdapter adapter = new SmileysAdapter(this);
    	addThemeListener(adapter);
    	adapter.onThemeChanged(SettingsManager.getSharedInstance().getThemeId());
        return adapter;
    }

    private void onConvertToIconsContextSelected(){
        convertTextToIcons();
        // Logs the convert-to-icons event only after converting.
        FenmetixFlurryAgent.onEvent("Convert text to icons");
    }

    /**
     * Suggestions are switched off while converting and restored afterwards. With no selection
     * (start -1) the whole text is used. Otherwise only the selected range is converted, and each
     * token is offset by the selection start, so with selection 3..8 of "hi there" the token
     * "there" is replaced at 3..8, and by what the names of the icons before it added or took.
     */
    protected void convertTextToIcons () {
        //set $mPrevFenmetixSuggestionEnabled to current mode
        boolean mPrevFenmetixSuggestionEnabled = mFenmetixSuggestionsEnabled;
        //disable suggestionEnabled
        mFenmetixSuggestionsEnabled = false;
        String message = mTextEditor.getText().toString();
        int startIdex = mTextEditor.getSelectionStart();
        int endIndex = mTextEditor.getSelectionEnd();
        int selectedTextStartIdex, selectedTextEndIndex;
        if(startIdex == -1){
            selectedTextStartIdex = 0;
        } else{
            selectedTextStartIdex = Math.min(startIdex, endIndex);
        }        
        selectedTextEndIndex = Math.max(startIdex, endIndex);
        if ((selectedTextStartIdex != -1) && (selectedTextEndIndex != -1)){
            message = message.substring(selectedTextStartIdex, selectedTextEndIndex);
        }
        //replace text with icons
        StringTokenizer messageParts = new StringTokenizer(message);
        // tokenEnd is the search start for indexOf, so a repeated word is found at its next place;
        // in "a b a" the second "a" is found at 4, not 0.
        int tokenEnd=0;
        while (messageParts.hasMoreElements()) {
            String token = messageParts.nextToken();
            int tokenStart = message.indexOf(token, tokenEnd);
            tokenEnd = tokenStart+token.length();
            // Tokens already covered by an icon span are skipped, so converting twice does not
            // stack icons.
            if(!isTextWithIcon(tokenStart + selectedTextStartIdex,(tokenEnd + selectedTextStartIdex)))
            {    
                // Only the first lexicon match for the current theme is used.
                int[] ids = IconData.findLexiconIds(token, true, SettingsManager.getSharedInstance().getThemeId());
                if ((ids != null) && (ids.length > 0)) {
                    replaceWithIcon(ids[0], SettingsManager.getSharedInstance().getThemeId(), null, true, tokenStart + selectedTextStartIdex, tokenEnd + selectedTextStartIdex);
                    // The icon's name ends at the cursor; later tokens move with it.
                    selectedTextStartIdex = mTextEditor.getSelectionEnd() - tokenEnd;
                }
            }
        }
        //enable fenmetix suggestions to previous state
        mFenmetixSuggestionsEnabled = mPrevFenmetixSuggestionEnabled;
    }
    
    private boolean isTextWithIcon(int tokenStart, int tokenEnd){
        // Any DynamicDrawableSpan overlapping the range counts, and ImageSpan is one, so icons
        // placed by replaceWithIcon are found.
        DynamicDrawableSpan[] spans = mTextEditor.getEditableText().getSpans(tokenStart, tokenEnd, DynamicDrawableSpan.class);
        
        return (spans != null && spans.length != 0);
    }
    
    //This function replace the designated text with the icon described by id
    protected void replaceWithIcon(long id ,int themeId, String name, boolean selectedFromSmileys, int start, int end){    
        // Get the requested icon.
        boolean captionState = SettingsManager.getSharedInstance().getPrefBoolean(SHOW_HIDE_KEY, true);
    	// Captions show only when the caller asks and the caption preference is on; asking with
    	// the preference off gives no caption.
    	boolean showCaption = selectedFromSmileys & captionState;
        boolean alignIconForCaptions = SettingsManager.getSharedInstance().getConfBoolean(R.bool.conf_align_icons_without_captions);
        IconDrawable icon = ImageCache.getInstance().getIconDrawable(id, themeId, showCaption, alignIconForCaptions, this);
        // When the caller did not ask for a caption, the icon is marked so its caption state stays
        // persistent.
        if(!selectedFromSmileys) {
            icon.getIcon().setCaptionStatePersistent(true);
        }
        // Set name of icons or use existing one if not overiding
        if(name == null){
            name = icon.getIcon().getName();
        } else {
            icon.getIcon().setName(name);
        }
        ImageSpan span = new ImageSpan(icon);
        // Append icon to message
        int posStart = Math.min(start,end);
        int posEnd = Math.max(start,end);
        // The range starts after the last icon ending strictly inside it, so an icon just before
        // the word survives; a range 0..10 with an icon ending at 4 replaces only 4..10.
        posStart = findPosionOfIconEndInRange(posStart, posEnd);        
        Editable edit = mTextEditor.getText();
        // replace selected text or last token with the name because caption can be hidden
        edit.replace(posStart, posEnd, name);
        // posEnd is moved to the end of the written name, whose length can differ from the
        // replaced text.
        posEnd = posStart + name.length();
        // delete previous span inside the range        
        for (Object o : edit.getSpans(posStart, posEnd, Object.class)) {
            // Only spans flagged SPAN_COMPOSING are removed; other spans in the range stay.
            if ((edit.getSpanFlags(o) & Spannable.SPAN_COMPOSING) != 0) {
                edit.removeSpan(o);
            }
        }    
        // add icon span
        edit.setSpan(span, posStart, posEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextEditor.setSelection(posEnd,posEnd);
    }

    @Override
    protected void replaceWithIcon(long id ,int themeId, String name, int start, int end, boolean insertSpace){
        // Adapts the superclass signature: a caption is always requested, and the optional space
        // is appended at the end of the text, not at the cursor.
        replaceWithIcon(id, themeId ,name, true, start, end);
        if (insertSpace) {
            mTextEditor.getText().append(' ');
        }        
    }
    
    
    //Replaces the last entered word with its icon once it is followed by white space
    private void replaceLastEnteredWithIcon(){
        int selectionStart = mTextEditor.getSelectionStart();
        int selectionEnd = mTextEditor.getSelectionEnd();
        // Only the text up to the selection end is checked for trailing white space, and at least
        // one end of the selection must be 2 or more.
        String message = mTextEditor.getText().toString().substring(0,selectionEnd);
        if(selectionStart >= 2 || selectionEnd >= 2)
            if ((message != null) && (!TextUtils.isEmpty(message))) {
                if (FenmetixTextUtils.stringEndWithWhiteSpace(message)){
                    int cursorLocation = Math.min(selectionStart, selectionEnd);
                    // The position moves back one, onto the white space just typed, and that
                    // position is what the tokenizer searches from.
                    cursorLocation--;
                    //get last word ending to the cursor
                    PunctuationTokenizer tokenizier = new PunctuationTokenizer();
                    int tokenStart = tokenizier.findTokenStart(mTextEditor.getText().toString(), cursorLocation);
                    int tokenEnd = tokenizier.findTokenEnd(mTextEditor.getText().toString(), cursorLocation);
                    // The word is lowercased before lookup, and that lowercase text is what
                    // replaceWithIcon writes as the icon's name.
                    String lastEnteredWord = message.substring(tokenStart, tokenEnd).toLowerCase();
                    // check that the last word is not already an icon
                    if(!isTextWithIcon(tokenStart,tokenEnd)){
                        int[] ids = IconData.findLexiconIds(lastEnteredWord.trim().toLowerCase(), true, SettingsManager.getSharedInstance().getThemeId());
                        if (ids != null) {
                            if (ids.length >0){
                                // The watcher is detached during the replacement so the edit does
                                // not reach mTextEditorWatcher; the cursor is then put one past
                                // the tokenizer's position.
                                mTextEditor.removeTextChangedListener(mTextEditorWatcher);
                                if (currentInsertedIconId >= 0) {
                                    replaceWithIcon(currentInsertedIconId, SettingsManager.getSharedInstance().getThemeId(), lastEnteredWord, true, tokenStart, tokenEnd);
                                    currentInsertedIconId = -1;
                                }else{
                                    replaceWithIcon(ids[0], SettingsManager.getSharedInstance().getThemeId(), lastEnteredWord, true, tokenStart, tokenEnd);
                                }
                                cursorLocation++;
                                mTextEditor.setSelection(cursorLocation,cursorLocation);
                                mTextEditor.addTextChangedListener(mTextEditorWatcher);
                            }
                        }
                    }
                }
            }            
    }
    
    protected  void sendMessage(boolean bCheckEcmMode) {
        // Usage counters are updated from the editor and recipients before the superclass sends.
        updateBI ();
        super.sendMessage(bCheckEcmMode);
    }
    
    /**
     * Counts recipients from the recipients editor when it is shown, else from the conversation.
     * On the invite screen every recipient counts as an invitation; otherwise a nonzero pairing
     * counts as an icon message and the rest as plain messages. Icons sent are messages times
     * icons in the editor, so 3 recipients and 2 icons report 6.
     */
    private void updateBI () {
        IconMessageEditor messsageEditor = (IconMessageEditor)findViewById(R.id.embedded_text_editor);
        int numOfIcons = messsageEditor.getNumOfIcons();
        boolean isInvitationScreen = this.getIntent().getBooleanExtra("show_invite_message", false);
        int numOfZmessages = 0, numOfMessages = 0, numOfInvitations=0;
        
        ContactList recepientsList;
        if((mRecipientsEditor != null) && mRecipientsEditor.isShown()){
            recepientsList = mRecipientsEditor.constructContactsFromInput();
        } else {
            recepientsList = mConversation.getRecipients();
        }
        int totalMessagesSent;
        if(isInvitationScreen){
            numOfInvitations = recepientsList.size();
            totalMessagesSent = numOfInvitations;      
        } else {
            for(com.fenmetix.mms.data.Contact contact : recepientsList) {
                com.fenmetix.zms.data.Contact zContact = (com.fenmetix.zms.data.Contact) contact;
                if (zContact.getPairing() != 0) {
                    numOfZmessages++;
                } else {
                    numOfMessages++;
                }
            }
            totalMessagesSent = numOfMessages + numOfZmessages;
        }
        int totalNumOfIconsSent = totalMessagesSent*numOfIcons;
        BusinessInfoManager BImanager = BusinessInfoManager.getSharedInstance();
        BImanager.updateSentIcons(totalNumOfIconsSent);
        BImanager.updateTotalFenmetixMessagesSent(totalMessagesSent);
        BImanager.updateInvitationsAsMessages(numOfMessages);
        BImanager.updateInvitationsAsInvite(numOfInvitations);
    }
    
    public int getThemeId() {
        return SettingsManager.getSharedInstance().getThemeId();
    }

    @Override
    protected void checkChangeTextToIcons(){
        // Superclass hook; automatic replacement runs only when both the automatic style and
        // suggestions are on.
        if(mEditingStyleAutomatic && mFenmetixSuggestionsEnabled)
            replaceLastEnteredWithIcon();
    }

    @Override
    protected void enableMessageSending() {
        // Clears the flag without a dialog.
        mIsMessageLengthTooLong = false;
    }

    @Override
    protected void blockMessageSending() {
        // The dialog appears only when the message first becomes too long, not on each later
        // keystroke while it stays too long.
        if(!mIsMessageLengthTooLong){
            showMessageTooLongDialog();
        }
        mIsMessageLengthTooLong = true;
    }
    
    private void showMessageTooLongDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.composed_message_too_long_alert_title)
                .setMessage(R.string.composed_message_too_long_alert_body);
           builder.setNeutralButton(R.string.button_title_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   dialog.dismiss();
               }                  
           });
           builder.show();
    }    
    
    /**
     * With no recipients the screen counts as a new conversation, with reply No and message count
     * 0, though a non-null list cursor then overwrites the count. Otherwise the reply flag comes
     * from the last message: No when its contact equals the self-sender string, Yes otherwise.
     */
    public TreeMap<String, String> getFlurryParams(){
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put(FLURRY_PARAM_EDITING_STYLE, 
                mEditingStyleAutomatic ? FLURRY_EDITING_STYLE_AUTOMATIC 
                        :FLURRY_EDITING_STYLE_MANUAL);
        
        int numOfRecepients = mConversation.getRecipients().size();
        if(numOfRecepients == 0){
            params.put(FLURRY_PARAM_SENT_REPLAY_MESSAGE, "No");
            params.put(FLURRY_PARAM_SENDING_METHOD_COUNT, "Compose screen - New conversation");
            params.put(FLURRY_PARAM_MESSAGE_COUNT, "0");
        } else {
            params.put(FLURRY_PARAM_SENDING_METHOD_COUNT, "Compose screen");
        }
        params.put(FLURRY_PARAM_RECEPIENTS_COUNT, String.valueOf(numOfRecepients));
        Cursor c = mMsgListAdapter.getCursor();
        if (c != null) {
            params.put(FLURRY_PARAM_MESSAGE_COUNT, String.valueOf(c.getCount()));
            boolean gotLastMessage = c.moveToLast();
            if (gotLastMessage) {
                MessageItem lastMessage = getMessageItem(c);
                if(lastMessage != null){
                    params.put(FLURRY_PARAM_SENT_REPLAY_MESSAGE, 
                            getString(R.string.messagelist_sender_self).
                            equals(lastMessage.getContact()) ? "No" : "Yes");
                }
            }
        }
        return params;
        
    }

    @Override
    public void onRecepientEditorFocusChangeAddition(View v, boolean hasFocus) {
    	// The add-contact button is shown only while the recipients editor has focus.
    	if (!hasFocus) {
    		mAddContactButton.setVisibility(View.GONE);	
    	}
    	else {
    		mAddContactButton.setVisibility(View.VISIBLE);	
    	}
    	mAddContactButton.invalidate();
    }

    @Override
    public void onThemeChangedPressed() {
        //Switch to the next theme
        int[] theme_ids = this.getResources().getIntArray(R.array.themes_ids);
        // Moves to the next theme id modulo the number of themes, so with three themes 2 goes to
        // 0; this relies on ids running 0 to n-1. The list adapter is then told its data changed,
        // so the rows are redrawn.
        setFenmetixTheme((SettingsManager.getSharedInstance().getThemeId() + 1) % (theme_ids.length), true);
        repaintTheme(SettingsManager.getSharedInstance().getThemeId());
        mMsgListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onIconPressed(boolean fenmetixEnabled) {
        //Toggle fenmetix vs non fenmetix mode
        toggleFenmetix(fenmetixEnabled);

    }

    @Override
    public void onConvertToIconsPressed(boolean convertToIcons) {
     // convert all text or remove all icons. undo button actually
        
    	mTextEditor.removeTextChangedListener(mTextEditorWatcher);
    	// With true, the whole text is selected so convertTextToIcons covers all of it, then the
    	// cursor goes to the end. With false, setting the text to its plain string drops every
    	// span, so all icons go and their names stay as text.
    	if(convertToIcons){
            mTextEditor.setSelection(0, mTextEditor.getText().length());
            convertTextToIcons();
            mTextEditor.setSelection(mTextEditor.getText().length());            
        } else {
            mTextEditor.setText(mTextEditor.getText().toString());
            mTextEditor.setSelection(mTextEditor.getText().length());
        }
    	mWorkingMessage.setText(mTextEditor.getText());
    	mTextEditor.addTextChangedListener(mTextEditorWatcher);
    }

    @Override
    public void onGoToThreadButtonClick() {
    	
    }
    
    private void toggleFenmetix(boolean fenmetix) {
        // Updates the flag and the editor, not the buttons widget. The toast is long while the
        // stored toggle counter is below 2 and sits a fifth of the screen height from the top; the
        // counter is advanced after the toast is shown.
        mFenmetixSuggestionsEnabled = fenmetix;
        ((IconMessageEditor)mTextEditor).setFenmetixSuggestionsEnabled(mFenmetixSuggestionsEnabled);
        String toastText;
        Resources res = getResources();
        if (mFenmetixSuggestionsEnabled) {
            toastText = res.getString(R.string.turning_fenmetix_on);
        } else {
            toastText = res.getString(R.string.turning_fenmetix_off);
        }
        boolean shouldDisplayLongToast = SettingsManager.getSharedInstance().getFenmetixToggleCounter() < 2;
        Toast t = Toast.makeText(this, toastText, shouldDisplayLongToast ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, getWindowManager().getDefaultDisplay().getHeight()/5);
        t.show();
        SettingsManager.getSharedInstance().onFenmetixToggle();
        Map<String, String> params = new TreeMap<String, String>();
        params.put(FLURRY_PARAM_FENMETIX_SUGGESTIONS_ENABLED, mFenmetixSuggestionsEnabled ? "Enabled" : "Disabled");
        FenmetixFlurryAgent.onEvent(FLURRY_EVENT_FENMETIX_SUGGESTIONS_ENABLED, params);
    }

    @Override
    public void onIconLongPressed() {
        chooseCategory();
    }

    @Override
    public void onCloseButtonClick() {
        
    }

    //Hides the buttons widget while the keyboard is open on non-hdpi screens
    @Override
    protected void onVirtualKeyboardStateChanged(boolean isKeyboardOpen) {
        String hdpi = "hdpi";
        if(!IconData.getDensityName().equals(hdpi)){
            if(isKeyboardOpen){
                mButtonsWidget.setVisibility(View.GONE);
            } else {
                mButtonsWidget.setVisibility(View.VISIBLE);
            }
        }
    }
    
    public void insertSelectedIcon(long id ,int themeId, String name){
        // Inserts an icon chosen elsewhere without asking for a caption.
        insertIcon(id, themeId, name, false);
    }
    
    // Shows or dismisses the icon suggestions popup for the word at the cursor.
    protected void displayFenmetixAutoSuggestions(String rawInput) {
        // Does nothing while the activity is not visible. The token is found around the lower
        // selection end, and its start moves past any icon ending inside it, so only text typed
        // after an icon is looked up.
        if(mActivityIsVisible){
            if (!mFenmetixSuggestionsEnabled){
                if(mSuggestionsPopup != null) {
                    mSuggestionsPopup.dismiss();
                }
            } else {
            	//show suggestions
                PunctuationTokenizer tokenizer = new PunctuationTokenizer();
                int selectionStart = mTextEditor.getSelectionStart();
                int selectionEnd = mTextEditor.getSelectionEnd();
                int selectionMinimum = Math.min(selectionStart, selectionEnd);
                int tokenStart = tokenizer.findTokenStart(rawInput, selectionMinimum);
                int tokenEnd = tokenizer.findTokenEnd(rawInput, selectionMinimum);
                //when suggestion is shown after inserting an icon: make sure text replaced is not an icon name
                tokenStart = findPosionOfIconEndInRange(tokenStart, tokenEnd);
                String token = rawInput.substring(tokenStart, tokenEnd);
                if(rawInput != null && rawInput.length() != 0 ){
                  
                    //create the suggestions popup and display the suggestions
                    Drawable icon = getResources().getDrawable(R.drawable.icon);
                    // The popup is created once, only when the configuration enables it; it shows
                    // when refreshSuggestions reports matches for the token in the current theme
                    // and is dismissed otherwise.
                    if(this.getResources().getBoolean(R.bool.conf_use_fenmetix_suggestions_popup)){
                        if (mSuggestionsPopup == null) {                    
                            mSuggestionsPopup = new ListPopupWindow (mTextEditor,this,icon);
                        }
                        if(mSuggestionsPopup.refreshSuggestions(token,getThemeId())){
                            mSuggestionsPopup.showLikeQuickAction(0, 0);                
                        } else {
                            if(mSuggestionsPopup.isShowing()){
                                mSuggestionsPopup.dismiss();
                            }
                        }
                    }
                  
                } else {
                    if(mSuggestionsPopup != null){
                        mSuggestionsPopup.dismiss();
                    }
                }              
            }
        }
    }    
    
    @Override
    public void onOptionsSelectionPopupWindowClick(int eventId, int selectionId) {
    	// Event 2 is the contact popup made in onCreate; selection 0 passes true for favorites and
    	// 1 passes false for all contacts.
    	switch (eventId) {
    	// choose contact popup in compose screen
    	case 2: 
    	{
    		switch (selectionId) {
    		case 0: 
    		{
    			//phonebook fenmetix favorites - show fenmetix favorites in contact scree
    			chooseContact(true);
    			break;
    		}
    		case 1: 
    		{
    			//phone book - show all, fenmetix (favorite)
    			chooseContact(false);
    			break;
    		}
    		}
    	}
    	}
    }
    
    @Override
    public void onSoftKeyboardShown(boolean isKeyboardOpen) {
        // The attachments panel is closed when the soft keyboard opens.
        if(isKeyboardOpen && mAttachmentsPanel.getVisibility() == View.VISIBLE){
            hideAttachmentsPanel();
        }
    }

    /*
     * Search for last image span inside the range and return its end position or posStart if no span was found
     */
    public int findPosionOfIconEndInRange(int posStart, int posEnd){
        // access the editable text possibly with span inside 
        SpannableStringBuilder sp = (SpannableStringBuilder) mTextEditor.getText();
        // get all image span inside this range
        ImageSpan[] icons = sp.getSpans(posStart, posEnd, ImageSpan.class);        
        // search from last icon to first one inside the range and take the first one 
        // which end position is inside the range
        for (int i = icons.length-1;i>= 0; i--) {
            // Only ends strictly between the bounds count, and the array is walked from its last
            // element; for range 2..9 with icons ending at 5 and 9 the result is 5, and with none
            // inside it is posStart.
            int iconEnd = sp.getSpanEnd(icons[i]);
            if ((iconEnd > posStart)&&(iconEnd < posEnd)) return iconEnd; 
        }
        return posStart;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only id 0, the unknown-icon alert, gets a title, message and buttons; any other id
        // returns a bare dialog from the empty builder. Update opens the link through
        // ConversationList.startActivityForUrl.
        switch (id) {
        // unsupported icon alert
        case 0: 
            builder.setTitle(R.string.unknown_icon_dialog_title)
            .setMessage(R.string.unknown_icon_dialog_text);
            final Context activity = this;
            builder.setPositiveButton(R.string.dialog_button_update, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                   ConversationList.startActivityForUrl(activity);
                   dialog.dismiss();
               }                  
            });
            builder.setNeutralButton(R.string.dialog_button_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }                  
            });
            break;
        }
        
        return builder.create();
    }

    @Override
    protected void showAddAttachmentDialog() {
        // The attach-rendered flag is set from the working message before the superclass shows the
        // dialog.
        if (mWorkingMessage.requiresZms()) {
            setAttachRenderedMessage(true);
        } else {
            setAttachRenderedMessage(false);
        }
        super.showAddAttachmentDialog();
    }
    
    public void setAttachRenderedMessage(Boolean attachRenderedMessage){
        // The superclass flag is true only when the message requires zms and its recipient
        // requires MMS; in every other case it is false.
        if (mWorkingMessage.requiresZms() && mWorkingMessage.recepientRequiresMms()) {
            super.setAttachRenderedMessage(true);
        } else {
            super.setAttachRenderedMessage(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogTag.v(TAG, "onConfigurationChanged: " + newConfig);
        // Keyboard and orientation state are rebuilt from the new configuration, then the panel
        // layout, the landscape hiding rule, the skin for the new orientation and the keyboard
        // handling are applied again.
        mIsKeyboardOpen = (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO);
        mIsLandscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        mAttachmentEditor.update(mWorkingMessage);
        mButtonsWidget.setConvertToIconsButtonVisible(mIsLandscape);
        mAttachmentsPanel.changeTabbedMenuLayout(mIsLandscape);
        if(mAttachmentsPanel.getVisibility() == View.VISIBLE && mIsLandscape){
            mButtonsWidget.setVisibility(View.GONE);
            mTopPanel.setVisibility(View.GONE);
        } else {
            mButtonsWidget.setVisibility(View.VISIBLE);
            // The top panel is shown again only for a new conversation, thread id 0 or less.
            if (mConversation.getThreadId() <= 0) {
                mTopPanel.setVisibility(View.VISIBLE);
            }
        }
        updateUIskin(this);
        onKeyboardStateChanged(mIsKeyboardOpen);

    }
    
    private void showClientConfigurationsDialog() {    
        // The version name is stored under pref_key_version_name before the QA screen opens;
        // request code -1 means no result comes back.
        setVersionName();
        Intent intent = new Intent(this, QaPreferenceActivity.class);        
        startActivityIfNeeded(intent, -1);
    }
    
    private void setVersionName() {
        String versionName = SettingsManager.getSharedInstance().getVersionName();
        SettingsManager.getSharedInstance().setPrefString("pref_key_version_name", versionName);      
    }

	public LinearLayout getBottomPanelParent() {
		return mBottomPanelParent;
	}
	
}
