/*
 * Supplies the "regular" skin. Each override either loads one skin_regular drawable through the
 * inherited mRes or returns a fixed color int. Any SkinResourceProvider getter not overridden here
 * uses the DefaultSkinResources implementation. No results are cached, so every call loads the
 * drawable from resources again.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class RegularSkinResources extends DefaultSkinResources {
	/**
	 * getName returns this constant, so the field and the reported name cannot drift apart.
	 */
	public static final String name = "regular";

	public RegularSkinResources(Context base) {
		super(base);
	}
	
	
	@Override
	public Drawable getPreview(){
		return mRes.getDrawable(R.drawable.skin_regular_thumbnail);
	}	

	@Override
	public String getName() {
			return name;
	}

	@Override
	public Drawable getBottomBar(){
		return mRes.getDrawable(R.drawable.skin_regular_bottom);
	}
	
	@Override
	public Drawable getQuickReplyBackground() {
		return mRes.getDrawable(R.drawable.skin_regular_bg_quickreply);
	}
	
	@Override
	public Drawable getQuickReplyActionbar(){
		// The same action bar drawable is used for quick reply, compose and conversations, so
		// changing this resource restyles all three screens.
		return mRes.getDrawable(R.drawable.skin_regular_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground() {
		return mRes.getDrawable(R.drawable.skin_regular_actionbar);
	}
	

	@Override
	public Drawable getComposeScreenBackground() {
		// The compose and conversations screens share skin_regular_bg.
		return mRes.getDrawable(R.drawable.skin_regular_bg);
	}

	@Override
	public Drawable getComposeScreenMyBubble() {
		return mRes.getDrawable(R.drawable.skin_regular_bubble_grey);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble() {
		return mRes.getDrawable(R.drawable.skin_regular_bubble_black);
	}

	@Override
	public int getComposeScreenEditTextColor() {
		// Edit text, own-message and friend-message text are all black, while info text below is
		// grey.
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
		return Color.GRAY;
	}
	
	@Override
	public Drawable getConversationsScreenBackground() {
		return mRes.getDrawable(R.drawable.skin_regular_bg);
	}

	
	@Override
	public Drawable getConversationsScreenActionBarBackground() {
		return mRes.getDrawable(R.drawable.skin_regular_actionbar);
	}

	

	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.skin_regular_list_seperator);
	}
		
	
	@Override
	public int getConversationsScreenTextColorFrom() {
		// Parsed on every call. "#2b3f4d" becomes the opaque int 0xFF2B3F4D, because a six-digit
		// code is given alpha FF.
		return Color.parseColor("#2b3f4d");
	}

	@Override
	public int getConversationsScreenTextColorSubject() {
		// Subject and date return the same grey "#696969", so both lines of a row share one
		// secondary color.
		return Color.parseColor("#696969");
	}

	@Override
	public int getConversationsScreenTextColorDate() {
		return Color.parseColor("#696969");
	}



	@Override
	public Drawable getDashboardScreenFace() {
		return mRes.getDrawable(R.drawable.skin_regular_dashboard_face);
	}	
}
