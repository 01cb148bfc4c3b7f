package com.fenmetix.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;

/**
 * Writes to the contacts provider.
 */
public class ContactManipulator {

	private ContactManipulator() {
	}

	/**
	 * Stores the image as the photo row of the contact's first raw contact, replacing any photo
	 * there. Nothing is written when the contact has no data rows.
	 */
	public static void setContactPhoto(ContentResolver resolver, byte[] bytes, long personId) {
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.RAW_CONTACT_ID },
				Data.CONTACT_ID + "=?", new String[] { String.valueOf(personId) }, null);
		if (c == null) {
			return;
		}
		String rawContactId;
		try {
			if (!c.moveToFirst()) {
				return;
			}
			rawContactId = c.getString(0);
		} finally {
			c.close();
		}

		ContentValues values = new ContentValues();
		values.put(Photo.PHOTO, bytes);
		String where = Data.RAW_CONTACT_ID + "=? AND " + Data.MIMETYPE + "=?";
		String[] args = { rawContactId, Photo.CONTENT_ITEM_TYPE };
		if (resolver.update(Data.CONTENT_URI, values, where, args) == 0) {
			values.put(Data.RAW_CONTACT_ID, Long.valueOf(rawContactId));
			values.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			resolver.insert(Data.CONTENT_URI, values);
		}
	}
}
