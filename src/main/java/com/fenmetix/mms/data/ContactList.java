package com.fenmetix.mms.data;

import android.text.TextUtils;

import com.fenmetix.zms.data.Contact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The recipients of a conversation. Two lists are equal when they hold the same numbers, in any
 * order, since Contact itself compares by identity.
 */
public class ContactList extends ArrayList<Contact> {
    private static final long serialVersionUID = 1L;

    public String formatNames(String separator) {
        String[] names = new String[size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = get(i).getName();
        }
        return TextUtils.join(separator, names);
    }

    /**
     * The numbers joined by ";", the form that ContactManager.getByNumbers(String) splits.
     */
    public String serialize() {
        return TextUtils.join(";", getNumbers());
    }

    public String[] getNumbers() {
        String[] numbers = new String[size()];
        for (int i = 0; i < numbers.length; i++) {
            numbers[i] = get(i).getNumber();
        }
        return numbers;
    }

    public Set<String> getUniqueNumbers() {
        Set<String> numbers = new HashSet<String>();
        for (Contact contact : this) {
            numbers.add(contact.getNumber());
        }
        return numbers;
    }

    /**
     * A single recipient's presence icon; a group shows none (0).
     */
    public int getPresenceResId() {
        return size() == 1 ? get(0).getPresenceResId() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ContactList && getUniqueNumbers().equals(((ContactList) obj).getUniqueNumbers());
    }

    @Override
    public int hashCode() {
        return getUniqueNumbers().hashCode();
    }
}
