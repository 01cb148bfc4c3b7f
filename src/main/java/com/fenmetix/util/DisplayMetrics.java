/*
 * Density constants for low, medium and high screens (120, 160, 240), with medium as the default.
 */
package com.fenmetix.util;

public class DisplayMetrics extends android.util.DisplayMetrics {
    public static final int DENSITY_LOW = 120;
    public static final int DENSITY_MEDIUM = 160;
    public static final int DENSITY_HIGH = 240;
    public static final int DENSITY_DEFAULT = DENSITY_MEDIUM;
}
