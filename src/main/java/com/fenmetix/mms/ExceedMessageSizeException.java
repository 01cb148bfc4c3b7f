/*
 * Final subtype of ContentRestrictionException, built with or without a message, so a handler for
 * the parent also catches it.
 */
package com.fenmetix.mms;

public final class ExceedMessageSizeException extends ContentRestrictionException {
    private static final long serialVersionUID = 6647713416796190850L;

    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String msg) {
        super(msg);
    }
}
