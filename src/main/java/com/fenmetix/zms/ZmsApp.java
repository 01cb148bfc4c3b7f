/*
 * Sets up the application when the base class calls init. It loads preference defaults,
 * initializes the messaging singletons against the application context, registers if needed, and
 * starts the SMS receiver service when the app is the default client. The pref_registration_done
 * flag ties registerIfNeeded, onUpgrade and checkIfHaveUserId together: the latter two may clear
 * it and then call registerIfNeeded, which registers only when a valid phone number is stored.
 * onTerminate and onLowMemory both call scrub to drop and recreate the cached data managers, and
 * onConfigurationChanged reinitializes IconData.
 */
package com.fenmetix.zms;

import android.content.Intent;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenmetix.mms.LogTag;
import com.fenmetix.mms.MmsConfig;
import com.fenmetix.mms.data.ConversationManager;
import com.fenmetix.mms.data.DraftCache;
import com.fenmetix.mms.data.RecipientManager;
import com.fenmetix.mms.drm.DrmUtils;
import com.fenmetix.mms.layout.LayoutManager;
import com.fenmetix.mms.transaction.MessagingNotification;
import com.fenmetix.mms.util.DownloadManager;
import com.fenmetix.mms.util.RateController;
import com.fenmetix.telephony.TelephonyManager;
import com.fenmetix.zms.app.RegistrationScreen;
import com.fenmetix.zms.app.FenmetixApplication;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.CheckableMessageItemManager;
import com.fenmetix.zms.data.ContactManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;
import com.fenmetix.zms.data.MessageItemManager;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;
import com.fenmetix.zms.data.FenmetixInboxManager;
import com.fenmetix.zms.transaction.SmsReceiverService;
import com.fenmetix.zms.util.SmileyParser;

public class ZmsApp extends FenmetixApplication {
	public static final int NON_VISIBLE = 0;
	public static final int NON_MANDATORY = 1;
	public static final int MANDATORY = 2;


	@Override
	protected void init() {
		super.init();
		// With readAgain false, Android applies these defaults only if it has not applied them
		// before, so values the user has changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		
		// initApplication must run first: startRecieverService reads the SettingsManager shared
		// instance, which initApplication initializes.
		initApplication();
		startRecieverService();
		
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
    
	}
	
	/**
	 * SettingsManager is initialized before everything else because registerIfNeeded, near the
	 * end, reads its shared instance. The remaining managers are bound to this application
	 * context, so they outlive any single screen.
	 */
	public void initApplication(){
	    
		/// init classes from MMC:
		SettingsManager.initWithContext(this);
		MessageItemManager.init(this);
		ContactManager.init(this);
		ConversationManager.init(this);
		DraftCache.init(this);
		IconData.init(this);
		ImageCache.init(this);
		CheckableMessageItemManager.init(this);
		MessagingNotification.init(this);
		MmsConfig.init(this);
		RecipientManager.init(this);
		SmileyParser.init(this);
		
		/// init classes from Fenmetix Engine
		BusinessInfoManager.initWithContext(this);
		
		/// init fenmetix specific classes 
		FenmetixInboxManager.sharedInstance(this);

		/// init the fenmetix layout manager 
		LayoutManager.init(this); 
		
		DownloadManager.init(this);
		
		RateController.init(this);
		DrmUtils.cleanupStorage(this);
		// Runs only after settings and the other managers exist, since registration may use them.
		registerIfNeeded();
		
        // Start event loggers
        LogTag.startMemoTracker();

	}
	
	private void registerIfNeeded()
	{
		// A missing flag reads as false, so a fresh install with a valid number registers on first
		// start.
		boolean done = SettingsManager.getSharedInstance().getPrefBoolean("pref_registration_done", false);

		// Both conditions are needed: no valid number means no registration, and a stored true
		// flag means it is never repeated until something clears the flag.
		if(SettingsManager.getSharedInstance().hasValidPhoneNumber() && !done)
			RegistrationScreen.register(this);
	}
	
    @Override public void onTerminate() {
        // Dropping the managers before the platform callback frees their caches while the process
        // is still usable.
        scrub();
        super.onTerminate();
    }    
    
    @Override public void onLowMemory() {
        scrub();
    	super.onLowMemory();
    }
    
    /**
     * The fully qualified ContactManager and MessageItemManager are the com.fenmetix.mms.data
     * classes, not the imported com.fenmetix.zms.data ones initialized in initApplication. The
     * destroyed managers are made again, empty, for the screens and receivers that run on.
     */
    protected void scrub() {
        com.fenmetix.mms.data.ContactManager.destroy();
        ConversationManager.destroy();
        ImageCache.destroy();
        com.fenmetix.mms.data.MessageItemManager.destroy();
        RecipientManager.destroy();
        FenmetixInboxManager.destroy();
        MessageItemManager.init(this);
        ContactManager.init(this);
        ConversationManager.init(this);
        ImageCache.init(this);
        RecipientManager.init(this);
        FenmetixInboxManager.sharedInstance(this);
     }  
    
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // IconData is rebuilt against the new configuration so its values match the current
        // resources.
        IconData.init(this);
    }

    @Override
    protected void onUpgrade(long verOld, long verNew)
    {
    	super.onUpgrade(verOld, verNew);
    	FenmetixFlurryAgent.setAndGenerateUserId(this);
    	// The registration flag is cleared so registerIfNeeded below registers again after every
    	// upgrade, once the phone number below is stored.
    	SettingsManager.getSharedInstance().setPrefBoolean("pref_registration_done", false);
    	
    	// Only an upgrade from VERSION_CODE_FIRST copies the telephony number into settings. An
    	// exception from that lookup is printed, and the upgrade still reaches registerIfNeeded,
    	// which registers only if a valid number is stored.
    	if(verOld == VERSION_CODE_FIRST)
    	{
    		try
    		{
    			String phoneNumber = TelephonyManager.getPhoneNumber(this);
    			boolean bHasPhoneNumber = !TextUtils.isEmpty(phoneNumber);
    			if(bHasPhoneNumber) {
    				SettingsManager.getSharedInstance().updatePhoneNumber(phoneNumber);
    			}
    		}
    		catch(Exception e)
    		{
    			e.printStackTrace();
    		}
    	}
    	registerIfNeeded();
    }
    
    @Override
    protected void checkIfHaveUserId() {
    	// When setAndGenerateUserId returns true, the flag is cleared and registration runs again;
    	// when it returns false, nothing else happens.
    	if(FenmetixFlurryAgent.setAndGenerateUserId(this)) {
    		SettingsManager.getSharedInstance().setPrefBoolean("pref_registration_done", false);
    		registerIfNeeded();
    	}
    }
    
    public void startRecieverService() {
        // The preference defaults to true, so the service starts unless false has been stored.
        boolean bIsDefaultClient = SettingsManager.getSharedInstance().getPrefBoolean("pref_key_fenmetix_default_client", true);
        if(bIsDefaultClient)
        {
	        Intent smsRecievedServiceIntent = new Intent(this.getApplicationContext(), SmsReceiverService.class);
	        startService(smsRecievedServiceIntent);
        }
	}
}
