/*
 * Supplies the "summer" skin through the inherited mRes: drawables for the bottom bar,
 * backgrounds, quick reply, compose bubbles, conversations list and dashboard, plus fixed text
 * colors. In addition to the set that the regular and school skins override, it also supplies a
 * background image and a landscape background. getLandscapeBackgroundImage is not overridden, so
 * it stays with DefaultSkinResources. Each getter loads its drawable again on every call, and the
 * class keeps no state apart from the name constant.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class SummerSkinResources extends DefaultSkinResources {
	public static final String name = "summer";
	
	public SummerSkinResources(Context base) {
		super(base);
	}
	
	@Override
	public Drawable getPreview(){
		return mRes.getDrawable(R.drawable.skin_summer_thumbnail);
	}
	
	@Override
	public String getName() {
		return name;
	}

	/* **********************
	 * Bottom Bar
	 * *********************/	
	@Override
	public Drawable getBottomBar() {
		return mRes.getDrawable(R.drawable.skin_summer_bottom);
	}

	/* **********************
	 * Background Image 
	 * *********************/	
	@Override
	public Drawable getBackgroundImage(){
		// Uses skin_summer_bg_image, a separate drawable from skin_summer_bg, which the compose
		// and conversations screens use.
		return mRes.getDrawable(R.drawable.skin_summer_bg_image);
	}
	
	@Override
	public Drawable getLandscapeBackground(){
		// Landscape background from skin_summer_horizontal_bg. It is a different getter from
		// getLandscapeBackgroundImage, which this class does not override.
		return mRes.getDrawable(R.drawable.skin_summer_horizontal_bg);
	}
	
	
	
	/* **********************
	 * Quick Reply Compose SCREEN
	 * *********************/	
	@Override
	public Drawable getQuickReplyBackground(){
		return mRes.getDrawable(R.drawable.skin_summer_quickreply);
	}
	
	/* **********************
	 * Classic Compose SCREEN
	 * *********************/
	@Override
	public Drawable getQuickReplyActionbar(){
		return mRes.getDrawable(R.drawable.skin_summer_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground() {
		return mRes.getDrawable(R.drawable.skin_summer_actionbar);
	}

	@Override
	public Drawable getComposeScreenBackground(){
		return mRes.getDrawable(R.drawable.skin_summer_bg);
	}

	@Override
	public Drawable getComposeScreenMyBubble() {
		// Own messages use the orange bubble and friend messages the green one. Text in both
		// bubbles is black, through the two color getters below.
		return mRes.getDrawable(R.drawable.skin_summer_bubble_orange);
	}

	@Override
	public Drawable getComposeScreenFriendBubble() {
		return mRes.getDrawable(R.drawable.skin_summer_bubble_green);
	}

	@Override
	public int getComposeScreenEditTextColor() {
		return Color.BLACK;
	}

	@Override
	public int getComposeScreenMyColor() {
		return Color.BLACK;
	}
	
	@Override
	public int getComposeScreenFriendColor() {
		return Color.BLACK;
	}
	
	
	@Override	
	public int getComposeScreenInfoColor() {
		// Parsed on every call. "#003673" yields 0xFF003673, which is opaque because a six-digit
		// code gets alpha FF.
		return Color.parseColor("#003673");
	}	
	
	
	/* **********************
	 * Conversations SCREEN
	 * *********************/
	@Override
	public Drawable getConversationsScreenBackground() {
		return mRes.getDrawable(R.drawable.skin_summer_bg);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground() {
		return mRes.getDrawable(R.drawable.skin_summer_actionbar);
	}
	
	@Override
	public Drawable getSeperator() {
		return mRes.getDrawable(R.drawable.skin_summer_list_seperator);
	}
	
	@Override
	public int getConversationsScreenTextColorFrom() {
		// The sender name is green "#498813". Subject and date below share the darker blue
		// "#001d4a", which parses to 0xFF001D4A.
		return Color.parseColor("#498813");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject() {
		return Color.parseColor("#001d4a");
	}
	
	@Override
	public int getConversationsScreenTextColorDate() {
		return Color.parseColor("#001d4a");
	}	
	
	
	/* **********************
	 * Dashboard SCREEN 
	 * *********************/	
	@Override
	public Drawable getDashboardScreenFace() {
		return mRes.getDrawable(R.drawable.skin_summer_dashboard_face);
	}
}
