package com.fenmetix.zms.widget;

/**
 * Told when the user picks another icon theme.
 */
public interface FenmetixThemeListener {
    void onThemeChanged(int themeId);
}
