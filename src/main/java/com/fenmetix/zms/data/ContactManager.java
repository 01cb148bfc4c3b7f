/*
 * Lets the base contact manager create the fenmetix Contact subclass and carry its fenmetix flags
 * through copies, cursor reads and saved rows. The device user is one lazily built contact whose
 * name and number are saved to default shared preferences rather than the provider. Pairing a
 * number sets its pairing byte, can give it the default fenmetix photo, and saves it. init must
 * run before getInstance, which casts the shared base instance.
 */
package com.fenmetix.zms.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.fenmetix.data.ContactManipulator;
import com.fenmetix.mms.data.ContactList;
import com.fenmetix.zms.R;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Singleton manager that also saves the fenmetix flags and keeps the device user as a contact stored
 * in preferences.
 */
public class ContactManager extends com.fenmetix.mms.data.ContactManager {
	private static final String PREFERENCE_USER_NAME = "user.name";
	private static final String PREFERENCE_USER_PHONE = "user.phone";

	private Contact mContactUser;

	protected ContactManager(Context context) {
		super(context);
	}

	public static void init(Context context) {
		sInstance = new ContactManager(context);
	}

	public static ContactManager getInstance() {
		return (ContactManager) sInstance;
	}

	@Override
	public Contact createContact(String number) {
		return new Contact(number);
	}

	@Override
	protected void copyImpl(com.fenmetix.mms.data.Contact dst, com.fenmetix.mms.data.Contact src) {
		super.copyImpl(dst, src);

		Contact dstContact = (Contact) dst;
		Contact srcContact = (Contact) src;

		dstContact.setFenmetixFlags(srcContact.getFenmetixFlags());
	}

	@Override
	protected void populateContact(com.fenmetix.mms.data.Contact c, Cursor cursor) {
		super.populateContact(c, cursor);

		Contact contact = (Contact) c;
		// Flags come from cursor column 4 of the query the base class runs, and populateValues
		// writes them back to data15.
		contact.setFenmetixFlags(cursor.getInt(4));
	}

	@Override
	protected void populateValues(com.fenmetix.mms.data.Contact c, ContentValues values, boolean exists) {
		super.populateValues(c, values, exists);

		Contact contact = (Contact) c;

		values.put("data15", Integer.valueOf(contact.getFenmetixFlags()));
	}

	public Contact getContactItemUser() {
		// Built once from SettingsManager and cached; setContactItemUser clears the cache so the
		// next call builds it again.
		if (mContactUser == null) {
            String name =  SettingsManager.getSharedInstance().getUserName();
            String number = SettingsManager.getSharedInstance().getPhoneNumber();
			mContactUser = createContact(number);
			mContactUser.setName(name);
			mContactUser.setAvatar(getDefaultContactImage());
		}

		return mContactUser;
	}

	public void setContactItemUser(String number) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		prefs.edit().putString(PREFERENCE_USER_PHONE, number).commit();

		mContactUser = null;
	}

	@Override
	public Uri save(Contact contact) {
		Uri uri;

		// Identity check: only the cached user instance is written to preferences, and a separate
		// object with the same number goes to the base save. The Uri returned is the one the
		// contact already holds.
		if (contact == mContactUser) {
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(mContext);
			SharedPreferences.Editor editor = p.edit();
			editor.putString(PREFERENCE_USER_NAME, mContactUser.getName());
			editor.putString(PREFERENCE_USER_PHONE, mContactUser.getNumber());
			editor.commit();
			uri = contact.getUri();
		} else {
			uri = super.save(contact);
		}

		return uri;
	}

	public ContactList getByNumbers(Vector<String> phoneNumbers) {
		ContactList list;
		// Null input gives null, and empty or null entries are skipped, so a vector of only empty
		// numbers gives an empty list; a repeated number adds the looked-up contact once per
		// occurrence.
		if (phoneNumbers == null) {
			list = null;
		} else {
			list = new ContactList();
			for (String number : phoneNumbers) {
				if (TextUtils.isEmpty(number)) {
					continue;
				}

				Contact contact = get(number);
				list.add(contact);
			}
		}

		return list;
	}

	public boolean updateContactPhoto(Contact contact) {
		boolean updated;

		// Returns true only when the photo was replaced: the resource switch must be on and the
		// contact must have no avatar or the default one, so a user-chosen photo is kept.
		if (!mContext.getResources().getBoolean(R.raw.should_modify_contact_image)) {
			updated = false;
		} else if (contact.getAvatar() == null || contact.getAvatar().equals(getDefaultContactImage())) {
			Bitmap map = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.fenmetix_contact_photo_default);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so quality 100 does not change the bytes; the same bitmap backs the
            // in-memory avatar and the photo written for the person id.
            map.compress(Bitmap.CompressFormat.PNG, 100, stream);
             
            byte[] mapBytes = stream.toByteArray();
			Drawable fenmetixAvatar = new BitmapDrawable(map);

			contact.setAvatar(fenmetixAvatar);
			ContactManipulator.setContactPhoto(mContext.getContentResolver(), mapBytes, contact.getPersonId());
			updated = true;
		} else {
			updated = false;
		}

		return updated;
	}

	public void setContactPaired(String phoneNumber) {
		if (TextUtils.isEmpty(phoneNumber)) {
			return;
		}

		Contact c = get(phoneNumber);
        byte pair = (byte) 0x3C;
		// setPairing itself marks the invite as sent and may update the photo before save persists
		// the flags.
		c.setPairing(pair);

		save(c);

		if (!c.isPaired()) {
			c.setPairing(pair);
			updateContactPhoto(c);
			save(c);
		}
		SettingsManager.getSharedInstance().addCountedPairedUser();
	}

    /**
     * Marks the sender as paired and as a client without binary message support.
     */
    public void addContactWithBitlyZms(Context context, String senderAddress) {
        Contact c = get(senderAddress);
        byte pair = (byte) 0x3C;
        // Both flag changes sit in the same int, so one save writes the pairing byte and the
        // no-binary bits together to data15.
        c.setPairing(pair);
        c.setNoBinarySupportClient();
        save(c);
    }
}
