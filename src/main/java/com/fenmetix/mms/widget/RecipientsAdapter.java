/*
 * Suggests contact phone numbers for a recipients field. The filter query in
 * runQueryOnBackgroundThread matches the typed text against contact phones; when converting the
 * text's keypad letters changes it, a synthetic row with the converted digits goes ahead of the
 * matches. bindView shows each row's name, type label and number, and convertToString turns the
 * chosen row into display text carrying name, person_id, label and number annotations. Every
 * cursor read uses the *_INDEX constants, which must match PROJECTION_PHONE and the synthetic
 * row's column order.
 */
package com.fenmetix.mms.widget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.PhoneNumberUtils;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.fenmetix.database.ArrayListCursor;
import com.fenmetix.mms.data.Contact;
import com.fenmetix.zms.R;

import java.util.ArrayList;

/**
 * RecipientsAdapter populates each matched recipient in the MultiAutoCompleteTextView.
 *
 */
public class RecipientsAdapter extends FenmetixCursorAdapter {
    private final Context mContext;
    private final ContentResolver mContentResolver;

    /**
     * Column positions into PROJECTION_PHONE. Position 0, the row _ID, has no constant because no
     * method here reads it.
     */
    public static final int CONTACT_ID_INDEX  = 1;

    public static final int TYPE_INDEX  = 2;
    public static final int NUMBER_INDEX  = 3;
    public static final int LABEL_INDEX  = 4;
    public static final int NAME_INDEX  = 5;

    /**
     * The platform's phone type codes, as the contacts provider stores them, mapped to display
     * names by numberTypeToString(). Any code not listed, including 0, maps to an empty string.
     */
    public static final int TYPE_ISDN = Phone.TYPE_ISDN;
    public static final int TYPE_OTHER = Phone.TYPE_OTHER;
    public static final int TYPE_WORK_MOBILE = Phone.TYPE_WORK_MOBILE;
    public static final int TYPE_HOME = Phone.TYPE_HOME;
    public static final int TYPE_FAX_WORK = Phone.TYPE_FAX_WORK;
    public static final int TYPE_RADIO = Phone.TYPE_RADIO;
    public static final int TYPE_OTHER_FAX = Phone.TYPE_OTHER_FAX;
    public static final int TYPE_CAR = Phone.TYPE_CAR;
    public static final int TYPE_COMPANY_MAIN = Phone.TYPE_COMPANY_MAIN;
    public static final int TYPE_FAX_HOME = Phone.TYPE_FAX_HOME;
    public static final int TYPE_MAIN = Phone.TYPE_MAIN;
    public static final int TYPE_MMS = Phone.TYPE_MMS;
    public static final int TYPE_PAGER = Phone.TYPE_PAGER;
    public static final int TYPE_TELEX = Phone.TYPE_TELEX;
    public static final int TYPE_TTY_TDD = Phone.TYPE_TTY_TDD;
    public static final int TYPE_WORK = Phone.TYPE_WORK;
    public static final int TYPE_WORK_PAGER = Phone.TYPE_WORK_PAGER;
    public static final int TYPE_CALLBACK = Phone.TYPE_CALLBACK;
    public static final int TYPE_MOBILE = Phone.TYPE_MOBILE;

    /**
     * Most-contacted contacts first, then by display name, then by phone type within a contact.
     */
    private static final String SORT_ORDER = Contacts.TIMES_CONTACTED + " DESC,"
            + Contacts.DISPLAY_NAME + "," + Phone.TYPE;

    private static final String[] PROJECTION_PHONE = {
        Phone._ID,								//0
        Phone.CONTACT_ID,							//1
        Phone.TYPE,							//2
        Phone.NUMBER,							//3
        Phone.LABEL,								//4
        Contacts.DISPLAY_NAME,							//5
    };

    public RecipientsAdapter(Context context) {
        // Starts without a cursor; rows only exist once a filter query has run.
        super(context, R.layout.recipient_filter_item, null, false);
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    /*
     * Format the given phone number and name and set it as the text.
     * @see android.widget.CursorAdapter#convertToString(android.database.Cursor)
     */
    @Override
    public final CharSequence convertToString(Cursor cursor) {
    	String number = cursor.getString(NUMBER_INDEX);
    	
    	// A row without a number converts to an empty string that carries no annotations.
    	if (number == null) {
    		return "";
    	}
    	
    	// Remove any extra whitespace from the phone number
    	number = number.trim();
    	
    	String name = cursor.getString(NAME_INDEX);
    	cursor.getInt(TYPE_INDEX);
    	cursor.getString(LABEL_INDEX);
    	// The label annotation text is built here, before comma replacement, so it keeps the raw
    	// name, for example 'Doe, Jane*****555 0100'.
    	CharSequence displayText = name+ "*****" +number;	

    	if (name == null) {
    		name= "";
    	}else{
    		// Replacing ', ' before ',' turns both 'Doe, Jane' and 'Doe,Jane' into 'Doe Jane'
    		// without doubling the space.
    		name = name.replace(", ", " ");
        	name = name.replace(",", " ");
    	}

    	String formattedNumber = Contact.formatNameAndNumber(name, number);
    	SpannableString out = new SpannableString(formattedNumber);
    	int len = out.length();
    	
    	// With no name, the number serves as the name annotation.
    	if (!TextUtils.isEmpty(name)) {
    		// Every annotation covers the whole text, so any position in the inserted recipient
    		// yields all four values.
    		out.setSpan(new Annotation("name", name), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	} else {
    		out.setSpan(new Annotation("name", number), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	}
    	
    	String person_id = cursor.getString(CONTACT_ID_INDEX);
    	out.setSpan(new Annotation("person_id", person_id), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	out.setSpan(new Annotation("label", displayText.toString()), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    	
    	out.setSpan(new Annotation("number", number), 0, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    	return out;
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView name = (TextView) view.findViewById(R.id.name);
        // Name and number come straight from the cursor; for the synthetic row the name is the
        // text as typed.
        name.setText(cursor.getString(NAME_INDEX));

        TextView label = (TextView) view.findViewById(R.id.label);
        int type = cursor.getInt(TYPE_INDEX);
        CharSequence numberType = numberTypeToString(type);
    	// The label is hidden whenever the type has no display name, such as the synthetic row's
    	// type 0 or any code numberTypeToString doesn't list.
    	if (numberType.length() == 0 || (numberType.length() == 1 && numberType.charAt(0) == '\u00A0')) {
    		label.setVisibility(View.GONE);
    	} else {
            label.setText(numberType);
    		label.setVisibility(View.VISIBLE);
    	}

    	TextView number = (TextView)view.findViewById(R.id.number);
        number.setText(cursor.getString(NUMBER_INDEX));
    }
    
    /**
     * Runs in a worker thread created by the CursorFilter in our superclass, FenmetixCursorAdapter.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // phone stays empty unless the constraint passes usefulAsDigits and converting its keypad
        // letters actually changes it; only then is a typed-number row added.
        String phone = "";
        String constraintStr = null;
        
        if (constraint != null) {
            constraintStr = constraint.toString();
            if (usefulAsDigits(constraintStr)) {
                phone = PhoneNumberUtils.convertKeypadLettersToDigits(constraintStr);
                // '1-800-FLOWERS' becomes '1-800-3569377' and gets a row. 'john' becomes '5646'
                // and also gets one, since letters alone pass usefulAsDigits. '555-1234' is
                // unchanged and gets none.
                if (phone.equals(constraintStr)) {
                    phone = "";
                } else {
                    phone = phone.trim();
                }
            }
        }

        Uri basePhoneUri = ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI;
        // The typed text, URL-encoded, becomes the last path segment of the contacts phone filter
        // URI.
        Uri filterUri = Uri.withAppendedPath(basePhoneUri, Uri.encode(constraintStr));
        Cursor phoneCursor = mContentResolver.query(filterUri, PROJECTION_PHONE, null, null, SORT_ORDER);

        if (phone.length() > 0) {
            // Extra row for the typed-in number, shown ahead of the contact matches
            ArrayList<Object> arr = new ArrayList<Object>() ;
            // Type 0 has no entry in numberTypeToString, so bindView hides this row's label, while
            // its display name shows the text as typed.
            arr.add(-1);
            arr.add(-1L); // ContactsContract.CommonDataKinds.Phone.CONTACT_ID
            arr.add(0); //  ContactsContract.CommonDataKinds.Phone.TYPE
            arr.add(phone); // ContactsContract.CommonDataKinds.Phone.NUMBER
            arr.add("\u00A0"); // ContactsContract.CommonDataKinds.Phone.LABEL
            arr.add(constraintStr); // display name
            ArrayList<ArrayList> wrap = new ArrayList<ArrayList>();
            wrap.add(arr);
            ArrayListCursor extraCursor = new ArrayListCursor(PROJECTION_PHONE, wrap);
            // The synthetic row comes first, so the converted number is the top suggestion.
            return new MergeCursor(new Cursor[] { extraCursor, phoneCursor});
        }

        return phoneCursor;
    }

    /**
     * Accepts only digits, ASCII letters, spaces and the dialing characters -().+#*; any other
     * character rejects the whole constraint. An empty string passes, but converting it changes
     * nothing, so no row is added.
     */
    private boolean usefulAsDigits(CharSequence cons) {
        int len = cons.length();

        for (int i = 0; i < len; i++) {
            char c = cons.charAt(i);

            if ((c < '0' || c > '9') && (c != ' ') && (c != '-') &&
                (c != '(') && (c != ')') && (c != '.') &&
                (c != '+') && (c != '#') && (c != '*')
                ) {
                if ((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns fixed English strings rather than localized resources; bindView treats the empty
     * result as no label.
     */
    private String numberTypeToString(int numberType) {
    	String number;
    	
    	switch (numberType) {
	    	case(TYPE_HOME): number = "Home"; 
		        break;
	    	case(TYPE_WORK): number = "Work";
	    		break;
	    	case(TYPE_MMS): number = "MMS";
	    		break;
	    	case(TYPE_WORK_MOBILE): number = "Work Mobile";
				break;
	    	case(TYPE_FAX_WORK): number = "Fax Work";
	    		break;
	        case(TYPE_RADIO): number = "Radio";
	    		break;
	    	case(TYPE_OTHER_FAX): number = "Other Fax";
	    		break;
	        case(TYPE_CAR): number = "Car";
	    		break;
	    	case(TYPE_COMPANY_MAIN): number = "Company Main";
	    		break;
	    	case(TYPE_FAX_HOME): number = "Fax Home";
	    		break;
	    	case(TYPE_MAIN): number = "Main";
	    		break;
	    	case(TYPE_PAGER): number = "Pager";
	    		break;
	    	case(TYPE_TELEX): number = "Telex";
	    		break;
	    	case(TYPE_TTY_TDD): number = "TTY TDD";
	    		break;
	    	case(TYPE_WORK_PAGER): number = "Work Pager";
	    		break;
	    	case(TYPE_CALLBACK): number = "Callback";
	    		break;
	    	case(TYPE_ISDN): number = "ISDN";
	    		break;
	    	case(TYPE_OTHER): number = "Other";
	    		break;
	    	case(TYPE_MOBILE) : number = "Mobile";
	    		break;
	    	default: number = "";
	    		break;
    	}
    	
    	return number;
    }
}
