package com.fenmetix.zms.util;

import android.app.Activity;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.fenmetix.zms.R;
import com.fenmetix.zms.app.DashboardActivity;

/**
 * Swipes between the two main screens by a sideways fling on a footer. On the conversation list
 * (screen 0) a fling to the left opens the dashboard, as its button does; on the dashboard
 * (screen 1) a fling to the right closes it, back to the list.
 */
public class ActivitySwiper extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    private final Activity mActivity;
    private final int mScreenIndex;
    private final GestureDetector mDetector;

    public ActivitySwiper(Activity activity, int screenIndex) {
        mActivity = activity;
        mScreenIndex = screenIndex;
        mDetector = new GestureDetector(activity, this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // The gesture is only followed to a fling when its first touch is taken.
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null || Math.abs(velocityX) < Math.abs(velocityY)) {
            return false;
        }
        if (mScreenIndex == 0 && velocityX < 0) {
            mActivity.startActivity(new Intent(mActivity, DashboardActivity.class));
            mActivity.overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
            return true;
        }
        if (mScreenIndex == 1 && velocityX > 0) {
            mActivity.finish();
            return true;
        }
        return false;
    }
}
