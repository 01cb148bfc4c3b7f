package com.fenmetix.mms.widget;

/**
 * Base of the slide view interfaces.
 */
public interface ViewInterface {
}
