package com.fenmetix.mms.drm;

import android.content.Context;

/**
 * Storage of DRM-protected parts. The app stores none, so there is nothing to clean up.
 */
public class DrmUtils {
    public static void cleanupStorage(Context context) {
    }
}
