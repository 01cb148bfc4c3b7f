/*
 * Final subtype of ContentRestrictionException with a no-argument constructor and one taking a
 * message.
 */
package com.fenmetix.mms;

public final class ResolutionException extends ContentRestrictionException {
    private static final long serialVersionUID = 5509925632215500520L;

    public ResolutionException() {
        super();
    }

    public ResolutionException(String msg) {
        super(msg);
    }
}
