package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.fenmetix.util.DeviceState;
import com.fenmetix.zms.R;
import com.fenmetix.zms.app.ComposeMessageActivity;
import com.fenmetix.zms.widget.InsertIconController;

/**
 * The compose screen's panel of tabs under the editor; its tab inserts icons by category. It
 * starts hidden.
 */
public class TabbedMenuWindow extends TabHost {
    private InsertIconController mInsertIconController;

    public TabbedMenuWindow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initialize(ComposeMessageActivity activity, boolean showMmsTab) {
        LayoutInflater.from(getContext()).inflate(R.layout.tabbed_window_insert_menu, this);
        setup();
        mInsertIconController = new InsertIconController(findViewById(R.id.icons_grid_and_list_view),
                activity, activity.getThemeId());
        activity.addThemeListener(mInsertIconController);
        addTab(newTabSpec("icons")
                .setIndicator(createTabView(getContext(), getContext().getString(R.string.menu_insert_icon)))
                .setContent(R.id.icons_grid_and_list_view));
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
        View view = LayoutInflater.from(context).inflate(R.layout.tab_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
}
