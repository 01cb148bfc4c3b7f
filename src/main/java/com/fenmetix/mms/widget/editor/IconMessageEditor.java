package com.fenmetix.mms.widget.editor;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

import com.fenmetix.mms.widget.MessageEditor;
import com.fenmetix.zms.graphics.drawable.IconDrawable;
import com.fenmetix.zms.text.ZmsDecoderFilter;
import com.fenmetix.zms.widget.FenmetixThemeListener;

/**
 * Message editor whose text can hold icons. Text with an icon code turns into icons as it comes
 * in, icons follow the theme, and the chosen context menu items go to a listener.
 */
public class IconMessageEditor extends MessageEditor implements FenmetixThemeListener {
    private final ZmsDecoderFilter mFilter = new ZmsDecoderFilter();
    private ContextEventsListener mContextEventsListener;
    private int[] mContextMenuIds = new int[0];

    public IconMessageEditor(Context context) {
        this(context, null);
    }

    public IconMessageEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[] {mFilter});
    }

    /**
     * The given context menu items (such as android.R.id.copy, cut, paste) go to the listener
     * instead of the default handling.
     */
    public void registerForContextEvents(ContextEventsListener listener, int[] menuIds) {
        mContextEventsListener = listener;
        mContextMenuIds = menuIds;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (mContextEventsListener != null) {
            for (int menuId : mContextMenuIds) {
                if (menuId == id) {
                    mContextEventsListener.onContextEvent(id);
                    return true;
                }
            }
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * While the icon suggestions are on, the keyboard's own word suggestions are off.
     */
    public void setFenmetixSuggestionsEnabled(boolean enabled) {
        int type = getInputType() & ~InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        setInputType(enabled ? type | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : type);
    }

    public void invertCaptionsVisibility() {
        mFilter.invertCaptionsVisibility(getText());
    }

    public void onThemeChanged(int themeId) {
        mFilter.updateTheme(getText());
    }

    public int getNumOfIcons() {
        Editable text = getText();
        int count = 0;
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            if (span.getDrawable() instanceof IconDrawable) {
                count++;
            }
        }
        return count;
    }

    public interface ContextEventsListener {
        void onContextEvent(int eventId);
    }
}
