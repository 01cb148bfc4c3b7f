/*
 * Lists every element a skin can be asked for: a name and preview, then drawables and color ints
 * grouped by quick reply, compose, conversations and dashboard. An implementation returns one
 * value per getter. Adding a method here therefore requires every implementing class, or a class
 * it inherits from, to provide that method.
 */
package com.fenmetix.zms.skins;

import android.graphics.drawable.Drawable;

public interface SkinResourceProvider {

	/* **********************
	 * Skin attributes
	 * *********************/
	
	String getName();

	/**
	 * The skins shown here each return their own skin_*_thumbnail drawable.
	 */
	Drawable getPreview();

	/* **********************
	 * Quick Reply
	 * *********************/
	
	Drawable getQuickReplyBackground();	
	Drawable getQuickReplyActionbar();

	/* **********************
	 * Compose Screen
	 * *********************/

	
	Drawable getComposeScreenActionBarBackground();
	Drawable getComposeScreenBackground();
	Drawable getComposeScreenMyBubble();
	Drawable getComposeScreenFriendBubble();

	/**
	 * Colors are packed ARGB ints as produced by android.graphics.Color, not resource ids, so a
	 * caller applies them directly.
	 */
	int getComposeScreenMyColor();
	int getComposeScreenFriendColor();
	int getComposeScreenEditTextColor();
	int getComposeScreenInfoColor();

	/**
	 * One drawable per Classic, Urban and Gorgeous theme button. The valentine skin supplies its
	 * own resource for each of the three.
	 */
	Drawable getActionBarClassic();
	Drawable getActionBarUrban();
	Drawable getActionBarGorgeous();
	
	Drawable getComposeScreenActionBarFenmetixButton();
	Drawable getComposeScreenActionBarFenmetixButtonDisabled();
	
	Drawable getBottomBar();
	
	Drawable getBackgroundImage();
	Drawable getLandscapeBackground();
	
	Drawable getLandscapeBackgroundImage();
	
	Drawable getShowButtonAttachmentPanelInvisible();
	Drawable getShowButtonAttachmentPanelVisible();
	
	Drawable getSendButton();
	
	Drawable getButton();
	Drawable getButtonBackground();
	Drawable getTextField();
	Drawable getXButton();
	
	Drawable getComposeScreenLogo();
	
	Drawable getAddContactClassic();
	Drawable getAddContactUrban();
	Drawable getAddContactGorgeous();
	
	/* **********************
	 * Conversations Screen 
	 * *********************/
	
	Drawable getConversationsScreenBackground();
	Drawable getConversationsScreenActionBarBackground();
	Drawable getSeperator();

	/**
	 * Text colors for the sender, subject and date on the conversations screen, returned as ARGB
	 * ints.
	 */
	int getConversationsScreenTextColorFrom();
	int getConversationsScreenTextColorSubject();
	int getConversationsScreenTextColorDate();	
	
	/* **********************
	 * Dashboard SCREEN 
	 * *********************/	
	Drawable getDashboardScreenFace();
	Drawable getDashBoardInbox();
	Drawable getDashBoardSent();
	Drawable getDashBoardDraft();
	Drawable getDashBoardTemplates();
	Drawable getDashBoardSkins();
	Drawable getDashBoardShare();
	Drawable getDashBoardScreenBackground();
	
}
