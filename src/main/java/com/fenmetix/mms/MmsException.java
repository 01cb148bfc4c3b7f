package com.fenmetix.mms;

/**
 * A failure while loading, storing or sending a message.
 */
public class MmsException extends Exception {
    private static final long serialVersionUID = 1L;

    public MmsException() {
        super();
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}
