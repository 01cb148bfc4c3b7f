/*
 * Finds the smiley texts from a resource array in a message and covers each one with an ImageSpan
 * of its icon. init builds one alternation pattern from all the texts and must run before
 * getInstance returns an instance. The span methods then match that pattern, look each match up in
 * the icon lexicon, and draw it in the current theme, either full size or small.
 */
package com.fenmetix.zms.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.fenmetix.zms.R;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.graphics.drawable.IconDrawable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows the smiley texts of R.array.default_smiley_texts as their icons: the icon of the
 * smiley's first lexicon id, named by the smiley text and drawn without caption.
 */
public class SmileyParser {
	private static SmileyParser sInstance;

	private final Pattern mPattern;

	private SmileyParser(Context context) {
		StringBuilder regex = new StringBuilder();
		for (String smiley : context.getResources().getStringArray(R.array.default_smiley_texts)) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			// Pattern.quote makes a text such as :-) match as those three characters rather than
			// as regex syntax.
			regex.append(Pattern.quote(smiley));
		}
		mPattern = Pattern.compile(regex.toString());
	}

	public static void init(Context context) {
		sInstance = new SmileyParser(context);
	}

	public static SmileyParser getInstance() {
		return sInstance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		return addSmileySpans(text, false);
	}

	public CharSequence addSmallSmileySpans(CharSequence text) {
		return addSmileySpans(text, true);
	}

	private CharSequence addSmileySpans(CharSequence text, boolean small) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		int themeId = SettingsManager.getSharedInstance().getThemeId();
		Matcher matcher = mPattern.matcher(text);
		while (matcher.find()) {
			// The lookup ignores case; a match with no lexicon entry stays plain text, and only
			// the first of its ids is drawn.
			int[] ids = IconData.findLexiconIds(matcher.group(), true, themeId);
			if (ids == null) {
				continue;
			}
			IconData icon = new IconData(ids[0], themeId);
			icon.setName(matcher.group());
			IconDrawable drawable = small
					? ImageCache.getInstance().getSmallIconDrawable(icon, false)
					: ImageCache.getInstance().getIconDrawable(icon, false, false);
			if (drawable != null) {
				builder.setSpan(new ImageSpan(drawable), matcher.start(), matcher.end(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
}
