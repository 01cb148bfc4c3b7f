package com.fenmetix.zms.widget;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.fenmetix.zms.R;
import com.fenmetix.zms.app.ComposeMessageActivity;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;

/**
 * Popup by the editor with the icons that the word at the cursor can become. A click on one
 * replaces the word with that icon.
 */
public class ListPopupWindow extends PopupWindow implements View.OnClickListener {
    private final EditText mAnchor;
    private final ComposeMessageActivity mOwner;
    private final LinearLayout mSuggestions;
    private final PunctuationTokenizer mTokenizer = new PunctuationTokenizer();
    private String mToken;
    private int mThemeId;

    public ListPopupWindow(EditText anchor, ComposeMessageActivity owner, Drawable icon) {
        super(anchor.getContext());
        mAnchor = anchor;
        mOwner = owner;
        View content = LayoutInflater.from(anchor.getContext()).inflate(R.layout.suggestions_popup, null);
        ((ImageView) content.findViewById(R.id.icon)).setImageDrawable(icon);
        mSuggestions = (LinearLayout) content.findViewById(R.id.suggestions_layout_root);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Fills the popup with the icons of token in the theme; false when there are none.
     */
    public boolean refreshSuggestions(String token, int themeId) {
        mToken = token;
        mThemeId = themeId;
        mSuggestions.removeAllViews();
        int[] ids = IconData.findLexiconIds(token.trim().toLowerCase(), true, themeId);
        if (ids != null) {
            for (int id : ids) {
                ImageView item = (ImageView) LayoutInflater.from(mAnchor.getContext())
                        .inflate(R.layout.suggestion_menu_item, mSuggestions, false);
                item.setImageDrawable(ImageCache.getInstance().getIconDrawable(id, themeId, mAnchor.getContext()));
                item.setTag(id);
                item.setOnClickListener(this);
                mSuggestions.addView(item);
            }
        }
        return mSuggestions.getChildCount() > 0;
    }

    /**
     * Shows the popup by the editor, above it when there is no room below.
     */
    public void showLikeQuickAction(int xOffset, int yOffset) {
        if (isShowing()) {
            update(mAnchor, xOffset, yOffset, -1, -1);
        } else {
            showAsDropDown(mAnchor, xOffset, yOffset);
        }
    }

    public void onClick(View v) {
        dismiss();
        String text = mAnchor.getText().toString();
        int cursor = Math.min(mAnchor.getSelectionStart(), mAnchor.getSelectionEnd());
        int end = mTokenizer.findTokenEnd(text, cursor);
        int start = mOwner.findPosionOfIconEndInRange(mTokenizer.findTokenStart(text, cursor), end);
        mAnchor.setSelection(start, end);
        mOwner.insertSelectedIcon((Integer) v.getTag(), mThemeId, mToken);
    }
}
