/*
 * Shows one SMS box as a checkable list with sorting and deletion, choosing inbox, sent or drafts
 * from the list_type extra. onCreate maps the type to a content URI and caption and builds the
 * adapter and query handler. onStart clears the item cache and queries the box in the current
 * orderBy, and onStop releases the cursor. Choosing a sort in the popup changes orderBy and
 * queries again. Deletion goes through CheckableMessageItemManager from three paths: batch mode,
 * the delete key on a selected row, and delete-all after a DeleteDialog. Tapping a row opens a
 * draft in compose and any other message in MessagePreviewScreen.
 */
package com.fenmetix.zms.app;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsException;
import com.fenmetix.mms.app.DeleteDialog;
import com.fenmetix.mms.data.MessageItem;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.mms.widget.CheckableMessageListItem;
import com.fenmetix.mms.widget.LoadingMessageListView;
import com.fenmetix.util.DeviceState;
import com.fenmetix.util.MemoryHelper;
import com.fenmetix.zms.R;
import com.fenmetix.zms.content.CheckableMessageQueryHandler;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.CheckableMessageItemManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.widget.CheckableMessageListAdapter;
import com.fenmetix.zms.widget.OptionsSelectionPopupWindow;

import java.util.Map;
import java.util.TreeMap;

import android.provider.Telephony;

public class CheckableMessagesList  extends ListActivity implements View.OnClickListener, View.OnKeyListener, OptionsSelectionPopupWindow.OptionsSelectionPopupWindowListener,
		                                                          DeleteDialog.DeletionListener {
	
	private static final String TAG = "BoxMessagesList";
	
	protected CheckableMessageListAdapter mListAdapter;
	/**
	 * Starts as the inbox URI, so a list_type other than 1, 2 or 3 shows the inbox. It is the URI
	 * that gets queried, the base that ids are appended to for deletion lookups, and the string
	 * that onListItemClick tests for the box name.
	 */
	private Uri contentUri = Telephony.Sms.Inbox.CONTENT_URI;
	
    /**
     * Intent extra holding the screen type: 1 is inbox, 2 is sent, 3 is drafts.
     */
    public static final String EXTRA_LIST_TYPE = "list_type";

    /**
     * Passed as the query's ORDER BY clause: newest first, or by address in ascending order.
     */
    public static final String ORDER_DATE = "date DESC";
	public static final String ORDER_NAME = "address ASC";
	
	private static final String FLURRY_PARAM_SORT_TYPE = "Sort type";
	private static final String FLURRY_PARAM_SORT_TYPE_VALUE_DATE = "Date";
	private static final String FLURRY_PARAM_SORT_TYPE_VALUE_NAME = "Name";
     
    public static final int MENU_COMPOSE_NEW = 0;
    public static final int MENU_DELETE_ALL = 1;
    public static final int MENU_BATCH_DELETE = 5;
    

    
	/**
	 * Current sort order; setOrderBy queries again only when it actually changes.
	 */
	private String orderBy = ORDER_DATE;
	    
    private ImageButton mButtonSort;
    private TextView mScreenTitle;
    private Button mButtonCancel;
    private Button mButtonDelete;
    
    private OptionsSelectionPopupWindow mSortListPopupWindow;
    
    private TableLayout bottomBar;
    
    /**
     * Runs the box query into mListAdapter and is also handed to the item manager for every delete
     * path.
     */
    private CheckableMessageQueryHandler mQueryHandler;
    /**
     * Holds the list_type value, which picks the URI, the caption, the sent-adapter flag and the
     * box that delete-all empties.
     */
    private int mScreenType;
    
    private ListView mListView;
    /**
     * True while batch delete is active; onListItemClick ignores taps then, so rows only change
     * their checked state.
     */
    private boolean inChoiceMode;
   

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BusinessInfoManager.startGoogleAnalytics(this);                
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.checkable_message_list_screen);
        // The starting intent must carry extras, because getExtras returns null when there are
        // none. A missing list_type reads as 0, which matches no case below and leaves the inbox
        // URI with the layout's own caption.
        mScreenType = getIntent().getExtras().getInt(EXTRA_LIST_TYPE);
        
        mScreenTitle = (TextView) findViewById(R.id.text_caption);        
        
        switch (mScreenType) {
        	// In case it is fenmetix inbox
	        case 1:
	            contentUri = Telephony.Sms.Inbox.CONTENT_URI;
	            mScreenTitle.setText(getString(R.string.dashboard_inbox));
	            break;
	        case 2:
	            contentUri = Telephony.Sms.Sent.CONTENT_URI;
	            mScreenTitle.setText(getString(R.string.dashboard_sent));
	        	break;
	        case 3:
	            contentUri = Telephony.Sms.Draft.CONTENT_URI;
	            mScreenTitle.setText(getString(R.string.dashboard_drafts));
	        	break;
        }
        
        
        mListView = getListView();
        mListView.setOnCreateContextMenuListener(this);
        mListView.setOnKeyListener(this);        
        // Multiple choice mode lets getCheckItemIds return the ids of every checked row for batch
        // delete.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        
        bottomBar = (TableLayout) findViewById(R.id.bottom_button_bar);
        
        mButtonSort = (ImageButton) findViewById(R.id.button_sort);
	    mButtonSort.setOnClickListener(this);
	    
	    mButtonDelete = (Button) findViewById(R.id.button_delete);
	    mButtonDelete.setOnClickListener(this);
	    
	    mButtonCancel = (Button) findViewById(R.id.button_cancel);
	    mButtonCancel.setOnClickListener(this);
	    
	    
	    // Type 2 is the sent box, so the adapter is told to render its rows as sent messages.
	    initListAdapter(mScreenType == 2);
	    
	    mSortListPopupWindow = new OptionsSelectionPopupWindow(mButtonSort, this, 1, mScreenType);       
	    
	    updateUIskin(this);
    }
	
	/**
	 * Rebuilds the caption with a count. For example, 5 on the inbox screen gives the inbox
	 * caption followed by " (5)"; an unknown screen type gives just " (5)".
	 */
	public void updateScreenTitle(int count) {
		String caption = "";
		switch(mScreenType) {
		case 1:
			caption = getString(R.string.dashboard_inbox);
			break;
		case 3:
			caption = getString(R.string.dashboard_drafts);
			break;
		case 2:
			caption = getString(R.string.dashboard_sent);
			break;
		}
		mScreenTitle.setText(caption + " (" + String.valueOf(count) + ")" );
	}
	
	protected void onDestroy()
	{
	    super.onDestroy();
	    BusinessInfoManager.stopGoogleAnalytics();
	}
	
	/**
	 * The adapter is created first because the query handler takes it. The adapter is also
	 * registered as the recycler listener, so it is told when rows scroll out of use.
	 */
	private void initListAdapter(boolean isSentScreen)  {
		mListAdapter = createMessagesListAdapter(isSentScreen);
		mQueryHandler = new CheckableMessageQueryHandler(this, getListView(), mListAdapter);		
		mListView.setAdapter(mListAdapter);
		mListView.setRecyclerListener(mListAdapter);
	}
	
    @Override
    protected void onResume() {
        super.onResume();        
        // Redraws the visible rows on return without a new query; the query runs in onStart, which
        // precedes onResume.
        mListAdapter.notifyDataSetChanged();
    }

	
	/*
	 * Creating menus
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so its items follow the current row count: batch
        // delete needs at least one message and delete all needs at least two. Any open sort popup
        // is closed first.
        menu.clear();
        
        if (mSortListPopupWindow.isShowing())  
        	mSortListPopupWindow.dismiss();
        
        menu.add(0, MENU_COMPOSE_NEW, 0, R.string.new_message).setIcon(R.drawable.ic_menu_compose);
        
        if(mListAdapter.getCount() > 0)
        	menu.add(0, MENU_BATCH_DELETE, 0, R.string.batch_delete).setIcon(android.R.drawable.ic_menu_delete);
        
        if(mListAdapter.getCount() > 1)
	        menu.add(0, MENU_DELETE_ALL, 0, R.string.menu_delete_all_messages).setIcon(
	                android.R.drawable.ic_menu_delete);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_COMPOSE_NEW:
            	// Create a new ComposeMessage from Dashboard
            	openThread(0);
                break;
            case MENU_DELETE_ALL:
            	confirmDeleteAll();
            	break;
            case MENU_BATCH_DELETE : 
            	// Enters batch mode: checkboxes are shown, earlier checks are cleared, and the
            	// bottom bar with Delete and Cancel appears. onClick is what leaves this mode.
            	inChoiceMode = true;
            	mListAdapter.setCheckBoxVisibility(true);
            	mListView.clearChoices();
            	mListAdapter.notifyDataSetChanged();
            	bottomBar.setVisibility(View.VISIBLE);
            	break;
            default:
                break;
        }
        return true;
    }
    
	@Override
	public void onClick(View v) {
		switch(v.getId()) {	
			case R.id.button_sort:	
				mSortListPopupWindow.showLikePopDownMenu();
			    break;			
			case R.id.button_delete : deleteMessages(true);
				break;	
			case R.id.button_cancel : 	break;		    
		}
		// Runs after every button, so Delete and Cancel both end batch mode. Checks are cleared
		// only here, after deleteMessages has already read them.
		bottomBar.setVisibility(View.GONE);
		mListAdapter.setCheckBoxVisibility(false);
		mListView.clearChoices();
		mListAdapter.notifyDataSetChanged();
		inChoiceMode = false;
	}
    
    private void deleteMessages(boolean silent)  {
        // Collects the adapter row ids of all checked items, which are the message ids within
        // contentUri.
        long[] ids = mListView.getCheckItemIds();
      
        confirmDeleteMessage(ids, silent);
    }
        
    private void openThread(long threadId) {
    	// The compose screen replaces this list, which finishes right after starting it.
    	startActivity(com.fenmetix.mms.app.ComposeMessageActivity.createIntent(this, threadId));
    	finish();
    }
      
    public boolean onKey(View v, int keyCode, KeyEvent event) {
    	boolean retVal = false;
    	
        // When the user pushes the back button (using the event's ACTION_UP and
    	// KEYCODE_BACK to determine this), and when the sort popup window is open,
    	// close it
    	if((event.getAction() == KeyEvent.ACTION_UP) &&
    	   (keyCode == KeyEvent.KEYCODE_BACK) && mSortListPopupWindow.isShowing())
    	{
    		mSortListPopupWindow.dismiss();
    		retVal = true;
    	}
    	else {
	        // The delete key with a selected row whose id is above 0 asks to delete that one
	        // message. The key is consumed even with no selection, since ListView then reports a
	        // negative id.
	        if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            switch (keyCode) {
	                case KeyEvent.KEYCODE_DEL: {
		                    long id = mListView.getSelectedItemId();
		
		                    if (id > 0) {
		                    	long[] ids = new long[]{id};
		                    	confirmDeleteMessage(ids, false);
		                    }
		                    return true;
	            	 	}
	                default:
	                	break;
	            }
	        }
    	}
        
        return retVal;
    }
    
    private void confirmDeleteAll() {
    	// The dialog reports back to onDeleteConfirmed or onDeleteCancelled on this activity.
    	DeleteDialog dialog = new DeleteDialog(this,
                R.string.confirm_delete_all_messages, R.string.confirm_delete_locked_message);
    	dialog.setDeleteListener(this);
    	dialog.show();
    }
    
    public void onDeleteConfirmed(Object token) {
    	// Empties the whole box matching mScreenType through the item manager, with the query
    	// handler as its handler.
    	CheckableMessageItemManager.getInstance().startAsyncDeleteEntireBox(false, mQueryHandler, mScreenType);
  	}
    
    public void onDeleteCancelled(Object token) {
    	
    }
        
    /**
     * Each id is appended to the box URI, e.g. id 42 gives contentUri + "/42". If a lookup throws,
     * nothing is deleted.
     */
    private void confirmDeleteMessage(long[] ids, boolean silent) {   	
      	MessageItem[] items=null;
       		
  		// An empty ids array yields an empty items array, which still goes to confirmDelete.
  		items = new MessageItem[(ids.length)];	    			
  		try
  		{
	   		for (int i=0; i<ids.length; i++) {		 
	   			items[i] = CheckableMessageItemManager.getInstance().get(Uri.withAppendedPath(contentUri, String.valueOf(ids[i])));		
	   		}
  		}
  		catch (MmsException e) {
			e.printStackTrace();
			return;
		}
	    	
       // The silent flag is passed on unchanged: true from the batch Delete button, false from the
       // delete key.
       CheckableMessageItemManager.getInstance().confirmDelete(this, items, mQueryHandler, silent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // Clear notifications if there's any
        MessagingNotification.getInstance().cancelNotification(239);
        
        // The cache is cleared before the query so that items are looked up again rather than
        // served from an earlier visit.
        CheckableMessageItemManager.getInstance().clearCache();        
        startAsyncQuery();
        MemoryHelper.releaseMemoryIfNeeded();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // CursorAdapter.changeCursor closes the old cursor, so the box cursor is not held while
        // the screen is stopped; onStart queries again.
        mListAdapter.changeCursor(null);
        
    }
    
    /*
	 * Handling sort menu clicks
	 * (non-Javadoc)
	 * @see com.fenmetix.zms.widget.OptionsSelectionPopupWindow.OptionsSelectionPopupWindowListener#onOptionsSelectionPopupWindowClick(int, int)
	 */
	@Override
	public void onOptionsSelectionPopupWindowClick(int screenInd, int index) {
		// sortingTypeFlurry stays null for unhandled screen indexes, and the check below then
		// skips the analytics event.
		String sortingTypeFlurry = null;
		Map<String, String> flurryParams = new TreeMap<String, String>();
		// Only screen index 1 is handled. Index 0 sorts by date, 1 by name, and anything else
		// falls back to date; for example, index 1 sets ORDER_NAME and logs Sort type with the
		// value Name.
		switch(screenInd) {
			case 1 : 
				        switch(index) {
				        	case 0:
				        		setOrderBy(ORDER_DATE);
				        		sortingTypeFlurry = FLURRY_PARAM_SORT_TYPE_VALUE_DATE;
				        		break;
				        	case 1:
				        		setOrderBy(ORDER_NAME);
				        		sortingTypeFlurry = FLURRY_PARAM_SORT_TYPE_VALUE_NAME;
				        		break;
				        	default: setOrderBy(ORDER_DATE);
				        			 sortingTypeFlurry = FLURRY_PARAM_SORT_TYPE_VALUE_DATE;
				        		break;
				        }
		}
		if(!TextUtils.isEmpty(sortingTypeFlurry)) {
			flurryParams.put(FLURRY_PARAM_SORT_TYPE, sortingTypeFlurry);
			FenmetixFlurryAgent.onEvent(FLURRY_PARAM_SORT_TYPE, flurryParams);
		}
	}
	
	public void setOrderBy(String newOrder) {
		// Choosing the current order again returns without a new query, though the caller still
		// logs the event.
		if(orderBy.equals(newOrder))
			return;
	    orderBy = newOrder;
	    startAsyncQuery();
	}
	private void startAsyncQuery() {
	    // Cancelling the token first drops an earlier query with the same token that has not yet
	    // run. A SQLiteException thrown while starting is logged, and the list keeps its current
	    // rows.
	    try {
            // Cancel any pending queries
            mQueryHandler.cancelOperation(CheckableMessageQueryHandler.MESSAGE_LIST_QUERY_TOKEN);
            mQueryHandler.startQuery(
                    CheckableMessageQueryHandler.MESSAGE_LIST_QUERY_TOKEN, null, contentUri,
            		CheckableMessageItemManager.PROJECTION, null, null, orderBy);
           } catch (SQLiteException e) {
               LogTag.e(TAG, "query failed: %s", e);
        }
	}
	
	protected CheckableMessageListAdapter createMessagesListAdapter(boolean isSentScreen) {
		// The adapter starts without a cursor and receives one through the query; the highlight
		// extra may be absent and then passes null.
		CheckableMessageListAdapter adapter = new CheckableMessageListAdapter(
	        this, 
	        null,
	        mListView,
	        true,
	        getIntent().getStringExtra("highlight"),
	        true);
		// The preference defaults to false when never stored.
		boolean bConvertAllCellsToIcon = SettingsManager.getSharedInstance().getPrefBoolean("pref_key_auto_show_as_fenmetix_messages", false);
		adapter.setConvertAllToIcons(bConvertAllCellsToIcon);
		adapter.setSentScreenAdapter(isSentScreen);
		return adapter;
	}
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Clicks only select items while batch delete is active
		if(inChoiceMode)
			return;
		
		// A tap first closes any open sort popup so it does not stay over the next screen.
		if(mSortListPopupWindow.isShowing())  
        	mSortListPopupWindow.dismiss();
    
		
		// Rows in this list are CheckableMessageListItem views, and each carries its MessageItem.
		CheckableMessageListItem item = (CheckableMessageListItem)v;
        Uri u = item.getMessageItem().getUri();
        
    	// A draft box is detected by "draft" in the URI. The message's thread opens through
    	// ForwardMessageActivity and this list finishes. A non-SMS draft also passes its URI and a
    	// subject made from the forward prefix followed by its own subject.
    	if(contentUri.toString().contains("draft")) {
    		// forward messages to compose activity
    		MessageItem msgItem = item.getMessageItem();
    		Intent intent = com.fenmetix.mms.app.ComposeMessageActivity.createIntent(this, msgItem.getThreadId());
    		intent.putExtra("exit_on_sent",true);
    		
    		// If mms, forward
        	if(!"sms".equals(msgItem.getTransportType())) {
        		String subject = getString(R.string.forward_prefix);
    	        if (msgItem.getSubject() != null) {
    	            subject += msgItem.getSubject();
    	        }
    	        Uri uri = msgItem.getUri();
    	        intent.putExtra("msg_uri", uri);
    	        intent.putExtra("subject", subject);
        	 }    		
    		intent.setClassName(this, "com.fenmetix.mms.app.ForwardMessageActivity");
    	    startActivityIfNeeded(intent, -1);
    	    finish();
    	    
    	}
    	else {
    	    Intent intent = new Intent();
    	    // indexOf above 0 needs the box name after the first character of the URI. The flag
    	    // that matches tells MessagePreviewScreen which box the message came from, and the
    	    // message URI is set as the intent data.
    	    if(contentUri.toString().indexOf("inbox") > 0)
    	    	intent.putExtra("is_inbox", true);
    	    else
    	    	if(contentUri.toString().indexOf("draft") > 0)
    	    		intent.putExtra("is_draft", true); 
    	    	else
    	    		if(contentUri.toString().indexOf("sent") > 0)
    	    			intent.putExtra("is_sent", true); 
    	    intent.setClass(this, MessagePreviewScreen.class);
    	    intent.setData(u);
    	    startActivityIfNeeded(intent, -1);
    	}
    }	
	
	public void updateUIskin(Context context)
	{		
		SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider();
		LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.checkable_message_list);
		ImageView backgroundImage = (ImageView) findViewById(R.id.background_image);
		// Landscape uses the skin's landscape background and image, and portrait uses the
		// conversation screen ones. The action bar, empty-view text color and list divider come
		// from the same skin in both cases.
		boolean isLandscape = DeviceState.isDisplayInLandscapeMode(context);
		if(isLandscape)
		{
			backgroundLayout.setBackgroundDrawable(selectedSkin.getLandscapeBackground());
			backgroundImage.setImageDrawable(selectedSkin.getLandscapeBackgroundImage());
		}
		else
		{
			backgroundLayout.setBackgroundDrawable(selectedSkin.getConversationsScreenBackground());
			backgroundImage.setImageDrawable(selectedSkin.getBackgroundImage());
		}
		
		RelativeLayout actionBar = (RelativeLayout) findViewById(R.id.action_bar_checkable_screen);
		actionBar.setBackgroundDrawable(selectedSkin.getConversationsScreenActionBarBackground());		
		// The list's empty view must be a LoadingMessageListView, or this cast throws.
		LoadingMessageListView loadingTextView = (LoadingMessageListView) mListView.getEmptyView();
		loadingTextView.setTextColor(selectedSkin.getConversationsScreenTextColorSubject());
		getListView().setDivider(selectedSkin.getSeperator());
	}
}
