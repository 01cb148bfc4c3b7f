/*
 * Gives a linked view bottom padding equal to this layout's height, applied once on the first
 * measure that yields a nonzero height.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class QuickReplyLinearLayout extends LinearLayout {
	private View mPaddedView=null;
	private boolean isPaddingInitilized;

	public QuickReplyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPaddedView(View linkedViewToBeAdjusted) {
		mPaddedView=linkedViewToBeAdjusted;
		// Clearing the flag makes the next nonzero measure apply the padding to the new view.
		isPaddingInitilized=false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (!isPaddingInitilized) {
			int h=getMeasuredHeight();
			if (h != 0) {
				if (mPaddedView!=null) {
					mPaddedView.setPadding(0, 0, 0, h);					
				}
				isPaddingInitilized=true;
			}
		}			
	}
}
