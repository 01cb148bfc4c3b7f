/*
 * A preference row with two buttons whose taps go to the listener that setListener stores. The
 * row's layout is set in the constructor, and each bind reattaches the click handlers.
 */
package com.fenmetix.mms.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.fenmetix.zms.R;

/**
 * The row of buttons at the top of the settings: rate us and send a review.
 */
public class UpperButtonsPreferece extends Preference {
    public interface TopButtonClickListener {
        void onRateUsClick();

        void onSendReviewClick();
    }

    private TopButtonClickListener mListener;

    public UpperButtonsPreferece(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.top_preferece_buttons);
    }

    public void setListener(TopButtonClickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Handlers are attached each time the row's view is bound, and a tap calls the stored
        // listener, so setListener must have run before any tap.
        view.findViewById(R.id.rate_us_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onRateUsClick();
            }
        });
        view.findViewById(R.id.send_review_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mListener.onSendReviewClick();
            }
        });
    }
}
