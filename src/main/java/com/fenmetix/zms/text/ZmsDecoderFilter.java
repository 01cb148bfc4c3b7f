/*
 * Turns SMS text into styled text by decoding the requested range with a ZmsDecoder and then
 * rebinding icon spans to the current theme. filter is the InputFilter entry point: it decodes,
 * runs updateTheme on a Spannable result, then copies any spans from a Spannable source onto that
 * result. updateTheme and invertCaptionsVisibility both walk the CharacterStyle spans and swap
 * each icon-bearing span for a new one at the same start, end and flags. The theme id and icon
 * alignment flag come from SettingsManager, and drawables come from ImageCache.
 */
package com.fenmetix.zms.text;

import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;

import com.fenmetix.text.style.SynonymSpan;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.ImageCache;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.graphics.drawable.IconDrawable;
import com.fenmetix.zms.pdu.ZmsDecoder;

/**
 * Filter that converts from SMS text to Spanned
 */
public class ZmsDecoderFilter implements InputFilter {

    /**
     * A single decoder is created per filter instance and reused on every filter call.
     */
    private final ZmsDecoder mDecoder = new ZmsDecoder();

    /**
     * Filter method to convert SMS text to a Spanned string using the {@link ZmsDecoder}.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
            int dend) {
        // empty input is returned as is
        final CharSequence filtered;
        // A null or empty source is returned unchanged and never reaches the decoder.
        if (TextUtils.isEmpty(source)) {
            filtered = source;
        } else {
            // no need to copy, just keep the correct sub
            CharSequence s = source.subSequence(start, end);
            // Only the [start, end) slice is decoded, so offsets in the result begin at 0; this is
            // why the span copy below uses destination offset 0.
            filtered = mDecoder.decodeTextSms(s);
            if (filtered instanceof Spannable) {
                // Icons are rethemed only when the decoder returns a Spannable; any other
                // CharSequence is returned without this step.
                updateTheme((Spannable)filtered);
            }
            if (source instanceof Spannable) {
                // Object.class copies spans of every type; a source span at index start lands at
                // index 0 of the decoded text.
                TextUtils.copySpansFrom((Spanned) source, start, end, Object.class, (Spannable) filtered, 0);
            }
        }
        return filtered;
    }

    /**
     * Rebuilds each icon under the current theme id. It reads the icon from an ImageSpan whose
     * drawable is an IconDrawable, or from a SynonymSpan, and keeps the old name, caption
     * persistence and caption visibility. The result is an ImageSpan when the new icon data is
     * valid and ImageCache returns a drawable, and otherwise a SynonymSpan that holds the old icon
     * data. Spans of other types are left untouched.
     */
    public void updateTheme(Spannable spannable) {
        // getSpans returns an array, so removing and adding spans inside the loop does not change
        // what is iterated; replacement spans added here are not visited.
        CharacterStyle[] spans = spannable.getSpans(0, spannable.length(), CharacterStyle.class);
        if (spans != null && spans.length > 0) {
            for (CharacterStyle span : spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                // Range and flags are read before removeSpan, because after removal the span no
                // longer has a position to copy.
                int flags = spannable.getSpanFlags(span);
                CharacterStyle spanReplace = null;
                IconData oldIconData = null;
                if (span instanceof ImageSpan) {
                    ImageSpan imageSpan = (ImageSpan) span;
                    Drawable drawable = imageSpan.getDrawable();
                    if (drawable instanceof IconDrawable) {
                        IconDrawable idrawable = (IconDrawable) drawable;
                        oldIconData = idrawable.getIcon();
                    }
                } else if (span instanceof SynonymSpan) {
                    SynonymSpan synSpan = (SynonymSpan) span;
                    oldIconData = synSpan.getIcon();
                }
                if (oldIconData != null) {
                    // Same icon id, resolved against the theme currently selected in settings.
                    IconData newIconData = new IconData(oldIconData.getId(), SettingsManager
                            .getSharedInstance().getThemeId());
                    // we need to fix the name
                    if (!newIconData.isValid()
                            || !newIconData.getName().equals(oldIconData.getName())) {
                        // The old name is carried over when the new icon data is invalid or its
                        // name differs, so the icon keeps its name across themes.
                        newIconData.setName(oldIconData.getName());
                    }
                    newIconData.setCaptionStatePersistent(oldIconData.isCaptionStatePersistent());
                    if (newIconData.isValid()) {
                        boolean alignIconForCaptions = SettingsManager.getSharedInstance()
                                .getConfBoolean(R.bool.conf_align_icons_without_captions);
                        IconDrawable idrawable = ImageCache.getInstance().getIconDrawable(
                                newIconData, oldIconData.isShowCaption(), alignIconForCaptions);
                        // When ImageCache yields no drawable, the icon falls back to a text
                        // SynonymSpan.
                        if (idrawable == null) {
                            spanReplace = new SynonymSpan(oldIconData);
                        } else {
                            spanReplace = new ImageSpan(idrawable);
                        }
                    } else {
                        // Icon data that is not valid under the new theme also becomes a
                        // SynonymSpan built from the old data.
                        spanReplace = new SynonymSpan(oldIconData);
                    }
                }
                if (spanReplace != null) {
                    // The replacement is set at the old start, end and flags, so it takes exactly
                    // the removed span's place.
                    spannable.removeSpan(span);
                    spannable.setSpan(spanReplace, start, end, flags);
                }
            }
        }
    }

    /**
     * Flips caption visibility for ImageSpans that hold an IconDrawable; SynonymSpans and other
     * spans are not touched. An icon whose caption state is persistent is removed and re-added as
     * the same span object. Any other icon is rebuilt under the current theme with the opposite
     * caption setting.
     */
    public void invertCaptionsVisibility(Spannable spannable) {
        CharacterStyle[] spans = spannable.getSpans(0, spannable.length(), CharacterStyle.class);
        if (spans != null && spans.length > 0) {
            for (CharacterStyle span : spans) {
                int start = spannable.getSpanStart(span);
                int end = spannable.getSpanEnd(span);
                int flags = spannable.getSpanFlags(span);
                // if this has an ImageSpan
                if (span instanceof ImageSpan) {
                    ImageSpan ispan = (ImageSpan) span;
                    Drawable drawable = ispan.getDrawable();
                    if (drawable instanceof IconDrawable) {
                        IconDrawable idrawable = (IconDrawable) drawable;
                        IconData iconOld = idrawable.getIcon();
                        CharacterStyle spanReplace;
                        // Persistent captions keep the existing span; it still goes through the
                        // remove and set below at its original range.
                        if (iconOld.isCaptionStatePersistent()) {
                            spanReplace = ispan;
                        } else {
                            // lets recreate the icon with the new caption
                            // visibility property
                            IconData icon = new IconData(iconOld.getId(), SettingsManager
                                    .getSharedInstance().getThemeId());
                            // Only the name is carried over here; the icon's validity is not
                            // checked before the drawable lookup.
                            if (!icon.getName().equals(iconOld.getName())) {
                                icon.setName(iconOld.getName());
                            }
                            boolean alignIconForCaptions = SettingsManager.getSharedInstance()
                                    .getConfBoolean(R.bool.conf_align_icons_without_captions);
                            // Passing !isShowCaption inverts visibility: an icon drawn with a
                            // caption is redrawn without one, and one drawn without a caption is
                            // redrawn with one.
                            IconDrawable newDrawable = ImageCache.getInstance().getIconDrawable(
                                    icon, !iconOld.isShowCaption(), alignIconForCaptions);
                            spanReplace = new ImageSpan(newDrawable);
                        }
                        spannable.removeSpan(span);
                        spannable.setSpan(spanReplace, start, end, flags);
                    }
                }
            } // loop
        } // if
    }
}
