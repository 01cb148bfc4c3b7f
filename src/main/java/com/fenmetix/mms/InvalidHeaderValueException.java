/*
 * Subclass of MmsException that adds only a no-argument constructor and one taking a message.
 */
package com.fenmetix.mms;

public class InvalidHeaderValueException extends MmsException {
    private static final long serialVersionUID = -2053384496042052262L;

    public InvalidHeaderValueException() {
        super();
    }

    public InvalidHeaderValueException(String message) {
        super(message);
    }
}
