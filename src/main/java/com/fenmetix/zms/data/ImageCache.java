/*
 * Loads bitmaps from the app's assets by path and caches them in a singleton map of soft
 * references, so the garbage collector may reclaim them and a later request decodes the asset
 * again. Path lookups go through getDrawable(String, Context); icon lookups turn an IconData or an
 * id and theme into a path and wrap the cached bitmap in a new IconDrawable each call. Half-size
 * copies are cached under their own key. init must run before getInstance returns anything but
 * null, and destroy clears the map and drops the instance.
 */
package com.fenmetix.zms.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fenmetix.graphics.drawable.BitmapDrawable;
import com.fenmetix.mms.LogTag;
import com.fenmetix.util.MapCache;
import com.fenmetix.zms.graphics.drawable.IconDrawable;
import com.fenmetix.zms.graphics.drawable.SmallIconDrawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

public class ImageCache extends MapCache<String, SoftReference<BitmapDrawable>> {
	private static final String TAG = "ImageCache";

	protected static ImageCache sInstance;

	protected ImageCache(Context context) {
		super(context);
	}

	public static void init(Context context) {
		sInstance = new ImageCache(context);
	}

	public static ImageCache getInstance() {
		return sInstance;
	}

	public static void destroy() {
		if (sInstance != null) {
			sInstance.clearCache();
			sInstance = null;
		}
	}

	public BitmapDrawable getDrawable(long id, int themeId) {
		return getDrawable(id, themeId, mContext);
	}

	public BitmapDrawable getDrawable(long id, int themeId, Context context) {
		LogTag.v(TAG, "getDrawable %l", id);
		return getDrawable(new IconData(id, themeId), context);
	}

	public BitmapDrawable getDrawable(IconData icon) {
		return getDrawable(icon, mContext);
	}

	public BitmapDrawable getDrawable(IconData icon, Context context) {
		LogTag.v(TAG, "getDrawable " + icon);

		if (icon == null) {
			throw new IllegalArgumentException("icon required");
		}

		// A container of 0 yields null without touching the cache or assets.
		return icon.getContainer() == 0
				? null
				: getDrawable(icon.getPath(), context);
	}

	public BitmapDrawable getDrawable(String filePath) {
		return getDrawable(filePath, mContext);
	}

	public BitmapDrawable getDrawable(String filePath, Context context) {
		LogTag.v(TAG, "getDrawable %s", filePath);

		if (filePath == null) {
			throw new IllegalArgumentException("path required");
		}

		// The key is the File-normalised path, so "icons//a.png" and "icons/a.png/" both map to
		// "icons/a.png" and share one entry.
		String path = new File(filePath).getPath();
		SoftReference<BitmapDrawable> drawable = mValues.get(path);
		// A soft reference can be cleared by the collector while still in the map, so an empty one
		// counts as a miss and the asset is decoded again.
		if (drawable == null || drawable.get() == null) {
			AssetManager am = context.getAssets();
			InputStream inputStream = null;
			try {
				inputStream = am.open(path);
				if (inputStream == null) {
					LogTag.e(TAG, "no drawable found %", path);
					return null;
				}

				// An undecodable stream returns null and leaves the previous entry, if any, in
				// place.
				Bitmap bmp = BitmapFactory.decodeStream(inputStream);
				if (bmp == null) {
					return null;
				}

				BitmapDrawable tmp = new BitmapDrawable(context.getResources(), bmp);
				drawable = new SoftReference<BitmapDrawable>(tmp);

				mValues.put(path, drawable);
			} catch (IOException e) {
				LogTag.e(TAG, e.getMessage());
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (Exception e) {
					}
				}
			}
		}

		return drawable == null ? null : drawable.get();
	}

	public IconDrawable getIconDrawable(IconData icon) {
		return getIconDrawable(icon, mContext);
	}

	public IconDrawable getIconDrawable(IconData icon, boolean captioned, boolean addPaddingToUncapptioned) {
		return getIconDrawable(icon, captioned, addPaddingToUncapptioned, mContext);
	}

	public IconDrawable getIconDrawable(IconData icon, Context context) {
		return getIconDrawable(icon, true, false, context);
	}

	public IconDrawable getIconDrawable(IconData icon, boolean captioned, boolean addPaddingToUncapptioned, Context context) {
		LogTag.v(TAG, "getIconDrawable " + icon);

		if (icon == null) {
			throw new IllegalArgumentException("icon required");
		}

		BitmapDrawable bmp = getDrawable(icon.getPath(), context);
		if (bmp == null) {
			LogTag.w(TAG, "no bitmap %s", icon.getPath());
			return null;
		}

		// Each call makes a new IconDrawable around the shared cached bitmap; the shorter
		// overloads default captioned to true and padding to false.
		return new IconDrawable(bmp, icon, captioned, addPaddingToUncapptioned);
	}

	public IconDrawable getIconDrawable(long id, int themeId) {
		return getIconDrawable(id, themeId, mContext);
	}

	public IconDrawable getIconDrawable(long id, int themeId, Context context) {
		LogTag.v(TAG, "getIconDrawable %l", id);
		return getIconDrawable(id, themeId, true, false, context);
	}

	public IconDrawable getIconDrawable(long id, int themeId, boolean captioned, boolean addPaddingToUncapptioned, Context context) {
		LogTag.v(TAG, "getIconDrawable %l", id);
		return getIconDrawable(new IconData(id, themeId), captioned, addPaddingToUncapptioned, context);
	}

	public BitmapDrawable getSmallDrawable(String filePath) {
		return getSmallDrawable(filePath, mContext);
	}

	/**
	 * @param filePath
	 * name of the drawable resource with path that is also used in {@link #getDrawable(String)}.
	 * 
	 * @return
	 * Returns a smaller version of the bitmap reduced the bitmap width and height to be a 2nd of
	 * the original, or null when the bitmap cannot be found with the provided filePath.
	 */
	public BitmapDrawable getSmallDrawable(String filePath, Context context) {
		LogTag.v(TAG, "getSmallDrawable %s", filePath);

		// File(parent, child) gives "<filePath>/small", for example "icons/a.png/small", which
		// keeps the half-size entry apart from the full-size "icons/a.png".
		String filePathSmall = new File(filePath, "small").getPath();
		SoftReference<BitmapDrawable> drawableSmall = mValues.get(filePathSmall);
		if (drawableSmall == null || drawableSmall.get() == null) {
			// The full-size bitmap is loaded or reused through the normal cache first, so a miss
			// here may cache both sizes.
			BitmapDrawable drawable = getDrawable(filePath, context);
			if (drawable == null) {
				LogTag.e(TAG, "no drawable found %", filePath);
				return null;
			}

			// Halving by shift rounds down: a 75 by 50 bitmap becomes 37 by 25. Filtering is off,
			// so pixels are sampled without smoothing.
			int dstWidth = drawable.getIntrinsicWidth() >> 1;
			int dstHeight = drawable.getIntrinsicHeight() >> 1;
			Bitmap bmpSmall = Bitmap.createScaledBitmap(drawable.getBitmap(), dstWidth, dstHeight, false);
			BitmapDrawable tmp = new BitmapDrawable(context.getResources(), bmpSmall);
			drawableSmall = new SoftReference<BitmapDrawable>(tmp);

			mValues.put(filePathSmall, drawableSmall);
		}

		return drawableSmall.get();
	}

	public SmallIconDrawable getSmallIconDrawable(IconData icon) {
		return getSmallIconDrawable(icon, mContext);
	}

	public SmallIconDrawable getSmallIconDrawable(IconData icon, boolean captioned) {
		return getSmallIconDrawable(icon, captioned, mContext);
	}

	public SmallIconDrawable getSmallIconDrawable(IconData icon, Context context) {
		return getSmallIconDrawable(icon, true, context);
	}

	public SmallIconDrawable getSmallIconDrawable(IconData icon, boolean captioned, Context context) {
		LogTag.v(TAG, "getSmallIconDrawable " + icon);

		if (icon == null) {
			throw new IllegalArgumentException("icon required");
		}

		BitmapDrawable bmp = getSmallDrawable(icon.getPath(), context);
		return new SmallIconDrawable(bmp, icon, captioned);
	}
}
