/*
 * Resolves phone numbers and contact ids into Contact objects from the Android contacts provider,
 * and writes new contacts back to it. A single instance is created by init and dropped by destroy,
 * and getInstance returns null outside that span. A lookup by number runs a caller-id query on the
 * data table and attaches a photo. A lookup by phone row id reads that row and passes its number
 * through the number lookup. Scaled photos are cached per contact id for the instance's life, and
 * registered listeners hear of changes through fireUpdated, which synch calls after refilling the
 * recipient manager.
 */
package com.fenmetix.mms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.fenmetix.zms.R;
import com.fenmetix.zms.data.Contact;
import com.fenmetix.zms.data.SettingsManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class ContactManager {

    /**
     * Set by init and cleared by destroy; getInstance hands it out without creating one.
     */
    protected static ContactManager sInstance;
    /**
     * Holds the observer the last constructor registered; destroy unregisters it.
     */
    private static ContentObserver sObserver;

    /**
     * Lazily loaded by getDefaultContactImage and getGroupChatDefaultImage; being static, both are
     * shared by every instance and outlive destroy.
     */
    private static Drawable sDefaultContactImage;
    private static Drawable sDefaultGroupChatImage;

    /**
     * Kept free of duplicates by addListener; fireUpdated iterates over a copy.
     */
    private final Collection<UpdateListener<Contact>> mUpdateListeners = new ArrayList<UpdateListener<Contact>>();
    /**
     * Photo cache keyed by contact id. Only photos that loaded are stored, so a contact without a
     * photo is queried again on each call.
     */
    private final Map<Long, Drawable> mPhotosCache = new TreeMap<Long, Drawable>();

    protected Context mContext;

    private final static String[] PROJECTION_ID = new String[] { Phone._ID };
    /**
     * Read by position: 0 contact id, 1 display name, 2 the number (DATA1), 3 label. get and fetch
     * take index 2 as the number, and populateContact reads 0, 1 and 3.
     */
    private final static String[] PROJECTION_CONTACT = new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.DATA1, Phone.LABEL, Phone.DATA15 };
    /**
     * Selects the phone rows of one contact; save uses it to update an existing contact's rows.
     */
    private static final String WHERE_PHONE_CONTACT = Phone.CONTACT_ID + "=? AND " + Phone.MIMETYPE + "="
            + DatabaseUtils.sqlEscapeString(CommonDataKinds.Phone.CONTENT_ITEM_TYPE);

    private static final int PHONE_NUMBER_COLUMN    = 0;
    private static final int PHONE_LABEL_COLUMN     = 1;

    private static final Uri PHONES_WITH_PRESENCE_URI = Data.CONTENT_URI;
    /**
     * Row shape for getContactInfoForPhoneNumber, read through the column constants below.
     */
    private static final String[] CALLER_ID_PROJECTION = new String[] {
        Phone.NUMBER,                   // 0
        Phone.LABEL,                    // 1
        Phone.DISPLAY_NAME,             // 2
        Phone.CONTACT_ID,               // 3
        Phone.CONTACT_PRESENCE,         // 4
        Phone.CONTACT_STATUS,           // 5
        Phone.DATA15,                   // 6
    };

    // Should match the value of the index column in CALLER_ID_PROJECTION.
    private static final int CONTACT_NAME_COLUMN            = 2;
    private static final int CONTACT_ID_COLUMN              = 3;
    private static final int CONTACT_PRESENCE_COLUMN        = 4;
    private static final int CONTACT_STATUS_COLUMN = 5;
    private static final int CONTACT_FENMETIX_FLAGS = 6;

    /**
     * The '+' in the GLOB pattern is a placeholder. getContactInfoForPhoneNumber replaces it with
     * the number's minimum-match key, so the subquery keeps raw contacts whose normalized number
     * begins with that key, and PHONE_NUMBERS_EQUAL then compares the full number bound as the
     * argument.
     */
    private static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL("
        + Phone.NUMBER + ",?) AND "
        + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'"
        + " AND " + Data.RAW_CONTACT_ID + " IN "
            + "(SELECT raw_contact_id "
            + " FROM phone_lookup"
            + " WHERE normalized_number GLOB('+*'))";

    private static final Uri EMAIL_WITH_PRESENCE_URI = Data.CONTENT_URI;
    private static final String[] EMAIL_PROJECTION = new String[] {
        Email.DATA4,                // 0
        Email.CONTACT_PRESENCE,     // 1
        Email.CONTACT_ID,           // 2
        Data.DISPLAY_NAME,          // 3
    };

    // Should match the value of the index column in EMAIL_PROJECTION.
    private static final int EMAIL_STATUS_COLUMN = 1;
    private static final int EMAIL_NAME_COLUMN = 0;
    private static final int EMAIL_ID_COLUMN = 2;
    private static final int EMAIL_CONTACT_NAME_COLUMN = 3;

    private static final String EMAIL_SELECTION = "UPPER(" + Email.DATA
        + ")=UPPER(?) AND " + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";

    protected ContactManager(Context context) {
        mContext = context;
        // Registered with notifyForDescendants set to true, so a change to any data row reaches
        // the observer. destroy() unregisters it. Its handler runs onChange on the main thread,
        // where the listeners' views live, whichever thread changed the contacts.
        sObserver = new ContactContentObserver(new Handler(Looper.getMainLooper()));
        context.getContentResolver().registerContentObserver(Data.CONTENT_URI, true, sObserver);
    }

    /**
     * Must run before getInstance returns a manager.
     */
    public static void init(Context context) {
        sInstance = new ContactManager(context);
    }
    public static ContactManager getInstance() {
        return sInstance;
    }

    /**
     * The id is first tried as a phone data row id. If that finds nothing, it is treated as a
     * contact id and mapped to that contact's first phone row. When no such row exists, getDataId
     * gives -1 and get() returns null.
     */
    public Contact getContact(long id) {
        // 1. Try lookup by dataID
        Contact contact = get(id);

        if(contact == null) {

            // 2. Try lookup the contactID
            id = getDataId(id);
            contact = get(id);
        }
        return contact;
    }

    /**
     * Reads the phone data row with this id. The number in column 2 is first resolved through
     * get(String), which adds presence, flags and photo from the caller-id query. populateContact
     * then overwrites person id, name, label and avatar from this row. Returns null for a negative
     * id, a null cursor or no such row.
     */
    public synchronized Contact get(long dataId) {
        if(dataId < 0) {
            return null;
        }
        Uri contactUri = ContentUris.withAppendedId(CommonDataKinds.Phone.CONTENT_URI, dataId);
        Cursor cursor = mContext.getContentResolver().query(contactUri, PROJECTION_CONTACT, null, null, null);
        if(cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                final String number = cursor.getString(2);
                Contact contact = get(number);
                // get(String) returns null only for an empty number; such a row still yields a
                // Contact.
                if(contact == null) {
                    contact = createContact(number);
                }
                populateContact(contact, cursor);
                return contact;
            }
        }
        finally {
            cursor.close();
        }
        return null;
    }


    /**
     * Turns a number into a Contact without touching the photo-free cache. An empty or null number
     * gives null. The configured initial adam user gives a Contact named by its own number, with
     * no provider query.
     */
    public synchronized Contact get(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        // 1. The adam user is named by its number.
        if(number.equals(SettingsManager.getSharedInstance().getInitialAdamUser())) {
            Contact contact = new Contact(number);
            contact.setName(number);
            return contact;

        }

        // 2. Contact DB lookup:
        Contact contact = getContactInfoForPhoneNumber(number);
        // The caller-id lookup builds its Contact from the separator-stripped number. If that
        // Contact's number is empty and the input holds any non-digit character, a plain Contact
        // on the unstripped input is used instead, so input that stripping empties is kept as
        // given.
        if(TextUtils.isEmpty(contact.getNumber()) && (!TextUtils.isDigitsOnly(number))) {
            contact = new Contact(number);
        }
        return contact;
    }

    /**
     * Builds a new Contact for every phone row, in cursor order, without the caller-id lookup that
     * get uses. Returns null when the query gives no cursor, and an empty list when there are no
     * rows.
     */
    protected Collection<Contact> fetch(boolean addCache) {
        Cursor cursor = mContext.getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, PROJECTION_CONTACT, null, null, null);
        if(cursor == null) {
            return null;
        }
        Collection<Contact> list = new ArrayList<Contact>();
        try {
            if(cursor.moveToFirst()) {
                do {
                    final String number = cursor.getString(2);
                    final Contact contact = createContact(number);

                    populateContact(contact, cursor);
                    list.add(contact);
                }
                while (cursor.moveToNext());
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Each miss opens and decodes the photo stream again; getContactInfoForPhoneNumber,
     * populateContact and hasDefaultImage all go through here.
     */
    public Drawable getContactPhoto(long contactId) {
        Drawable photo = mPhotosCache.get(contactId);
        if (photo == null) {
            Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
            photo = loadScaledPhoto(contactUri);
            if (photo != null) {
                mPhotosCache.put(contactId, photo);
            }
        }
        return photo;
    }

    /**
     * Returns null when the contact has no photo or the stream does not decode. Width and height
     * are scaled separately to 40 by 40 pixels, so the aspect ratio is not kept: a 96 by 64 photo
     * gets factors 40/96 ≈ 0.417 and 40/64 = 0.625, and both sides come out at 40.
     */
    public Drawable loadScaledPhoto(Uri contactUri) {
        InputStream is = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactUri);
        Drawable photo = null;
        if (is != null) {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
            Bitmap unscaledPhoto =  BitmapFactory.decodeStream(bufferedInputStream);
            if (unscaledPhoto == null) {
                photo = null;
            } else {
                int originalImageWidth = unscaledPhoto.getWidth();
                int originalImageHeight = unscaledPhoto.getHeight();
                final int kRequiredImageWidth = 40;
                final int kRequiredImageHeight = 40;
                float wscale = (float)kRequiredImageWidth/originalImageWidth;
                float hscale = (float)kRequiredImageHeight/originalImageHeight;
                Matrix matrix = new Matrix();
                matrix.postScale(wscale, hscale);

                Bitmap photoBitmap = Bitmap.createBitmap(unscaledPhoto, 0, 0,
                        originalImageWidth, originalImageHeight, matrix, true);
                photo = new BitmapDrawable(photoBitmap);
            }
        }
        return photo;
    }

    /**
     * Unregisters the observer and drops the listeners before clearing the instance; getInstance
     * then returns null until init runs again. With no instance, it does nothing.
     */
    public static void destroy() {
        if(sInstance != null) {
            sInstance.mContext.getContentResolver().unregisterContentObserver(sObserver);
            sInstance.mUpdateListeners.clear();
            sInstance = null;
        }
    }

    /**
     * Splits on ';' and skips empty pieces, so "123;;456" gives two lookups. Input order is kept,
     * and a repeated number is looked up again.
     */
    public synchronized ContactList getByNumbers(String semiSepNumbers) {
        final ContactList list = new ContactList();
        final String[] numbers = semiSepNumbers.split(";");
        for(String number : numbers) {
            if(!TextUtils.isEmpty(number)) {
                final Contact contact = get(number);
                list.add(contact);
            }
        }
        return list;
    }

    /**
     * Same as the string form, but over an already split collection; null or empty entries are
     * skipped.
     */
    public synchronized ContactList getByNumbers(Collection<String> numbers) {
       final ContactList contactList = new ContactList();
       for(String number : numbers) {
           if(!TextUtils.isEmpty(number)) {
               final Contact contact = get(number);
               contactList.add(contact);
           }
       }
       return contactList;
    }

    /**
     * A negative id is returned unchanged. -1 means the contact has no phone rows.
     */
    private long getDataId(long contactId) {
        if(contactId >= 0) {
             // first phone row of the contact
             Uri dataUri = Uri.withAppendedPath(ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId), Contacts.Data.CONTENT_DIRECTORY);
             // Reads the contact's data directory, filtered to phone rows by getDataId(Uri).
             contactId = getDataId(dataUri);
         }
         return contactId;
    }

    /**
     * Returns the _id of the first phone row the provider gives for the uri, or -1 when the query
     * gives no cursor or no rows.
     */
    private long getDataId(Uri uri) {
        Cursor c = mContext.getContentResolver().query(uri, PROJECTION_ID, Data.MIMETYPE + "=?",
                new String[] { CommonDataKinds.Phone.CONTENT_ITEM_TYPE }, null);
        if(c==null) {
            return -1;
        }
        try{
            if(c.moveToFirst()) {
                return c.getLong(0);
            }
            return -1;
        }
        finally {
            c.close();
        }
    }

    /**
     * For a contact already in the database, updates the phone rows whose contact id equals its
     * person id, using the values from populateValues. Otherwise it creates a raw contact, stores
     * the raw contact id as the person id, then adds a mobile phone row and a structured-name row
     * under it. Returns contact.getUri() in both cases.
     */
    public Uri save(Contact contact) {
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();

        if(contact.existsInDatabase()) {
            populateValues(contact, values, true);
            String[] selectionArgs = {String.valueOf(contact.getPersonId())};
            resolver.update(Data.CONTENT_URI, values, WHERE_PHONE_CONTACT, selectionArgs);
        }
        else {
            // The raw contact must exist first, because both data rows below need its id.
            values.put(RawContacts.LAST_TIME_CONTACTED, Long.valueOf(System.currentTimeMillis()));
            Uri uri = resolver.insert(RawContacts.CONTENT_URI, values);
            final long id = ContentUris.parseId(uri);
            contact.setPersonId(id);

            // Insert phone data
            values.clear();
            populateValues(contact, values, false);
            resolver.insert(Data.CONTENT_URI, values);

            // This clear keeps the phone columns out of the name row, just as the clear before the
            // phone insert keeps the last-contacted time out of the phone row.
            values.clear();
            values.put(Data.RAW_CONTACT_ID, Long.valueOf(id));
            values.put(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
            values.put(CommonDataKinds.StructuredName.DISPLAY_NAME, contact.getName());
            resolver.insert(Data.CONTENT_URI, values);
        }
        return contact.getUri();
    }

    /**
     * Ignores a listener already registered, so each one is called once per fireUpdated.
     */
    public void addListener(UpdateListener<Contact> listener) {
        if(!mUpdateListeners.contains(listener)) {
            mUpdateListeners.add(listener);
        }
    }

    public void removeListener(UpdateListener<Contact> listener) {
        mUpdateListeners.remove(listener);
    }

    /**
     * Listeners run on the caller's thread over a copy, so one may add or remove listeners from
     * onUpdate without disturbing the loop.
     */
    protected void fireUpdated(Contact contact) {
        if(!mUpdateListeners.isEmpty()) {
            Collection<UpdateListener<Contact>> listenersCopy = new ArrayList<UpdateListener<Contact>>(mUpdateListeners);
            for(UpdateListener<Contact> listener : listenersCopy) {
                listener.onUpdate(contact);
            }
        }
    }

    /**
     * Refills the recipient manager, then notifies every listener with null rather than a single
     * contact.
     */
    public void synch() {
        RecipientManager.getInstance().fill();
        this.fireUpdated(null);
    }

    /**
     * Copies the fetched fields into contact only when the two differ by compareTo and share a
     * number. Returns true only when the copy changed the comparison result. The same object, an
     * already equal pair or a different number gives false and leaves contact unchanged.
     */
    private boolean copy(Contact contact, Contact fetchedContact) {
        if(contact == fetchedContact) {
            return false;
        }
        final int result = contact.compareTo(fetchedContact);
        if (result == 0) {
            return false;
        }
        if(!contact.getNumber().equals(fetchedContact.getNumber())) {
            return false;
        }
        copyImpl(contact, fetchedContact);
        return result != contact.compareTo(fetchedContact);
    }

    /**
     * Copies every field except the number, which copy has already checked to be equal.
     */
    protected void copyImpl(com.fenmetix.mms.data.Contact contact, com.fenmetix.mms.data.Contact fetchedContact) {
        contact.setAvatar(fetchedContact.getAvatar());
        contact.setLabel(fetchedContact.getLabel());
        contact.setName(fetchedContact.getName());
        contact.setPersonId(fetchedContact.getPersonId());
        contact.setPresenceResId(fetchedContact.getPresenceResId());
        contact.setRecipientId(fetchedContact.getRecipientId());
    }

    public Drawable getDefaultContactImage() {
        if(sDefaultContactImage ==null) {
            sDefaultContactImage = mContext.getResources().getDrawable(R.drawable.ic_contact_picture);
        }
        return sDefaultContactImage;
    }

    public Drawable getGroupChatDefaultImage() {
        if(sDefaultGroupChatImage == null) {
            sDefaultGroupChatImage = mContext.getResources().getDrawable(R.drawable.ic_groupchat);
        }
        return sDefaultGroupChatImage;
    }

    /**
     * Factory for the Contact objects that get and fetch fill; a subclass can override it to
     * return its own type.
     */
    public Contact createContact(String number) {
        return new Contact(number);
    }

    // Reads a row of PROJECTION_CONTACT
    protected void populateContact(com.fenmetix.mms.data.Contact contact, Cursor cursor) {
        // Index 2, the number, is left to createContact; the contact id read here also keys the
        // photo lookup.
        final long personId = cursor.getLong(0);
        contact.setPersonId(personId);
        contact.setName(cursor.getString(1));
        contact.setLabel(cursor.getString(3));
        contact.setAvatar(getContactPhoto(personId));
    }

    /**
     * Fills phone-row columns only for a new contact (exists false), using the person id save has
     * just set as the raw contact id. For an existing contact it adds nothing.
     */
    protected void populateValues(com.fenmetix.mms.data.Contact contact, ContentValues values, boolean exists) {
        if(!exists) {
            values.put(Data.RAW_CONTACT_ID, Long.valueOf(contact.getPersonId()));
            values.put(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            values.put(CommonDataKinds.Phone.NUMBER, contact.getNumber());
            values.put(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE);
            values.put(CommonDataKinds.Phone.LABEL, contact.getLabel());
        }
    }

    public boolean hasDefaultImage(Contact contact) {
        // getContactPhoto gives null for a contact without a photo, which then shows the default.
        return getContactPhoto(contact.getPersonId()) == null;
    }

    /**
     * Always returns a Contact holding the separator-stripped number. Name, person id, presence
     * icon, flags and avatar are filled only when the caller-id query finds a row, and only from
     * the first row.
     */
    private Contact getContactInfoForPhoneNumber(String number) {
        // Work on a stripped version of the number
        final String strippedNumber = PhoneNumberUtils.stripSeparators(number);
        Contact entry = new Contact(strippedNumber);
        String selection = CALLER_ID_SELECTION;

        // The short key is spliced into the SQL text to pre-filter phone_lookup rows, while the
        // full stripped number goes in as a bound argument.
        String minMatch = PhoneNumberUtils.toCallerIDMinMatch(strippedNumber);
        selection = selection.replace("+", minMatch);

        Cursor cursor = mContext.getContentResolver().query(
                PHONES_WITH_PRESENCE_URI,
                CALLER_ID_PROJECTION,
                selection,
                new String[] { strippedNumber },
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    synchronized (entry) {
                        entry.setName(cursor.getString(CONTACT_NAME_COLUMN));
                        entry.setPersonId(cursor.getLong(CONTACT_ID_COLUMN));
                        entry.setPresenceResId(
                                StatusUpdates.getPresenceIconResourceId(cursor.getInt(CONTACT_PRESENCE_COLUMN)));
                        entry.setFenmetixFlags(cursor.getInt(CONTACT_FENMETIX_FLAGS));
                    }

                    // The photo is loaded outside the synchronized blocks; a contact without a
                    // photo keeps its avatar unset.
                    final Drawable photo = getContactPhoto(entry.getPersonId());
                    synchronized (entry) {
                        if (photo != null) {
                            entry.setAvatar(photo);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return entry;
    }


}
