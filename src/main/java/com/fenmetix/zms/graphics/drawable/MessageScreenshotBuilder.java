/*
 * Renders the text of an Editable into a square white bitmap, drawing each whitespace-separated
 * word as text, or as the IconDrawable from an image span that covers it. build first calls
 * calculateBitmapSize, which measures every item to fix the row height and a side length that
 * makes the rows roughly square. build then walks the same tokens again and lays them out left to
 * right, starting a new row when an item would pass the right edge. Both passes locate tokens the
 * same way, so measuring and drawing stay in step.
 */
package com.fenmetix.zms.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextPaint;
import android.text.style.DynamicDrawableSpan;

import com.fenmetix.zms.data.IconData;

import java.util.StringTokenizer;

public class MessageScreenshotBuilder {
    private final int xGap = 5;
    private final int yGap = 5;
    /**
     * How far text baselines sit above the bottom of their row.
     */
    private final int yBottomMargine = 10;
    private final int defaultWidth = 72;
    private final int defaultHeight = 72;
    Bitmap mBitmap;
    private Editable mEditedText;
    private final TextPaint mPaint;
    /**
     * Row height: the larger of the text size and the tallest icon, plus yGap; set by
     * calculateBitmapSize and used by build.
     */
    private int mMessHeightInPixels;
    private int mWidth;
    private int mHeight;
    protected final Paint.FontMetricsInt mFontMetrics;

    public MessageScreenshotBuilder(Editable editedText){
        mEditedText = editedText;
        mPaint = new TextPaint();
        mPaint.setColor(Color.BLACK);
        // Centre alignment lets build pass the middle of a token's slot as the x position.
        mPaint.setTextSize(IconData.densityFontSize + 2);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setFakeBoldText(true);
        mFontMetrics = mPaint.getFontMetricsInt();
    }

    public Bitmap build(){
        calculateBitmapSize();
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBitmap);
        canvas.drawColor(Color.WHITE);

        // Text before the first icon stands on the first row's bottom, as drY - yBottomMargine.
        int ulX = 0, ulY = 0, drX, drY = mMessHeightInPixels - yGap + yBottomMargine;
        String text = mEditedText.toString();
        int end = 0;
        StringTokenizer tokens = new StringTokenizer(text);
        while (tokens.hasMoreElements()) {
            String token = tokens.nextToken();
            // Searching from the previous token's end finds the occurrence being read, not an
            // earlier identical word, so spans are looked up at the right offsets.
            int start = text.indexOf(token, end);
            end = start + token.length();
            IconDrawable icon = getTokenIcon(start, end);
            if (icon != null) {
                // Each icon is rendered at its intrinsic size into its own bitmap and then copied
                // 1:1 into the layout.
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas cv = new Canvas(bitmap);
                icon.draw(cv);
                Rect src = new Rect(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                // An item that would cross mWidth starts a new row, one row height plus yGap
                // lower.
                if (icon.getIntrinsicWidth() + ulX > mWidth){
                    ulX = 0;
                    ulY += mMessHeightInPixels + yGap;
                }
                drX = ulX + icon.getIntrinsicWidth();
                // drY now marks the icon's bottom, so text that follows an icon sits
                // yBottomMargine above that bottom.
                drY = ulY + icon.getIntrinsicHeight();
                Rect desc = new Rect(ulX, ulY, drX, drY);
                canvas.drawBitmap(bitmap, src, desc, null);
                ulX  =  ulX + icon.getIntrinsicWidth() + xGap;
            } else{
                if (getTokenWidth(token) + ulX > mWidth){
                    ulX = 0;
                    ulY += mMessHeightInPixels + yGap;
                    // The text baseline moves down by the same step as ulY.
                    drY += mMessHeightInPixels + yGap;
                }
                drX = ulX + getTokenWidth(token);
                canvas.drawText(token, (ulX + drX) / 2, drY - yBottomMargine, mPaint);
                ulX  = ulX + getTokenWidth(token) + xGap;
            }
        }

        return mBitmap;
    }

    private void calculateBitmapSize() {
        String text = mEditedText.toString();
        int end = 0;
        int messWidthInPixels = 0;
        mMessHeightInPixels = (int)mPaint.getTextSize() + yGap;
        StringTokenizer tokens = new StringTokenizer(text);
        while (tokens.hasMoreElements()) {
            String token = tokens.nextToken();
            int start = text.indexOf(token, end);
            end = start + token.length();
            IconDrawable icon = getTokenIcon(start, end);
            if (icon != null) {
                messWidthInPixels += icon.getIntrinsicWidth() + xGap;
                if (mMessHeightInPixels < icon.getIntrinsicHeight() + yGap){
                    mMessHeightInPixels = icon.getIntrinsicHeight() + yGap;
                }
            } else{
                messWidthInPixels += getTokenWidth(token) + xGap;
            }
        }

        // Rows are chosen so that width/rows is about height times rows: 1000 px of items with 40
        // px rows gives sqrt(25) = 5 rows, a 200 by 200 bitmap. The divisor is at least yGap, so
        // it is never zero.
        int row = (int)Math.round(Math.sqrt((float)messWidthInPixels / mMessHeightInPixels));
        if (row > 0) {
            mWidth = messWidthInPixels / row;
            mHeight = mMessHeightInPixels * row;
            // Both sides take the larger value so the bitmap is square: 300 px with 60 px rows
            // gives 2 rows, 150 by 120, then 150 by 150.
            if (mWidth < mHeight)
                mWidth = mHeight;
            else
                mHeight = mWidth;
        }
        else{
            // Reached when rounding gives 0 rows, such as empty text (width 0) or a total width
            // under a quarter of a row height.
            mWidth = defaultWidth;
            mHeight = defaultHeight;
        }
    }

    private IconDrawable getTokenIcon(int start, int end){
        DynamicDrawableSpan[] imageSpans = mEditedText.getSpans(start, end, DynamicDrawableSpan.class);
        if (imageSpans == null || imageSpans.length == 0)
            return null;
        // Only the first span's drawable is used, and it must be an IconDrawable or the cast
        // throws.
        return (IconDrawable)imageSpans[0].getDrawable();
    }

    private int getTokenWidth(String token){
        if (mPaint == null)
            return 0;
        float[] textWidth = new float[token.length()];
        mPaint.getTextWidths(token, textWidth);
        float width = 0;
        for (int i = 0; i < textWidth.length; i++){
            width = width + textWidth[i];
        }
        return (int)width;
    }
}
