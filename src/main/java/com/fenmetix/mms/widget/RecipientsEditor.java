package com.fenmetix.mms.widget;

import android.content.Context;
import android.text.Annotation;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.fenmetix.mms.data.ContactList;
import com.fenmetix.mms.data.ContactManager;

import java.util.ArrayList;

/**
 * The "To" field of the compose screen: comma-separated recipients, completed from the contacts
 * by RecipientsAdapter.
 */
public class RecipientsEditor extends MultiAutoCompleteTextView {

    public RecipientsEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
    }

    /**
     * A completed recipient carries its number in a "number" annotation; a typed one is the
     * number itself.
     */
    public ContactList constructContactsFromInput() {
        ArrayList<String> numbers = new ArrayList<String>();
        Spanned text = getText();
        int start = 0;
        while (start < text.length()) {
            int end = text.toString().indexOf(',', start);
            if (end < 0) {
                end = text.length();
            }
            String number = text.subSequence(start, end).toString().trim();
            for (Annotation a : text.getSpans(start, end, Annotation.class)) {
                if ("number".equals(a.getKey())) {
                    number = a.getValue();
                }
            }
            numbers.add(number);
            start = end + 1;
        }
        return ContactManager.getInstance().getByNumbers(numbers);
    }
}
