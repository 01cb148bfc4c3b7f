package com.fenmetix.zms.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog that shows a grid of icons to pick from; its content is set by the caller.
 */
public class SuggestionsDialog extends Dialog {

    public SuggestionsDialog(Context context) {
        super(context);
    }
}
