/*
 * Holds app-wide settings behind one shared instance: most values go straight to and from the
 * default shared preferences, with defaults taken from app resources, while copied text, the
 * incoming message, theme id, toggle counter and chosen skin live only in memory. initWithContext
 * must run first, or getSharedInstance returns null; it creates the instance once, and on every
 * call reloads device attributes from an XML parser and seeds the welcome sender. The skin
 * provider is built lazily from the stored skin name and cached. MessageItemManager calls in to
 * store the user's own number and reads nothing back from here except through these accessors.
 */
package com.fenmetix.zms.data;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenmetix.zms.R;
import com.fenmetix.zms.skins.ChocolateSkinResources;
import com.fenmetix.zms.skins.CuteSkinResources;
import com.fenmetix.zms.skins.DefaultSkinResources;
import com.fenmetix.zms.skins.ExclusiveSkinResources;
import com.fenmetix.zms.skins.HiphopSkinResources;
import com.fenmetix.zms.skins.HorrorSkinResources;
import com.fenmetix.zms.skins.PeachSkinResources;
import com.fenmetix.zms.skins.RegularSkinResources;
import com.fenmetix.zms.skins.SchoolSkinResources;
import com.fenmetix.zms.skins.SkinResourceProvider;
import com.fenmetix.zms.skins.SummerSkinResources;
import com.fenmetix.zms.skins.ValentineSkinResources;
import com.fenmetix.zms.util.FamiliesXmlParser;

import java.io.IOException;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

public class SettingsManager
{
	/**
	 * Holds the SMS count last stored by updateNumberOfMessages and read back by
	 * getOldNumOfMessages.
	 */
	private static final String PREF_NUM_OF_MESSAGES = "NUM_OF_MESSAGES";
	private static SettingsManager mSharedInstance = null;
	/**
	 * Stays null until a parse succeeds; the device-attribute getters treat null as having no
	 * attributes.
	 */
	private TreeMap<String, String> mDeviceAttributes;

	private Context mContext = null;
	/**
	 * In-memory fields like this one start empty or at 0 in each new process.
	 */
	private CharSequence copiedMessageText;
	private int mDidShowFenmetixEnabledCounter;
	private int mThemeId = 0;
	
	
	public static final String DEFAULT_MESSANGING_CLIENT_LISTENS_TO_ANY_PORT_ERROR_MESSAGE = "errorMessageForBinarySms";
	private static final String WELCOME_MESSAGE_SENDER = "welcome_message_sender";
	private CharSequence copiedMessageWithIcons;
	private com.fenmetix.mms.data.MessageItem messageIncoming;
	/**
	 * Built on the first getSkinResourceProvider call and replaced only through
	 * setSkinResourceProvider.
	 */
	private SkinResourceProvider mySkin = null; 
	

	private SettingsManager(Context context)
	{
		this.mContext = context;
	}
	
	/**
	 * Only the first call's context is kept, but device attributes are re-parsed and the welcome
	 * sender re-checked on every call.
	 */
	public static synchronized void initWithContext(Context context) {
		if(mSharedInstance == null) {
			mSharedInstance = new SettingsManager(context);
		}
		
		mSharedInstance.parse();
		
		mSharedInstance.setInitialAdamUser();
	}
	
	/**
	 * Seeds the preference once from the configured welcome sender; since setPrefString drops
	 * empty values, an empty resource string leaves it unset and it is retried on the next init.
	 */
	private void setInitialAdamUser() 
	{		
		String welcomeMessageSender = getPrefString(WELCOME_MESSAGE_SENDER, null);		
		if (TextUtils.isEmpty(welcomeMessageSender)) {
			String user = getConfString(R.string.welcome_from);
			setPrefString(WELCOME_MESSAGE_SENDER, user);
		}
	}
	
	public String getInitialAdamUser() {
		return getPrefString(WELCOME_MESSAGE_SENDER, getConfString(R.string.welcome_from));
	}
	
	/**
	 * The start counter is bumped on every call, even when aiMSISDN is empty and nothing is saved.
	 */
	public void saveNewShortCode(String aiMSISDN) {
		if(!TextUtils.isEmpty(aiMSISDN))
			setPrefString("pref_short_code", aiMSISDN);
		this.updateAppStartCounter();
	}
	
	public int numOfAppStarts() 
	{
		return getPrefInt("pref_app_start_counter", 0);
	}
	
	private void updateAppStartCounter() {
		int appLoadCounter = getPrefInt("pref_app_start_counter", 0);
		appLoadCounter++;
		setPrefInt("pref_app_start_counter", appLoadCounter);
	}
	
	
	public static synchronized SettingsManager getSharedInstance()
	{
		return mSharedInstance;
	}
	
	
	/**
	 * Falls back to the bundled short code only when no preference exists.
	 */
	public String getShortCode() 
	{	
		String pref = this.getShortCodePref();
		if(pref != null) {
			return pref;
		}
		
		return mContext.getResources().getString(R.raw.conf_shortcode);
	}
	
	public String getShortCodePref() {
		return getPrefString("pref_short_code", null);
	}
	
	
	public String getUserName() 
	{
		// An empty stored name also falls back to the default resource.
		String userName = getPrefString("pref_user_name_key", null);
		if (userName != null && userName.length() > 0)
		{
			return userName;
		}
		else
		{
			return mContext.getResources().getString(R.string.default_user_name);
		}	
	}
	
	public void setUserName(String username)
	{
		setPrefString("pref_user_name_key", username);
	}
	
	public boolean hasValidPhoneNumber() 
	{
		return !TextUtils.isEmpty(getPhoneNumber());
	}
	
	public String getPhoneNumber() 
	{
		return getPrefString("pref_msidn_key", "");
	}
	
	/**
	 * Only the first non-empty number is kept; later calls never replace a stored one.
	 */
	public void updatePhoneNumber(String phoneNumber) 
	{
		if(!TextUtils.isEmpty(phoneNumber)) {
			String msidsn = getPrefString("pref_msidn_key", "");
			if(TextUtils.isEmpty(msidsn)) {
				setPrefString("pref_msidn_key", phoneNumber);
			}
		}
	}
	
	
	public String getRateUrl() {
		// The package name is appended to the configured URL prefix.
		return mContext.getResources().getString(R.string.conf_download_update_url) + mContext.getPackageName();
	}
	
	public String getDownloadURL() {
		return mContext.getResources().getString(R.raw.conf_download_url);
	}
	
	public void setRatingWasSent(int ratingSent) 
	{
		setPrefInt("pref_rating_popup_was_shown", ratingSent);
	}
	
	public int getRatingWasSent() 
	{
		return getPrefInt("pref_rating_popup_was_shown", 0);
	}

	public String getConfString(int ID) 
	{
		return mContext.getResources().getString(ID);	
	}
	
	public int getConfInt(int ID) 
	{
		return mContext.getResources().getInteger(ID);	
	}
	
	public boolean getConfBoolean(int ID) 
	{
		return mContext.getResources().getBoolean(ID);	
	}
	
	
	public int getNumberOfPairedUsers()
	{
		return getPrefInt("pref_num_of_paired_users", 0);
	}
	
	public void addCountedPairedUser()
	{
		int numOfPairedUsers = getNumberOfPairedUsers();
		numOfPairedUsers++;
		setPrefInt("pref_num_of_paired_users", numOfPairedUsers);
	}
	
	public void setPrefString(String key, String value)
	{
		// Empty keys or values are dropped without notice, so this cannot blank or clear a
		// preference. commit writes synchronously.
		if(!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
			PreferenceManager.getDefaultSharedPreferences(mContext)
			.edit()
			.putString(key, value)
			.commit();
		}
	}
	
	public String getPrefString(String key, String defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(mContext).getString(key, defaultValue);
	}
	
	
	public void setPrefInt(String key, int value)
	{
		PreferenceManager.getDefaultSharedPreferences(mContext)
		.edit()
		.putInt(key, value)
		.commit();
	}
	
	public int getPrefInt(String key, int defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(key, defaultValue);		
	}
	
	
	public void setPrefBoolean(String key, boolean value)
	{
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putBoolean(key, value).commit();
	}
	
	public boolean getPrefBoolean(String key, boolean defaultValue)
	{
		return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(key, defaultValue);		
	}
	
	
	/**
	 * Returns "" when attributes were never parsed, but null for a missing key once they were.
	 */
	public String getStringDeviceAttributeByKey(String key) {
		if(mDeviceAttributes == null) {
			return "";
		}
		return mDeviceAttributes.get(key);
	}
	
	
	/**
	 * A key counts as true whenever it is present, whatever its value.
	 */
	public boolean getBooleanDeviceAttributeByKey(String key) {
		if(mDeviceAttributes == null) {
			return false;
		}
		return mDeviceAttributes.get(key) != null;
	}
	
	
	/**
	 * Parse errors are printed and leave the previous map, or null, in place; the result is false
	 * on every path.
	 */
	private boolean parse() {
	    	try {
				mDeviceAttributes = (new FamiliesXmlParser()).getEventsFromAnXML(mSharedInstance.mContext);
			} 
	    	catch (XmlPullParserException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			
			return false;
    }
	
	
	
	/**
	 * Stores the current SMS count so a later getOldNumOfMessages returns it.
	 */
	public int updateNumberOfMessages() 
	{
		int numOfMessages = MessageItemManager.getInstance().getNumOfMessages();
		this.setPrefInt(PREF_NUM_OF_MESSAGES, numOfMessages);
		
		return numOfMessages;
	}
	
	
	public int getOldNumOfMessages()
	{
		return this.getPrefInt(PREF_NUM_OF_MESSAGES, 0);
	}

	
	public void setCopiedMessageText(CharSequence text ) 
	{
		this.copiedMessageText = text;	
	}
	
	public CharSequence getCopiedMessageText() 
	{
		return this.copiedMessageText;
	}

	public void setCopiedMessageWithIcons(CharSequence copiedMessage) 
	{
		this.copiedMessageWithIcons = copiedMessage;	
	}
	
	public CharSequence getCopiedMessageWithIcons() 
	{
		return this.copiedMessageWithIcons;
	}
	
	
	public com.fenmetix.mms.data.MessageItem getIncomingMessage()
	{
		return messageIncoming;
	}

	public void setIncomingMessage(com.fenmetix.mms.data.MessageItem item)
	{
		messageIncoming = item;	
	}

	/**
	 * Persisted, so unlike the theme id this flag survives a process restart.
	 */
	public void saveComposerState(boolean active)
	{
		setPrefBoolean("composerActive", active); 
	}
	
	public boolean isComposerScreenActive() 
	{
		return getPrefBoolean("composerActive", false);
	}
	
	public int getThemeId() {
		return mThemeId; 
	}
	
	
	public void setThemeId(int themeId) 
	{
		this.mThemeId = themeId;
	}
	
	public void onFenmetixToggle() 
	{
		mDidShowFenmetixEnabledCounter++;
	}
	
	public int getFenmetixToggleCounter() 
	{
		return mDidShowFenmetixEnabledCounter;
	}
	
	public void setSkinResourceProvider(SkinResourceProvider s) 
	{
		this.mySkin = s;
	}
	
	/**
	 * Matches the stored name case-insensitively; a missing, empty, "default" or unknown name
	 * gives the default skin. The result is cached, so later changes to the preference take effect
	 * only after setSkinResourceProvider replaces it.
	 */
	public SkinResourceProvider getSkinResourceProvider(){
		
		if(mySkin != null) {
			return mySkin;
		}
		
		String skinStr =  SettingsManager.getSharedInstance().getPrefString("pref_skin_selection", null);
		if(!TextUtils.isEmpty(skinStr) && !skinStr.equalsIgnoreCase("default")){
			if(skinStr.equalsIgnoreCase("hiphop")){
				mySkin = new HiphopSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("regular")){
				mySkin = new RegularSkinResources(mContext);
			} 
			else if(skinStr.equalsIgnoreCase("horror")){
				mySkin = new HorrorSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("valentine")){
				mySkin = new ValentineSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("summer")){
				mySkin = new SummerSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("cute")){
				mySkin = new CuteSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("school")){
				mySkin = new SchoolSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("chocolate")){
				mySkin = new ChocolateSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("exclusive")){
				mySkin = new ExclusiveSkinResources(mContext);
			}
			else if(skinStr.equalsIgnoreCase("peach")){
				mySkin = new PeachSkinResources(mContext);
			}
			else{
				mySkin = new DefaultSkinResources(mContext);
			}
		}
		else {
			mySkin = new DefaultSkinResources(mContext);
		}
		return mySkin;
	}
	
	public String getUserEncryptedMSISDN()
	{
		String msisdn = getPhoneNumber();
		
		if(msisdn == null) {
			return "";
		}
		
		// shift every digit by one, wrapping 9 to 0
		StringBuffer b = new StringBuffer();
		for(int i = 0; i < msisdn.length(); i++) {
			
			char c = msisdn.charAt(i);
			
			if(c == '9') {
				c = '0';
			}
			else if(c >= '0' && c < '9') {
				
				c++;
			}
			
			b.append(c);
		}
		
		return b.toString();
	}

	public String getUserID() {
		return getPrefString("pref_user_id_key", null);
	}
	
	public void setContactsThatSentUnknownIcons(String value) {
		// Unlike setPrefString this also writes null, which removes the key, so it can clear the
		// list.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
			   .putString("pref_contacts_that_sent_no_icon_key", value)
			   .commit();
	}
	
	public String getContactsThatSentUnknownIcons(){
		return getPrefString("pref_contacts_that_sent_no_icon_key", "");	
	}

	/**
	 * Reads and sets the flag in one call, so the first call for a key returns false and every
	 * later one true.
	 */
	public boolean checkIfHappenedAndMarkAsHappened(String preferece)
	{
		boolean result = false;
		boolean didHappen = getPrefBoolean(preferece, false);
		if(didHappen)
			result = true;
		else
			setPrefBoolean(preferece, true);
		
		return result;
	}
	
	/**
	 * A stored pref_key_version_name overrides the installed package's versionName; if the package
	 * lookup fails the result is "".
	 */
	public String getVersionName() 
	{
		String appVersion = "";
		try {
			String versionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
			appVersion = getSharedInstance().getPrefString("pref_key_version_name", versionName);
		} 
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appVersion;
	}
	
}
