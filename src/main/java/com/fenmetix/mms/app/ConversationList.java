/*
 * Shows the list of conversations, newest first, and lets the user open, delete or look up the
 * contact of a conversation. The adapter starts with no cursor; onStart clears the conversation
 * and message caches and starts an async query through ConversationQueryHandler, which fills the
 * adapter, and onStop drops the cursor again. Options and context menus, the Delete key and the
 * new-conversation button all end in openThread or confirmDeleteThread. Deletions go through
 * ConversationManager, which reports back through onDeleteConfirmed, and that method simply
 * re-runs the query. Draft changes arrive through DraftCache and only trigger a redraw, and
 * onResume reapplies the selected skin.
 */
package com.fenmetix.mms.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.content.ConversationQueryHandler;
import com.fenmetix.mms.data.Contact;
import com.fenmetix.mms.data.ContactList;
import com.fenmetix.mms.data.Conversation;
import com.fenmetix.mms.data.ConversationManager;
import com.fenmetix.mms.data.DraftCache;
import com.fenmetix.mms.data.MessageItemManager;
import com.fenmetix.mms.preference.MessagingPreferenceActivity;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.mms.util.Recycler;
import com.fenmetix.mms.widget.ConversationHeader;
import com.fenmetix.mms.widget.ConversationHeaderView;
import com.fenmetix.mms.widget.ConversationListAdapter;
import com.fenmetix.mms.widget.LoadingMessageListView;
import com.fenmetix.util.DeviceState;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.DashboardActivity;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.util.ActivitySwiper;

/**
 * This activity provides a list view of existing conversations.
 */
public class ConversationList extends ListActivity implements View.OnKeyListener, DraftCache.OnDraftChangedListener,
        DeleteDialog.DeletionListener {
    private static final String TAG = "ConversationList";
    private static final boolean DEBUG = false;
    /**
     * Options-menu ids (0, 1, 3, 4, 5) and context-menu ids (0 to 3) overlap, for example
     * MENU_COMPOSE_NEW and MENU_DELETE are both 0; this works only because onOptionsItemSelected
     * and onContextItemSelected each read their own menu.
     */
    public static final int MENU_COMPOSE_NEW = 0;
    public static final int MENU_SEARCH = 1;
    public static final int MENU_DELETE = 0;
    public static final int MENU_VIEW = 1;
    public static final int MENU_VIEW_CONTACT = 2;
    public static final int MENU_ADD_TO_CONTACTS = 3;
    public static final int MENU_DELETE_ALL = 3;
    public static final int MENU_PREFERENCES = 4;
    public static final int MENU_INVITE = 5;

    /**
     * Preference key set to true once runOneTimeStorageLimitCheckForLegacyMessages has run.
     */
    private static final String CHECKED_MESSAGE_LIMITS = "checked_message_limits";
    private ConversationQueryHandler mQueryHandler;
    protected ConversationListAdapter mListAdapter;
    private SharedPreferences mPrefs;
    protected TextView mTitleTextView;

    private static final Uri CONTENT_QUERY_URI = Conversation.CONTENT_QUERY_URI;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Window features must be requested before setContentView, so both requests come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Requesting window feature spinning wheel for syncing contacts on load
        // time.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.conversation_list_screen);

        ListView listView = getListView();
        LayoutInflater.from(this);
        // Registering this activity makes the list call onCreateContextMenu on a long press.
        listView.setOnCreateContextMenuListener(this);
        listView.setOnKeyListener(this);

        mTitleTextView = (TextView) findViewById(R.id.messages_title);

        // The adapter and query handler must exist before onStart runs startAsyncQuery.
        initListAdapter();

        ImageButton newThreadButton = (ImageButton) findViewById(R.id.botton_new_conversation);
        newThreadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thread id 0 is the same value the options menu passes to start an empty
                // conversation.
                openThread(0);
            }
        });

        ImageButton gotoDashboardButton = (ImageButton) findViewById(R.id.goto_dashboardButton);
        // Inside the anonymous listener, this refers to the listener, so the activity is captured
        // here for the Intent.
        final ConversationList list = this;
        gotoDashboardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(list, DashboardActivity.class);
                startActivity(intent);
                // Called after startActivity so the slide animation applies to this transition.
                overridePendingTransition(com.fenmetix.zms.R.anim.left_slide_in,
                        com.fenmetix.zms.R.anim.left_slide_out);
            } 
        });

        // Swipes are detected only on the footer bar, not on the list itself.
        ActivitySwiper swiper = new ActivitySwiper(this, 0);
        RelativeLayout footer = (RelativeLayout) findViewById(R.id.conversations_footer);
        footer.setOnTouchListener(swiper);
    } 

    /**
     * Applies the current skin from SettingsManager, choosing the landscape or the portrait
     * backgrounds by the display orientation of context.
     */
    public void updateUIskin(Context context) {
        SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance()
                .getSkinResourceProvider();

        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.conversations_screen_layout);
        ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);

        boolean isLandscape = DeviceState.isDisplayInLandscapeMode(context);

        if (isLandscape) {
            backgroundLayout.setBackgroundDrawable(selectedSkin.getLandscapeBackground());
            backgroundImage.setImageDrawable(selectedSkin.getLandscapeBackgroundImage());
        } else {
            backgroundLayout.setBackgroundDrawable(selectedSkin.getConversationsScreenBackground());
            backgroundImage.setImageDrawable(selectedSkin.getBackgroundImage());
        } 

        // Transparent, so the skin background and image behind the list show through.
        getListView().setBackgroundColor(Color.TRANSPARENT);
        getListView().setDivider(selectedSkin.getSeperator());

        RelativeLayout header = (RelativeLayout) findViewById(R.id.conversations_header);
        header.setBackgroundDrawable(selectedSkin.getConversationsScreenActionBarBackground());

        RelativeLayout footer = (RelativeLayout) findViewById(R.id.conversations_footer);
        footer.setBackgroundDrawable(selectedSkin.getBottomBar());

        // Assumes the list's empty view is a LoadingMessageListView; any other view type throws
        // ClassCastException here.
        LoadingMessageListView loadingTextView = (LoadingMessageListView) getListView()
                .getEmptyView();
        loadingTextView.setTextColor(selectedSkin.getConversationsScreenTextColorSubject());
    }

    /**
     * Creates the adapter with a null cursor, so the list is empty until the query handler
     * delivers one; the handler is built after the adapter because it is given it.
     */
    private void initListAdapter() {
        mListAdapter = createConversationListAdapter(null);
        mQueryHandler = new ConversationQueryHandler(this, getListView(), mListAdapter);
        setListAdapter(mListAdapter);
        // The adapter is told when row views are recycled.
        getListView().setRecyclerListener(mListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinds the visible rows to the current cursor without re-querying.
        mListAdapter.notifyDataSetChanged();

        // The skin is reapplied on every resume, so a skin chosen in another screen shows when
        // returning.
        updateUIskin(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so items are cleared first to avoid duplicates.
        menu.clear();

        menu.add(0, MENU_COMPOSE_NEW, 0, R.string.menu_compose_new).setIcon(R.drawable.ic_menu_compose);

        menu.add(0, MENU_INVITE, 0, R.string.menu_invite).setIcon(android.R.drawable.ic_menu_share);

        menu.add(0, MENU_SEARCH, 0, android.R.string.search_go).setIcon(android.R.drawable.ic_menu_search)
                .setAlphabeticShortcut('s');

        menu.add(0, MENU_PREFERENCES, 0, R.string.menu_preferences).setIcon(android.R.drawable.ic_menu_preferences);

        // Delete all is offered only while the adapter has at least one conversation.
        if (mListAdapter.getCount() > 0) {
            menu.add(0, MENU_DELETE_ALL, 0, R.string.menu_delete_all).setIcon(android.R.drawable.ic_menu_delete);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_COMPOSE_NEW:
            // Start an empty conversation
            openThread(0);

            break;
        case MENU_PREFERENCES: {
            Intent intent = new Intent(this, MessagingPreferenceActivity.class);

            // Request code -1 means no result is expected back.
            this.startActivityIfNeeded(intent, -1);
            break;
        }
        case MENU_SEARCH:
            onSearchRequested();
            break;
        case MENU_DELETE_ALL:
            confirmDeleteAllThreads();

            break;
        }

        // Returns true for every id, including ones not handled above.
        return true;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Rows that are not ConversationHeaderView are ignored.
        if (v instanceof ConversationHeaderView) {
            ConversationHeaderView chv = (ConversationHeaderView) v;
            ConversationHeader ch = chv.getConversationHeader();

            openThread(ch.getThreadId());
        }
    }

    private void openThread(long threadId) {
        startActivity(ComposeMessageActivity.createIntent(this, threadId));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Reads the conversation at the cursor's current position rather than the position in
        // menuInfo; a position of -1 means the cursor is before the first row, and no menu is
        // built.
        Cursor cursor = mListAdapter.getCursor();
        if (cursor.getPosition() >= 0) {
            Conversation conv = ConversationManager.from(cursor);
            ContactList recipients = conv.getRecipients();
            // Header lists all recipient names joined by commas.
            menu.setHeaderTitle(recipients.formatNames(","));

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if (info.position >= 0) {
                menu.add(0, MENU_VIEW, 0, R.string.menu_view);

                // Only show if there's a single recipient
                if (recipients.size() == 1) {
                    // do we have this recipient in contacts?
                    if (recipients.get(0).existsInDatabase()) {
                        menu.add(0, MENU_VIEW_CONTACT, 0, R.string.menu_view_contact);
                    } else {
                        menu.add(0, MENU_ADD_TO_CONTACTS, 0, R.string.menu_add_to_contacts);
                    }
                }
                menu.add(0, MENU_DELETE, 0, R.string.menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Uses the same cursor position as onCreateContextMenu to find the conversation the chosen
        // item acts on.
        Cursor cursor = mListAdapter.getCursor();
        if (cursor.getPosition() >= 0) {
            Conversation conv = ConversationManager.from(cursor);
            long threadId = conv.getThreadId();

            switch (item.getItemId()) {
            case MENU_DELETE: {
                confirmDeleteThread(threadId);
                break;
            }
            case MENU_VIEW: {
                openThread(threadId);
                break;
            }
            case MENU_VIEW_CONTACT: {
                Contact contact = conv.getRecipients().get(0);
                Intent intent = new Intent(Intent.ACTION_VIEW, contact.getUri());
                // Clears this contact screen from the task if the task is reset.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                startActivity(intent);
                break;
            }
            case MENU_ADD_TO_CONTACTS: {
                String address = conv.getRecipients().get(0).getNumber();
                startActivity(Contact.createAddContactIntent(address));
                break;
            }
            default:
                break;
            }
        }
        // super is always called after handling, and its result is returned.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events are handled; key-up and other actions return false so the list
        // handles them.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_DEL: {
                long id = getListView().getSelectedItemId();
                // Ids of 0 or less, when no real row is selected, are skipped, but the Delete key
                // is still consumed.
                if (id > 0) {
                    confirmDeleteThread(id);
                }
                return true;
            }
            default:
                break;
            }
        }
        return false;
    }

    /**
     * This activity is registered as deletion listener so onDeleteConfirmed can re-query; the
     * thread id goes through unchanged, so -1 from confirmDeleteAllThreads reaches
     * ConversationManager as well.
     */
    private void confirmDeleteThread(long threadId) {
        ConversationManager.getInstance().addDeletionListener(this);
        ConversationManager.getInstance().confirmDelete(this, threadId, mQueryHandler);
    }

    public void setDeleteLockedMessage(boolean deleteLockedMessage) {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Clear all Conversations from the Cache in the
        // ConversationManager.
        // They may be stale. The two known cases where they
        // could be stale are:
        // 1. The set of recipients on a TextView has changed
        // and ComposeMessageActivity never told us.
        // 2. A contact name or presence has been updated.
        MessagingNotification.getInstance().cancelNotification(239);
        ConversationManager.getInstance().clearCache();
        MessageItemManager.getInstance().clearCache();
        // Added here and removed in onStop, so draft callbacks arrive only while the activity is
        // visible.
        DraftCache.getInstance().addOnDraftChangedListener(this);

        // Re-queries on every start because onStop drops the cursor.
        startAsyncQuery();
    }

    @Override
    protected void onStop() {
        super.onStop();

        DraftCache.getInstance().removeOnDraftChangedListener(this);
        // Releasing the cursor while hidden; the next onStart queries again to refill the list.
        mListAdapter.changeCursor(null);
    }

    private void startAsyncQuery() {
        // A pending list query is cancelled first so only the newest result reaches the adapter.
        mQueryHandler.cancelOperation(ConversationQueryHandler.THREAD_LIST_QUERY_TOKEN);
        try {
            // Sorted by date descending, so the newest conversation is first.
            mQueryHandler.startQuery(ConversationQueryHandler.THREAD_LIST_QUERY_TOKEN, null, CONTENT_QUERY_URI, null,
                    null, null, "date DESC");
        } catch (SQLiteException se) {
            // Only errors thrown while starting the query are caught here and logged; the list
            // stays as it was.
            LogTag.e(TAG, "query failed: %s", se);
        }
    }

    /**
     * Marks the message limits as checked, turning on automatic deletion of
     * older messages first if it is off and no thread is over the limit.
     */
    public synchronized void runOneTimeStorageLimitCheckForLegacyMessages() {
        // If auto-delete is already on, only the checked flag is written.
        if (Recycler.isAutoDeleteEnabled(this)) {
            markCheckedMessageLimit();
            return;
        }
        if (!Recycler.checkForThreadsOverLimit(this)) {
            // Auto-delete is turned on only when no thread is over the limit; otherwise it stays
            // off, and the check is still marked done below.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("pref_key_auto_delete", true);
            editor.commit();
        }
        markCheckedMessageLimit();
    }

    private void markCheckedMessageLimit() {
        // commit writes the flag before this method returns.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean(CHECKED_MESSAGE_LIMITS, true);
        editor.commit();
    }

    public void onDraftChanged(final long threadId, final boolean hasDraft) {
        // The refresh is posted to the query handler, so notifyDataSetChanged runs on that
        // handler's thread rather than the caller's.
        mQueryHandler.post(new Runnable() {
            public void run() {
                if (DEBUG || Log.isLoggable("Zms:app", Log.VERBOSE)) {
                    LogTag.verbose("onDraftChanged: threadId=" + threadId + ", hasDraft=" + hasDraft);
                }

                // Draft changes only redraw rows; the cursor is not re-queried.
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Protected so a subclass can supply its own adapter; the icon setting defaults to false when
     * the preference is unset.
     */
    protected ConversationListAdapter createConversationListAdapter(Cursor c) {
        ConversationListAdapter adapter = new ConversationListAdapter(this, c);
        boolean convertToIcons = SettingsManager.getSharedInstance().getPrefBoolean(
                "pref_key_auto_show_as_fenmetix_messages", false);
        adapter.setConvertToIcons(convertToIcons);

        return adapter;
    }

    @Override
    public void onDeleteConfirmed(Object cookie) {
        // After a confirmed delete the thread list is re-queried so deleted rows disappear.
        startAsyncQuery();
    }

    @Override
    public void onDeleteCancelled(Object cookie) {
    }

    private void confirmDeleteAllThreads() {
        // -1 is the thread id used for deleting all threads, matching the delete-all prompt in
        // DeleteDialog.
        confirmDeleteThread(-1);
    }

}
