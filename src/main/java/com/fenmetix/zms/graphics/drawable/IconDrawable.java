/*
 * Draws one icon cut out of a larger wrapped bitmap drawable, optionally with its name as a
 * caption underneath, and reports sizes that leave room for that caption. The constructor takes
 * the source rectangle from the IconData offsets and size, stores it as the clip, and creates a
 * text paint only when a caption or caption spacing is wanted. draw translates and clips the
 * canvas so only that rectangle of the wrapped drawable shows, centred over the caption width,
 * then writes the name below it. Most other Drawable methods forward to the wrapped drawable, so
 * state, alpha, filters and callbacks live there.
 */
package com.fenmetix.zms.graphics.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;

import com.fenmetix.graphics.drawable.BitmapDrawable;
import com.fenmetix.zms.data.IconData;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class IconDrawable extends BitmapDrawable {
    private final Rect mTempRect = new Rect();
    /**
     * When true and no caption is shown, getIntrinsicHeight still adds half a caption line of
     * empty space.
     */
    private boolean mCaptionPadding;
    /**
     * The whole source drawable: only its clip rectangle is drawn, and most calls are forwarded to
     * it.
     */
    protected final BitmapDrawable mDrawable;
    protected final IconData mIcon;
    private final TextPaint mPaint;
    /**
     * Read once from mPaint in the constructor; null when neither caption nor caption spacing was
     * requested, so height code may read it only in those cases.
     */
    protected final Paint.FontMetricsInt mFontMetrics;

    /**
     * Source rectangle, in the wrapped drawable's coordinates, that draw shows; set in the
     * constructor and replaced by subclasses.
     */
    private Rect mClipRect;
	public IconDrawable(BitmapDrawable bitmapDrawable, 
			IconData iconData, 
			boolean drawCaption, 
			boolean additionalMarginForCaption) {
		super(null, bitmapDrawable.getBitmap());
		
		mCaptionPadding = additionalMarginForCaption;
		mDrawable = bitmapDrawable;
		mIcon = iconData;
        // The caption choice is stored on the IconData, and draw and getIntrinsicHeight read it
        // back through isShowCaption rather than from a field here.
        iconData.setCaption(drawCaption);
        if (drawCaption || additionalMarginForCaption) {
            mPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            if (drawCaption) {
                mPaint.setTextSize(IconData.densityFontSize);
                mPaint.setColor(Color.BLACK);
            }
            else {
                // Spacing only: the paint exists to supply font metrics and text widths, but with
                // size 0 and a transparent colour.
                mPaint.setTextSize(0);
                mPaint.setColor(Color.TRANSPARENT);
            }
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setFakeBoldText(true);		            
            mFontMetrics = mPaint.getFontMetricsInt();
        }
        else {
            mPaint = null;
            mFontMetrics = null;
        }
		
		// The wrapped drawable is laid out at its natural size so the clip offsets below address
		// its pixels directly.
		bitmapDrawable.setBounds(0, 0, 
				bitmapDrawable.getIntrinsicWidth(), 
				bitmapDrawable.getIntrinsicHeight());
		
		// For example, offsets (120, 40) with a 60x60 icon give the clip (120, 40, 180, 100).
		int x = iconData.getHorizontalOffset();
		int y = iconData.getVerticalOffset();
		int right = x + iconData.getWidth();
		int bottom = y + iconData.getHeight();
		
		setClip(x, y, right, bottom);
		// Runs after mPaint, mFontMetrics and the clip are set, because the intrinsic size methods
		// depend on them.
		setBounds(0, 0, getIntrinsicWidth(), getIntrinsicHeight());
	}

    /**
     * Draws the caption and keeps caption spacing.
     */
    public IconDrawable(BitmapDrawable bitmapDrawable, IconData iconData) {
        this(bitmapDrawable, iconData, true, true);
    }

	@Override
	public void draw(Canvas canvas) {
		Rect tempRect = mTempRect;
		Rect clip = getClip();
		
		int w = clip.width();
		int h = clip.height();
		
        // Because w and h are the clip's own size, the placement inside the clip lands exactly on
        // it, so tempRect matches the clip.
        Gravity.apply(Gravity.NO_GRAVITY, w, h, clip, tempRect);
        if (w > 0 && h > 0) {
            canvas.save();
            // Centres the icon when the caption is wider: intrinsic width 100 and icon width 60
            // give gap 20.
            int gap = (getIntrinsicWidth() - w) / 2;
            // Moves the clip's top-left corner to (gap, 0); with the clip (120, 40, 180, 100) and
            // gap 20, the canvas shifts by (-100, -40).
            canvas.translate(-tempRect.left + gap, -tempRect.top);
            // Clipping in the translated coordinates keeps only the chosen rectangle, so the rest
            // of the wrapped drawable, drawn at its full bounds, stays hidden.
            canvas.clipRect(tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
            mDrawable.draw(canvas);
            canvas.restore();

            if (mIcon.isShowCaption()) {
                float x = getIntrinsicWidth() / 2;
                // FontMetricsInt.top is negative, so the caption's top edge meets the icon's
                // bottom: h 60 and top -15 put the baseline at 75, and the centre-aligned paint
                // puts the text's middle at x.
                float y = h - mFontMetrics.top;
                String text = mIcon.getName();
                canvas.drawText(text, x, y, mPaint);
            }
        }
	}

    /**
     * Adds up the per-character widths of the trimmed name, giving 0 when no paint exists.
     */
    private int calcTextWidth() {
        if (mPaint == null)
            return 0;

        String text =  mIcon.getName().trim();
        float[] textWidth = new float[text.length()];
        mPaint.getTextWidths(text, textWidth);
        float width = 0;
        for (int i = 0; i < textWidth.length; i++) {
            width = width + textWidth[i];
        }
        return (int)width;
    }
	
	protected void setClip(Rect clip) {
		mClipRect = clip;
	}
	
	protected void setClip(int left, int top, int right, int bottom) {
		setClip(new Rect(left, top, right, bottom));
	}
	
	protected Rect getClip() {
		return mClipRect;
	}
	
	public IconData getIcon() {
		return mIcon;
	}

	@Override
	public void clearColorFilter() {
		mDrawable.clearColorFilter();
	}

	@Override
	public boolean equals(Object o) {
		// Apart from identity, equality is decided by the wrapped drawable, and hashCode below
		// matches it.
		return o == this || mDrawable.equals(o);
	}

	@Override
	public int getChangingConfigurations() {
		return mDrawable.getChangingConfigurations();
	}

	@Override
	public Drawable getCurrent() {
		return this;
	}

	@Override
	public int getGravity() {
		return mDrawable.getGravity();
	}

	@Override
	public int getIntrinsicHeight() {
        int height = mIcon.getHeight();
        // A caption adds one full text line: icon height 48 with top -12 and bottom 3 gives 63.
        if (mIcon.isShowCaption())
            height += (mFontMetrics.bottom - mFontMetrics.top);

        // Without a caption but with padding, half a line is added, so the same metrics give 48 +
        // 7 = 55; mFontMetrics is non-null here because padding creates the paint.
        if (!mIcon.isShowCaption() & mCaptionPadding) {
            height += (mFontMetrics.bottom - mFontMetrics.top) / 2;
        }
        return height;
	}

	@Override
	public int getIntrinsicWidth() {
        // The wider of icon and caption, so a long name widens the drawable and draw centres the
        // icon over it.
        return Math.max(mIcon.getWidth(), calcTextWidth());
	}

	@Override
	public int getMinimumHeight() {
		// Minimum sizes are the bare icon, ignoring caption and padding.
		return mIcon.getHeight();
	}

	@Override
	public int getMinimumWidth() {
		return mIcon.getWidth();
	}

	@Override
	public int getOpacity() {
		return mDrawable.getOpacity();
	}

	@Override
	public boolean getPadding(Rect padding) {
		return mDrawable.getPadding(padding);
	}

	@Override
	public int[] getState() {
		return mDrawable.getState();
	}

	@Override
	public Shader.TileMode getTileModeX() {
		return mDrawable.getTileModeX();
	}

	@Override
	public Shader.TileMode getTileModeY() {
		return mDrawable.getTileModeY();
	}

	@Override
	public Region getTransparentRegion() {
		return mDrawable.getTransparentRegion();
	}

	@Override
	public int hashCode() {
		return mDrawable.hashCode();
	}

	@Override
	public void inflate(Resources r, XmlPullParser parser, AttributeSet attrs)
			throws XmlPullParserException, IOException {
		mDrawable.inflate(r, parser, attrs);
	}

	@Override
	public void invalidateSelf() {
		// Invalidation and scheduling go to the wrapped drawable and its callback, not to a
		// callback set on this object.
		mDrawable.invalidateSelf();
	}

	@Override
	public boolean isStateful() {
		return mDrawable.isStateful();
	}

	@Override
	public Drawable mutate() {
		// Hands back the wrapped drawable's mutate result in place of this object.
		return mDrawable.mutate();
	}

	@Override
	public void scheduleSelf(Runnable what, long when) {
		mDrawable.scheduleSelf(what, when);
	}

	@Override
	public void setAlpha(int alpha) {
		mDrawable.setAlpha(alpha);
	}

	@Override
	public void setAntiAlias(boolean aa) {
		mDrawable.setAntiAlias(aa);
	}

	@Override
	public void setChangingConfigurations(int configs) {
		mDrawable.setChangingConfigurations(configs);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mDrawable.setColorFilter(cf);
	}

	@Override
	public void setColorFilter(int color, PorterDuff.Mode mode) {
		mDrawable.setColorFilter(color, mode);
	}

	@Override
	public void setDither(boolean dither) {
		mDrawable.setDither(dither);
	}

	@Override
	public void setFilterBitmap(boolean filter) {
		mDrawable.setFilterBitmap(filter);
	}

	@Override
	public void setGravity(int gravity) {
		mDrawable.setGravity(gravity);
	}

	@Override
	public boolean setState(int[] stateSet) {
		return mDrawable.setState(stateSet);
	}

	@Override
	public void setTargetDensity(Canvas canvas) {
		mDrawable.setTargetDensity(canvas);
	}

	@Override
	public void setTargetDensity(DisplayMetrics metrics) {
		mDrawable.setTargetDensity(metrics);
	}

	@Override
	public void setTargetDensity(int density) {
		mDrawable.setTargetDensity(density);
	}

	@Override
	public void setTileModeX(Shader.TileMode tileModeX) {
		mDrawable.setTileModeX(tileModeX);
	}

	@Override
	public void setTileModeXY(Shader.TileMode tileModeX, Shader.TileMode tileModeY) {
		mDrawable.setTileModeXY(tileModeX, tileModeY);
	}

	@Override
	public boolean setVisible(boolean visible, boolean restart) {
		return mDrawable.setVisible(visible, restart);
	}

	@Override
	public String toString() {
		return mDrawable.toString();
	}

	@Override
	public void unscheduleSelf(Runnable what) {
		mDrawable.unscheduleSelf(what);
	}

	public void setCaptionColor(int color) {
		// Has no effect when neither caption nor spacing was requested, since no paint exists
		// then.
		if (mPaint != null)
			mPaint.setColor(color);
	}
}
