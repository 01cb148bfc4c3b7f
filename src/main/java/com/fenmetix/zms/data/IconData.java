package com.fenmetix.zms.data;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.TypedValue;

import com.fenmetix.mms.LogTag;
import com.fenmetix.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;

/**
 * One icon: its id, theme and caption state, its name and its cell in a sprite sheet.
 *
 * The id holds the icon number in bits 0..12, the dynamic flag in bit 13, the category number
 * in bits 14..19 (categories are (n << 14) | 1) and, in bit 20, a hidden caption.
 *
 * The lexicon of a language is the asset "lexicon/&lt;language&gt;.txt": one line per icon, its
 * decimal id and then its words, separated by spaces; the first word is the icon's name. A word
 * maps to the ids of the lines that hold it, in line order, and the encoders send an index into
 * that list, so the order must not change.
 *
 * Each category of {@link Category}'s root has a sheet per theme, "icons/&lt;theme&gt;/&lt;n&gt;.png",
 * where n is the category's place in the root (1..15) and a child's cell is its place in the
 * category, in a row of CELL_SIZE squares. Sheet 0 holds the one cell of an unknown icon.
 */
public class IconData {
	private static final String TAG = "IconData";

	private static final int CAPTION_HIDDEN = 0x100000;
	private static final int CELL_SIZE = 48;

	/** Caption text size in pixels. */
	public static float densityFontSize = 12;
	/** Language of new messages and of the lexicon. */
	public static int humanLanguageCode = HumanLanguage.getLanguageLexFileID();
	protected static boolean sLoadedLanguage;

	private static AssetManager sAssets;
	private static String sDensityName = "mdpi";
	private static final HashMap<String, int[]> sLexicon = new HashMap<String, int[]>();
	private static final HashMap<Integer, String> sNames = new HashMap<Integer, String>();
	/** Icon id to (sheet << 8) | cell. */
	private static final HashMap<Integer, Integer> sCells = new HashMap<Integer, Integer>();

	private int mId;
	private int mThemeId;
	private String mName;
	private boolean mCaptionStatePersistent;

	public IconData() {
		this(0, 0);
	}

	public IconData(int id) {
		this(id, 0);
	}

	public IconData(long id) {
		this((int) id, 0);
	}

	public IconData(long id, int themeId) {
		this((int) id, themeId);
	}

	public IconData(int id, int themeId) {
		setId(id, themeId);
	}

	public static void init(Context context) {
		sAssets = context.getAssets();
		android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		if (metrics.densityDpi <= DisplayMetrics.DENSITY_LOW) {
			sDensityName = "ldpi";
		} else if (metrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
			sDensityName = "mdpi";
		} else {
			sDensityName = "hdpi";
		}
		densityFontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
		humanLanguageCode = HumanLanguage.getLanguageLexFileID();
		sLoadedLanguage = false;
	}

	/**
	 * Loads the lexicon of {@link #humanLanguageCode} and places every child of the categories
	 * in its sheet.
	 */
	protected static synchronized void loadLanguage() {
		if (sLoadedLanguage) {
			return;
		}
		sLoadedLanguage = true;
		sLexicon.clear();
		sNames.clear();
		sCells.clear();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					sAssets.open("lexicon/" + humanLanguageCode + ".txt"), "UTF-8"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					String[] fields = line.trim().split(" +");
					if (fields.length < 2) {
						continue;
					}
					int id = Integer.parseInt(fields[0]);
					sNames.put(id, fields[1]);
					for (int i = 1; i < fields.length; i++) {
						String word = fields[i].toLowerCase(Locale.ROOT);
						int[] ids = sLexicon.get(word);
						int n = ids == null ? 0 : ids.length;
						int[] more = new int[n + 1];
						if (ids != null) {
							System.arraycopy(ids, 0, more, 0, n);
						}
						more[n] = id;
						sLexicon.put(word, more);
					}
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			LogTag.e(TAG, "no lexicon %d: %s", humanLanguageCode, e.getMessage());
		}

		IconData[] categories = new IconData[Category.MAX_CHILDREN];
		new Category(0).populateChildren(categories);
		for (int sheet = 1; sheet <= categories.length; sheet++) {
			if (categories[sheet - 1] == null) {
				break;
			}
			IconData[] children = new IconData[Category.MAX_CHILDREN];
			new Category(categories[sheet - 1].getId()).populateChildren(children);
			for (int cell = 0; cell < children.length && children[cell] != null; cell++) {
				if (!sCells.containsKey(children[cell].getId())) {
					sCells.put(children[cell].getId(), (sheet << 8) | cell);
				}
			}
		}
	}

	/**
	 * @param ignoreCase whether the word is looked up in lower case, as the lexicon holds it
	 * @return the ids whose lexicon lines hold the word, in line order, or null
	 */
	public static int[] findLexiconIds(String word, boolean ignoreCase, int themeId) {
		loadLanguage();
		return sLexicon.get(ignoreCase ? word.toLowerCase(Locale.ROOT) : word);
	}

	/** @return the id with its caption shown, or hidden */
	public static int idAsInteger(int id, boolean showCaption) {
		return showCaption ? id & ~CAPTION_HIDDEN : id | CAPTION_HIDDEN;
	}

	/** @return whether the icon has a picture here */
	public static boolean isDynamicIconInRMS(int id, int themeId) {
		return new IconData(id, themeId).isValid();
	}

	/** @return "ldpi", "mdpi" or "hdpi" */
	public static String getDensityName() {
		return sDensityName;
	}

	public void setId(int id, int themeId) {
		mId = id;
		mThemeId = themeId;
	}

	public int getId() {
		return mId;
	}

	public int getThemeId() {
		return mThemeId;
	}

	/** @return the name given by setName, else the icon's lexicon name, else "" */
	public String getName() {
		if (mName != null) {
			return mName;
		}
		loadLanguage();
		String name = sNames.get(mId & ~CAPTION_HIDDEN);
		return name == null ? "" : name;
	}

	public void setName(String name) {
		mName = name;
	}

	public boolean isShowCaption() {
		return (mId & CAPTION_HIDDEN) == 0;
	}

	public void setCaption(boolean show) {
		mId = idAsInteger(mId, show);
	}

	public boolean isCaptionStatePersistent() {
		return mCaptionStatePersistent;
	}

	public void setCaptionStatePersistent(boolean persistent) {
		mCaptionStatePersistent = persistent;
	}

	/** @return whether the icon has a cell in a sheet */
	public boolean isValid() {
		return getContainer() != 0;
	}

	public boolean isCategory() {
		int id = mId & ~CAPTION_HIDDEN;
		return id == 0 || (id & 0x3FFF) == 1;
	}

	/** @return the icon's sheet, 1..15, or 0 for an unknown icon */
	public int getContainer() {
		return getCell() >> 8;
	}

	private int getCell() {
		loadLanguage();
		Integer cell = sCells.get(mId & ~CAPTION_HIDDEN);
		return cell == null ? 0 : cell;
	}

	public String getPath() {
		return "icons/" + mThemeId + "/" + getContainer() + ".png";
	}

	public int getHorizontalOffset() {
		return (getCell() & 0xFF) * CELL_SIZE;
	}

	public int getVerticalOffset() {
		return 0;
	}

	public int getWidth() {
		return CELL_SIZE;
	}

	public int getHeight() {
		return CELL_SIZE;
	}

	@Override
	public String toString() {
		return "IconData[" + mId + ", theme " + mThemeId + ", " + getName() + "]";
	}
}
