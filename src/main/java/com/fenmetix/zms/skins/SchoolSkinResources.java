/*
 * Supplies the "school" skin, mapping screen elements to skin_school drawables and hex colors read
 * through the inherited mRes. Unlike the regular, summer and valentine skins, it does not override
 * the edit text, own-message or friend-message text colors, so those come from
 * DefaultSkinResources; only the info color is set here. The compose and conversations screens
 * share one background and one action bar, so replacing either resource changes both screens.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class SchoolSkinResources extends DefaultSkinResources {
	public static final String name = "school";
	
	public SchoolSkinResources(Context base) {
		super(base);
	}
	@Override
	public String getName() {
		return name;
	}

	
	@Override
	public Drawable getPreview(){
		return mRes.getDrawable(R.drawable.skin_school_thumbnail);
	}
	
	/* **********************
	 * Bottom Bar
	 * *********************/	
	@Override
	public Drawable getBottomBar(){
		return mRes.getDrawable(R.drawable.skin_school_bottom);
	}
	
	
	/* **********************
	 * Quick Reply Compose SCREEN
	 * *********************/	
	@Override
	public Drawable getQuickReplyBackground(){
		return mRes.getDrawable(R.drawable.skin_school_quickreply);
	}
	
	
	/* **********************
	 * Classic Compose SCREEN
	 * *********************/
	@Override
	public Drawable getQuickReplyActionbar(){
		return mRes.getDrawable(R.drawable.skin_school_actionbar);
	}
	@Override
	public Drawable getComposeScreenActionBarBackground() {
		return mRes.getDrawable(R.drawable.skin_school_actionbar);
	}

	@Override
	public Drawable getComposeScreenBackground(){
		return mRes.getDrawable(R.drawable.skin_school_background);
	}

	@Override
	public Drawable getComposeScreenMyBubble() {
		// Own messages use the bus bubble and the friend's messages use the brain bubble, so the
		// two sides of a conversation look different.
		return mRes.getDrawable(R.drawable.skin_school_bubble_bus);
	}

	@Override
	public Drawable getComposeScreenFriendBubble() {
		return mRes.getDrawable(R.drawable.skin_school_bubble_brain);
	}

	
	@Override	
	public int getComposeScreenInfoColor() {
		// The same navy as the subject and date colors below. It is parsed on every call into the
		// opaque int 0xFF0C327F.
		return Color.parseColor("#0c327f");
	}

	/* **********************
	 * Conversations SCREEN
	 * *********************/
	@Override
	public Drawable getConversationsScreenBackground() {
		return mRes.getDrawable(R.drawable.skin_school_background);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground() {
		return mRes.getDrawable(R.drawable.skin_school_actionbar);
	}
	
	@Override
	public Drawable getSeperator() {
		return mRes.getDrawable(R.drawable.skin_school_list_seperator);
	}	

	@Override
	public int getConversationsScreenTextColorFrom() {
		// The sender name is brown "#4d2b15", which parses to 0xFF4D2B15; subject and date use the
		// navy "#0c327f".
		return Color.parseColor("#4d2b15");
	}

	@Override
	public int getConversationsScreenTextColorSubject() {
		return Color.parseColor("#0c327f");
	}

	@Override
	public int getConversationsScreenTextColorDate() {
		return Color.parseColor("#0c327f");
	}

	/* **********************
	 * Dashboard SCREEN 
	 * *********************/	
	@Override
	public Drawable getDashboardScreenFace() {
		// References R.drawable.skin_school_dashborad_face exactly as spelled in R, so renaming
		// that drawable means changing this reference too.
		return mRes.getDrawable(R.drawable.skin_school_dashborad_face);
	}	

}
