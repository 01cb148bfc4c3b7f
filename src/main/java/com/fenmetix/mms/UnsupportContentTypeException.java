/*
 * Final subtype of ContentRestrictionException, built with or without a message, and caught by any
 * handler for the parent.
 */
package com.fenmetix.mms;

public final class UnsupportContentTypeException extends ContentRestrictionException {
    private static final long serialVersionUID = 2684128059358484321L;

    public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String msg) {
        super(msg);
    }
}
