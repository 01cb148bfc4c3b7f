/*
 * A panel under the compose editor that builds itself in initialize. That call inflates the
 * layout, adds the single icon tab and creates the InsertIconController, which it registers for
 * theme changes. It then applies the current orientation and hides the panel. show and hide only
 * toggle visibility afterwards.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenmetix.util.DeviceState;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.ComposeMessageActivity;
import com.fenmetix.zms.widget.InsertIconController;

/**
 * The compose screen's panel under the editor: a row of tabs over the tab's content, which
 * inserts icons by category. It starts hidden.
 */
public class TabbedMenuWindow extends LinearLayout {
    private InsertIconController mInsertIconController;

    public TabbedMenuWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void initialize(ComposeMessageActivity activity, boolean showMmsTab) {
        // Inflated into this view first, since the tabs container found below exists only after
        // inflation.
        LayoutInflater.from(getContext()).inflate(R.layout.tabbed_window_insert_menu, this);
        ((ViewGroup) findViewById(R.id.tabsLayout)).addView(
                createTabView(getContext(), getContext().getString(R.string.menu_insert_icon)));
        // Created after inflation; it gets this view and the activity's theme, and is registered
        // so later theme changes reach it.
        mInsertIconController = new InsertIconController(this, activity, activity.getThemeId());
        activity.addThemeListener(mInsertIconController);
        // changeTabbedMenuLayout needs the controller, so it works only after initialize; here the
        // layout follows the current orientation.
        changeTabbedMenuLayout(DeviceState.isDisplayInLandscapeMode(getContext()));
        hide();
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void changeTabbedMenuLayout(boolean isLandscape) {
        mInsertIconController.changeLayout(isLandscape);
    }

    /**
     * A tab indicator showing the given caption.
     */
    public static View createTabView(Context context, String text) {
        // Inflated with no parent, so the caller attaches the view.
        View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
}
