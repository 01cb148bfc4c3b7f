/*
 * Looks up the child icons of a category icon in ten static tables of packed 20-bit ids.
 * findParentIndex binary-searches CHILDREN0 for the category's row and caches its index.
 * populateChildren then reads that same row from each table in turn, three fields per long, and
 * writes an IconData carrying the category's theme id for each non-zero field. setId clears the
 * cached row so it is searched again for the new id.
 */
package com.fenmetix.zms.data;

/**
 * Extension of the {@link IconData} class that enables
 * lookup of its children icons.
 * 
 * The data structure of this table is a set of 20bit numbers
 * concatenated into 64bit longs, three per long.  The lowest
 * 20 bits of each CHILDREN0 entry hold the parent ID, which is
 * followed by its children.  At most MAX_CHILDREN children are
 * scanned for any icon.
 *
 */
public class Category extends IconData {

	// Max # children per long = 3, so each child is 20bits wide.
	private static final int WIDTH_ID_CHILD = 20;
	/**
	 * Low 20 bits set, used to cut one child id out of a shifted long.
	 */
	private static final long MASK_ID_CHILD = (1L << WIDTH_ID_CHILD) - 1;
	private static final int MAX_CHILDREN_PER_LONG = 3;
	public static final int MAX_CHILDREN = 31;

	private static final long[] CHILDREN0 = {
		18015498022158336L,
		12094638391297L,
		171523971235841L,
		224300582862849L,
		5512951402381313L,
		242992300490753L,
		45080018763777L,
		279276220940289L,
		324356241735681L,
		112150294167553L,
		345246981570561L,
		391426513993729L,
		374933821767681L,
		306764037947393L,
		363938695036929L,
		442004097171457L
	};
	private static final long[] CHILDREN1 = {
		90073229499088897L,
		15393176420364L,
		191315204636834L,
		219902541562061L,
		97856629243995L,
		246290838454494L,
		50577582063660L,
		285873296900358L,
		5534946810659112L,
		111050779263084L,
		341948443394361L,
		394725049762147L,
		7716379979415894L,
		310062570537237L,
		366137723322702L,
		6610270208131473L
	};
	private static final long[] CHILDREN2 = {
		162130754817523713L,
		18691714449423L,
		7747159113859247L,
		7738363049148618L,
		90160040509524L,
		249589376483553L,
		60473195102255L,
		282574764114179L,
		5541543886721964L,
		116548342644835L,
		349645028983094L,
		396924075114859L,
		377139832560478L,
		302365992288539L,
		332L,
		6601474110914960L
	};
	private static final long[] CHILDREN3 = {
		216174053425332225L,
		21990252478482L,
		183618602270872L,
		227604154024144L,
		95657595502656L,
		252887914512612L,
		39582455300148L,
		275977680716034L,
		6016L,
		117647853224046L,
		417820710011197L,
		362L,
		7731773114941787L,
		276L,
		0L,
		7707583850747762L
	};
	private static final long[] CHILDREN4 = {
		108087610828865537L,
		67070232363029L,
		180320071581854L,
		7048L,
		103354192625752L,
		256186452541671L,
		42880993329189L,
		277077211218176L,
		0L,
		123145418702957L,
		406824553551736L,
		0L,
		7714180935195510L,
		0L,
		0L,
		7386176356L
	};
	private static final long[] CHILDREN5 = {
		229377L,
		378232066015294L,
		418914104246437L,
		0L,
		106652724363357L,
		259484990570730L,
		62672221503542L,
		292470369812733L,
		0L,
		5523951692288922L,
		410118227231091L,
		0L,
		0L,
		0L,
		0L,
		0L
	};
	private static final long[] CHILDREN6 = {
		0L,
		382630409273689L,
		420013604339866L,
		0L,
		5515150409859158L,
		249561325L,
		7718571688853562L,
		279970057L,
		0L,
		5263856542L,
		374L,
		0L,
		0L,
		0L,
		0L,
		0L
	};
	private static final long[] CHILDREN7 = {
		0L,
		5504160453628808L,
		194613735325864L,
		0L,
		98L,
		0L,
		7725176061959022L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L
	};
	private static final long[] CHILDREN8 = {
		0L,
		5255467922L,
		200111306047666L,
		0L,
		0L,
		0L,
		65978039802748L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L
	};
	private static final long[] CHILDREN9 = {
		0L,
		0L,
		174822536511687L,
		0L,
		0L,
		0L,
		7742767193136000L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L,
		0L
	};

	/**
	 * Row index shared by all CHILDREN tables for this category; a negative value means it must be
	 * searched again.
	 */
	private int mLookupParentIndex;

	public Category() {
		super();
	}

	public Category(int id, int themeId) {
		super(id, themeId);
	}

	public Category(long id, int themeId) {
		super(id, themeId);
	}

	public Category(int id) {
		super(id);
	}

	public Category(long id) {
		super(id);
	}

	// perform the actual iteration to populate the icon data with any/all children that match
	public void populateChildren(IconData[] dst) {
		int categoryId = getId();
		// Non-category icons are rejected before any table is read.
		if (!isCategory()) {
			throw new IllegalArgumentException("must be category for " + categoryId);
		}
		// If the id is not in CHILDREN0 the index stays -1 and the first table read below throws
		// ArrayIndexOutOfBoundsException.
		if (mLookupParentIndex < 0) {
			mLookupParentIndex = findParentIndex(categoryId);
		}
		final int themeId = getThemeId();
		int assignId = 1;
		for (int i = 0; i < MAX_CHILDREN; i++, assignId++) {
			int line = assignId / MAX_CHILDREN_PER_LONG;
			int shift = WIDTH_ID_CHILD * (assignId % MAX_CHILDREN_PER_LONG);
			long pt = 0;
			switch (line) {
				case 0:
					pt = CHILDREN0[mLookupParentIndex];
					shift += 0;
					break;
				case 1:
					pt = CHILDREN1[mLookupParentIndex];
					break;
				case 2:
					pt = CHILDREN2[mLookupParentIndex];
					break;
				case 3:
					pt = CHILDREN3[mLookupParentIndex];
					break;
				case 4:
					pt = CHILDREN4[mLookupParentIndex];
					break;
				case 5:
					pt = CHILDREN5[mLookupParentIndex];
					break;
				case 6:
					pt = CHILDREN6[mLookupParentIndex];
					break;
				case 7:
					pt = CHILDREN7[mLookupParentIndex];
					break;
				case 8:
					pt = CHILDREN8[mLookupParentIndex];
					break;
				case 9:
					pt = CHILDREN9[mLookupParentIndex];
					break;
			}
			long lowest = (pt >> shift) & MASK_ID_CHILD;
			// Zero fields leave dst[i] as it was, so entries from an earlier call remain unless
			// the caller clears dst.
			if (lowest != 0) {
				dst[i] = new IconData(lowest, themeId);
			}
		}
	}

	// perform a binary search to find the parent ID within the lists
	private int findParentIndex(int id) {
		// Loads the inherited language data first when the shared sLoadedLanguage flag is false.
		if (!sLoadedLanguage) {
			loadLanguage();
		}
		int min = 0;
		int max = CHILDREN0.length - 1;
		// Only the low 20 bits of the id take part in the comparison.
		int search = (int) (id & MASK_ID_CHILD);
		{
			// The first and last rows are checked directly before the halving loop.
			int index = min;
			long data = CHILDREN0[index];
			long icon = data & MASK_ID_CHILD;
			if (search == icon) {
				return index;
			}
		}
		{
			int index = max;
			long data = CHILDREN0[index];
			long icon = data & MASK_ID_CHILD;
			if (search == icon) {
				return index;
			}
		}
		// Finds ids only if CHILDREN0 rows are sorted ascending by their low 20 bits; otherwise an
		// id can be missed and -1 returned.
		while (min <= max) {
			int index = (min + max) >>> 1;
			long data = CHILDREN0[index];
			long icon = data & MASK_ID_CHILD;
			if (search == icon) {
				return index;
			} else if (search > icon) {
				min = index + 1;
			} else {
				max = index - 1;
			}
		}
		return -1;
	}

	@Override
	public void setId(int id, int themeId) {
		// Cleared before the id changes so populateChildren searches the row for the new id
		// instead of reusing the old one.
		mLookupParentIndex = -1;
		super.setId(id, themeId);
	}
}
