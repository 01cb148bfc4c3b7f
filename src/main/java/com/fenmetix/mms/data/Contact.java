/*
 * Holds one message recipient: its address (a phone number or email), optional contact-database
 * details such as name, label, person id, avatar and presence, and lazily built display values.
 * The address is fixed at construction and may not be null, while the other details are filled in
 * later through setters. The name-and-number string and the contacts URI are cached and are reset
 * when the name or person id changes. Subclasses supply the rest, and instances sort by address
 * first.
 */
package com.fenmetix.mms.data;

import android.content.ContentUris;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.fenmetix.mms.MessageUtils;

import android.provider.Telephony;

public abstract class Contact implements Comparable<Contact> {
    /**
     * A person id of 0 means the recipient is not linked to a stored contact; existsInDatabase and
     * setPersonId rely on this.
     */
    protected static final long ID_NEW = 0;
    protected long mPersonId = ID_NEW;
    protected String mName;
    protected final String mNumber;
   
    private String mNameAndNumber;  // for display, e.g. Name <number>
    private long mRecipientId;
    private String mLabel;
    private int mPresenceResId;
    private Drawable mAvatar;
    private Uri mUri;
    
    private boolean mNumberIsModified;  // true if the number is modified
    protected int mFenmetixFlags;
    
    /**
     * Copies the address, display and contact fields of another contact, including its cached
     * display string and URI.
     */
    public Contact(Contact copy) {
        mNumber = copy.mNumber;
        mName = copy.mName;
        mNameAndNumber = copy.mNameAndNumber;
        mRecipientId = copy.mRecipientId;
        mLabel = copy.mLabel;
        mPersonId = copy.mPersonId;
        mPresenceResId = copy.mPresenceResId;
        mAvatar = copy.mAvatar;
        mUri = copy.mUri;
    }
    
    public Contact(String number) {
        if (number == null) {
            throw new IllegalArgumentException("number required");
        }
        mNumber = number;
    }
    
    public Drawable getAvatar() {
        return mAvatar;
    }
    
    public boolean existsInDatabase() {
        return (mPersonId > 0);
    }
    
    public synchronized Uri getUri() {
        if (mUri == null) {
            // The URI is built once and cached; with an unset person id, it appends 0 to the
            // contacts URI.
            mUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId);
        }
        
        return mUri;
    }
    
    public static String formatNameAndNumber(String name, String number) {
        // Format like this: Name <formatted number>
        if (TextUtils.isEmpty(number)) {
            return name;
        }
        String formattedNumber = number;
        // Email addresses are left as typed, and only phone numbers are formatted.
        if (!Telephony.Mms.isEmailAddress(number)) {
            formattedNumber = PhoneNumberUtils.formatNumber(number);
        }
        
        // A name equal to the raw address adds nothing, so only the formatted address is returned;
        // for example, name Ann with 5551234 gives Ann followed by the formatted number in angle
        // brackets.
        if (!TextUtils.isEmpty(name) && !name.equals(number)) {
            return name + " <" + formattedNumber + ">";
        } else {
            return formattedNumber;
        }
    }
    
    public String getNumber() {
        return mNumber;
    }

    public String getName() {
        // Falls back to the address when no name is known, so the result is never null.
        return TextUtils.isEmpty(mName) ? mNumber : mName;
    }
    
    public String getNameAndNumber() {
        if (mNameAndNumber == null) {
            mNameAndNumber = formatNameAndNumber(mName, mNumber);
        }
        return mNameAndNumber;
    }
    
    public long getRecipientId() {
        return mRecipientId;
    }
    
    public synchronized void setRecipientId(long id) {
        mRecipientId = id;
    }
    
    public String getLabel() {
        return mLabel;
    }
    
    public long getPersonId() {
        return mPersonId;
    }
    
    public int getPresenceResId() {
        return mPresenceResId;
    }
    
    @Override
    public synchronized String toString() {
        return String.format(
                "{ number=%s, name=%s, nameAndNumber=%s, label=%s, person_id=%d }",
                getNumber(),
                getName(),
                getNameAndNumber(),
                getLabel(),
                getPersonId());
    }
    
    public boolean isEmail() {
        return Telephony.Mms.isEmailAddress(mNumber);
    }
    
    public boolean isAlias() {
        return MessageUtils.isAlias(mNumber);
    }
    
    public void setAvatar(Drawable avatar) {
        mAvatar = avatar;
    }
    
    public synchronized void setName(String name) {
        mName = name;
        // Clearing the cache makes the next getNameAndNumber call rebuild it with the new name.
        mNameAndNumber = null;
    }
    
    public void setLabel(String label) {
        mLabel = label;
    }
    
    public void setPersonId(long personId) {
        // The cached URI is dropped on every call, even when the id stays the same.
        mUri = null;
        if (mPersonId != personId) {
        	// A person id can be set only once: going from 0 to a value is allowed, setting the
        	// same value again does nothing, and changing an id that is already set throws.
        	if (mPersonId != 0) {
                throw new IllegalArgumentException();
            } else {
                mPersonId = personId;
            }
        }
    }
    
    public void setPresenceResId(int presenceResId) {
        mPresenceResId = presenceResId;
    }
    
    // Orders by number, then person id, recipient id and name.
    @Override
    public int compareTo(Contact that) {
        int comp = this.getNumber().compareTo(that.getNumber());
        
        if (0 == comp) {
            // The long difference is reduced to its sign instead of being cast to int.
            long compL = mPersonId - that.mPersonId;
            if (compL > 0) {
                comp = 1;
            } else if (compL < 0) {
                comp = -1;
            } else {
                compL = mRecipientId - that.mRecipientId;
                if (compL > 0) {
                    comp = 1;
                } else if (compL < 0) {
                    comp = -1;
                } else {
                    // The last tie-breaker uses getName, which falls back to the address, so it
                    // never compares a null name.
                    comp = getName().compareTo(that.getName());
                }
            }
        }
        return comp;
    }
    
    public static Intent createAddContactIntent(String address) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION); 
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        if (Telephony.Mms.isEmailAddress(address)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, address);
        } else {
            // Addresses that are not email addresses are offered as a mobile phone number.
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE,
                    ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }
    
    public void setFenmetixFlags(int newFlags) {
        mFenmetixFlags = newFlags;
    }
    
    public boolean isNumberModified() {
        return mNumberIsModified;
    }
    
    public void setIsNumberModified(boolean flag) {
        mNumberIsModified = flag;
    }
}
