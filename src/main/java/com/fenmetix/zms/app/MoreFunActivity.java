/*
 * Hosts three tabs, each a WebViewActivity loading a URL read from resources, under a skinned
 * background and a bottom bar with two navigation buttons. finish() is overridden so that closing
 * the screen also starts DashboardActivity unless the conversations button cleared
 * gotoDashboardOnFinish first. The dashboard button, and any other path that calls finish,
 * therefore lands on the dashboard, while the conversations button only closes this screen.
 */
package com.fenmetix.zms.app;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;

import com.fenmetix.mms.widget.TabbedMenuWindow;
import com.fenmetix.zms.R;
import com.fenmetix.zms.data.SettingsManager;
import com.fenmetix.zms.skins.SkinResourceProvider;

public class MoreFunActivity extends TabActivity implements View.OnClickListener {
    /**
     * Matched by identity in onClick to tell the two bottom-bar buttons apart.
     */
    ImageButton mGotoConversations;
    ImageButton mGotoDashboard;
    
    //unless selectively changed by user
    private boolean gotoDashboardOnFinish = true;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requested before setContentView, as window features must be.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        this.setContentView(R.layout.more_fun_activity);
               
        TabHost tabHost = getTabHost();  // The activity TabHost
        TabHost.TabSpec spec;           // Reusable TabSpec for each tab
        
        Resources resouces = getResources();
        
        
        //===================== Tab 1 ==================================
        Intent intent = new Intent().setClass(this, WebViewActivity.class);
        // Each tab passes its resource URL to WebViewActivity under the "view_url" extra.
        intent.putExtra("view_url", resouces.getString(R.raw.z_wallpapers_url));
        
        spec = tabHost.newTabSpec("wallpapers")
                                  .setIndicator(TabbedMenuWindow.createTabView(this, resouces.getString(R.string.live_wallpapers_tab_caption)))
                                  .setContent(intent);
        
        // Tabs appear in the order they are added: wallpapers, facebook, desktops.
        tabHost.addTab(spec);
        
        
        //===================== Tab 2 ==================================
        intent = new Intent().setClass(this, WebViewActivity.class);
        // Same pattern as the first tab, with a different URL resource and caption.
        intent.putExtra("view_url", resouces.getString(R.raw.z_facebook_url));
        
        spec = tabHost.newTabSpec("facebook")
                                  .setIndicator(TabbedMenuWindow.createTabView(this, resouces.getString(R.string.facebook_tab_caption)))
                                  .setContent(intent);
        
        tabHost.addTab(spec);
        
        
        
        //===================== Tab 3 ==================================
        intent = new Intent().setClass(this, WebViewActivity.class);
        // Same pattern again for the third tab.
        intent.putExtra("view_url", resouces.getString(R.raw.z_desktops_url));
        
        spec = tabHost.newTabSpec("desktops")
                                  .setIndicator(TabbedMenuWindow.createTabView(this, resouces.getString(R.string.desktops_tab_caption)))
                                  .setContent(intent);
        
        tabHost.addTab(spec);
        
     
        mGotoDashboard =  (ImageButton) findViewById(R.id.goto_dashboardButton);
        mGotoDashboard.setOnClickListener(this);
        
        mGotoConversations =  (ImageButton) findViewById(R.id.goto_conversations_button);
        mGotoConversations.setOnClickListener(this);
    

        updateUiSkin();
    }
    
    
    /**
     * Unlike the preview screen, this ignores orientation and always uses the compose-screen
     * background.
     */
    public void updateUiSkin() {
        SkinResourceProvider selectedSkin = SettingsManager.getSharedInstance().getSkinResourceProvider();
        
        FrameLayout topContainer = (FrameLayout) findViewById(R.id.more_fun_background);
        topContainer.setBackgroundDrawable(selectedSkin.getComposeScreenBackground());
        
        FrameLayout bottomBar = (FrameLayout) findViewById(R.id.bottombar);
        bottomBar.setBackgroundDrawable(selectedSkin.getBottomBar());
    
    }
    
    
    @Override
    public void onClick(View v) {
        if(v == mGotoConversations) {
            // The flag must be cleared before finish(), because the overridden finish reads it.
            gotoDashboardOnFinish = false;
            this.finish();
        } else if (v == mGotoDashboard) {
            this.finish();
        }
    }
    private void gotoDashboard() {
        Intent intent = new Intent();
        intent.setClass(this, DashboardActivity.class);
        startActivity(intent);
    }
    
    @Override
    public void finish() {
        // The dashboard is started after super.finish(); this activity is only marked finishing,
        // so startActivity still works.
        super.finish();
        
        if (gotoDashboardOnFinish) {
            gotoDashboard();
        }
    }
}
