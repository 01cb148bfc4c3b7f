/*
 * Launch screen that decides whether to play a short intro before sending the user on to
 * registration or to the conversation list. The intro shows only when the shared-settings check
 * returns false, the resource flag is on and the screen density is "hdpi"; otherwise the activity
 * routes on at once. While the intro is up, a Timer posts to the main-thread Handler every 1500 ms
 * to cycle a text image through four drawables. The "next" button advances mIntroScreenIndex: the
 * first click swaps in the second layout and the second click routes on. gotoNextScreen picks the
 * target by whether a valid phone number is stored, then finishes this activity.
 */
package com.fenmetix.zms.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.fenmetix.zms.R;
import com.fenmetix.zms.data.BusinessInfoManager;
import com.fenmetix.zms.data.IconData;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.data.FenmetixFlurryAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class is presenting a nice intro screen with logo and such
 *
 */
public class IntroScreen extends Activity implements View.OnClickListener {
    /**
     * Used as both the initial delay and the period of the text-cycling timer, in milliseconds.
     */
    private static final int         TIMER_DELAY = 1500;
    /**
     * Intent extra set to true only when this screen routes to RegistrationScreen.
     */
    public static final String ON_ARRIVAL_FROM_INTRO_SCREEN_KEY = "on_arrival_from_intro_screen_key";
    
    private ImageView mTextImage;
    /**
     * Index of the next text drawable to show, kept in 0..3. Starting at 1 makes the first tick
     * show introscreen_text1, then text2, text3, text0, text1 and so on.
     */
    private int       mTextIndex = 1;
    /**
     * Counts "next" clicks: 0 is the first layout, 1 the second, and 2 leaves the intro.
     */
    private int       mIntroScreenIndex = 0;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * Timer thread run on the UI thread.
     */
    private Handler   mHandler = new Handler();
    private Timer     mTimer;
    
    
    //'update text image' task fired from timer
    final Runnable mUpdateResults = new Runnable() {
        @Override
        public void run() {
            updateImage();
        }
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any setContentView, which showIntoOrNextScreen may call.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Started even when the intro is skipped; it is stopped in onDestroy.
        BusinessInfoManager.startGoogleAnalytics(this);
        showIntoOrNextScreen();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        FenmetixFlurryAgent.onStartSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FenmetixFlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        BusinessInfoManager.stopGoogleAnalytics();
        // mTimer stays null when the intro was skipped, because only setTimers creates it.
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
    
    private void showIntoOrNextScreen() {
        // The settings call runs on every launch, before the resource and density checks are made.
        boolean showIntoScreen = !SettingsManager.getSharedInstance()
                     .checkIfHappenedAndMarkAsHappened("pref_did_show_intro_screen");

        boolean intoScreenEnabled = getResources().getBoolean(R.raw.conf_show_into_screen);
                     
        //so far disable intro screen grids other than 'hdpi'
        intoScreenEnabled &= IconData.getDensityName().equals("hdpi");
        
        // Both the one-time check and the config/density check must pass for the intro to show.
        if (showIntoScreen && intoScreenEnabled) {
            this.setContentView(R.layout.intro_screen);
            
            mTextImage = (ImageView) findViewById(R.id.messageImage);
            Button nextButton = (Button) findViewById(R.id.intro_screen_next_button);
            nextButton.setOnClickListener(IntroScreen.this);
    
            // The timer starts only after mTextImage is bound, because updateImage writes to that
            // view.
            setTimers();
        } else { 
            //should not show the intro screen -> goto next
            gotoNextScreen();
        }
    }
    
    private void setTimers() {
        // updateTextTask
        TimerTask updateTextTask = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the view update is handed to the UI
                // thread through the Handler.
                mHandler.post(mUpdateResults);
            }
        };

        mTimer = new Timer();
        // Fixed rate: the first tick comes after 1500 ms, then one every 1500 ms, until onDestroy.
        mTimer.scheduleAtFixedRate(updateTextTask, TIMER_DELAY, TIMER_DELAY);
    }

    private void updateImage() {
        Drawable selectedImage = null;
        
        switch (mTextIndex) {
        case 0:
            selectedImage = getResources().getDrawable(R.drawable.introscreen_text0);
            break;
        case 1:
            selectedImage = getResources().getDrawable(R.drawable.introscreen_text1);
            break;
        case 2:
            selectedImage = getResources().getDrawable(R.drawable.introscreen_text2);
            break;
        case 3:
            selectedImage = getResources().getDrawable(R.drawable.introscreen_text3);
        }

        // Wraps after the last image: for example 3 becomes (3+1)%4 = 0, which keeps the switch
        // above always matching a case.
        mTextIndex = (mTextIndex+1) % 4;
   
        
        mTextImage.setBackgroundDrawable(selectedImage);
    } 
    
    @Override
    public void onClick(View v) {
        // The counter is incremented before it is tested, so the first click sees 1 and the second
        // click sees 2.
        mIntroScreenIndex++;
        if (mIntroScreenIndex == 2) {
            // After this the call below still runs, but with index 2 it hits the default case and
            // does nothing.
            gotoNextScreen();
        }
        showNextIntroScreen();
    }
    
    private void showNextIntroScreen() {
        switch (mIntroScreenIndex) {
        case 1:
            // Setting a new layout replaces the button, so the listener has to be attached again
            // to the new view.
            this.setContentView(R.layout.intro_screen2);
            Button nextButton = (Button) findViewById(R.id.intro_screen_next_button);
            nextButton.setOnClickListener(IntroScreen.this);
            
            break;
        default:
            break;
        }
    }
    
    private void gotoNextScreen() {
        Intent intent = new Intent();
        
        // Without a valid stored phone number, the user goes to registration and is flagged as
        // coming from the intro.
        if (!SettingsManager.getSharedInstance().hasValidPhoneNumber()) {
            intent.putExtra(ON_ARRIVAL_FROM_INTRO_SCREEN_KEY, true);
            intent.setClass(this, RegistrationScreen.class);
        } else {
            intent.setClass(this, ConversationList.class);
        }
        
        startActivity(intent);
        // Finishing keeps the intro out of the back stack.
        finish();
    }
}
