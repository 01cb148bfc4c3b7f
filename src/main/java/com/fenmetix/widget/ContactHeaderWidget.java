/*
 * Thin wrapper over the platform's internal contact header widget; each constructor hands its
 * arguments unchanged to the matching parent constructor and adds no behavior of its own.
 */
package com.fenmetix.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Subclass of the framework's internal ContactHeaderWidget.
 */
public class ContactHeaderWidget extends com.android.internal.widget.ContactHeaderWidget {

    public ContactHeaderWidget(Context context) {
        super(context);
    }

    public ContactHeaderWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ContactHeaderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
