/*
 * Unchecked exception for rejected message content, built with no detail, a message or a wrapped
 * cause; the size, resolution and content type exceptions here extend it.
 */
package com.fenmetix.mms;

public class ContentRestrictionException extends RuntimeException {
    private static final long serialVersionUID = 516136015813043499L;

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String msg) {
        super(msg);
    }

    public ContentRestrictionException(Exception cause) {
        super(cause);
    }
}
