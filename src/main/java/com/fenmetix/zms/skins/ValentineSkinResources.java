/*
 * Supplies the "valentine" skin. Each getter either loads a skin_valentine drawable through the
 * inherited mRes or returns a fixed color. Any getter it does not override falls back to
 * DefaultSkinResources. Compose and conversations share the skin_valentine_bg background. Quick
 * reply, compose and conversations share the skin_valentine_actionbar drawable, so changing either
 * resource affects several screens at once.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

/**
 * Skin registered under the key "valentine". Besides the common set it overrides the fenmetix action
 * bar buttons and the Classic, Urban and Gorgeous theme buttons.
 */
public class ValentineSkinResources extends DefaultSkinResources {
	/**
	 * getName returns this constant, so the reported name always matches the field.
	 */
	public static final String name = "valentine";
	
	public ValentineSkinResources(Context base) {
		super(base);
	}
	@Override
	public String getName() {
		return name;
	}

	
	@Override
	public Drawable getPreview(){
		return mRes.getDrawable(R.drawable.skin_valentine_thumbnail);
	}
	
	/* **********************
	 * Bottom Bar
	 * *********************/	
	@Override
	public Drawable getBottomBar(){
		return mRes.getDrawable(R.drawable.skin_valentine_bottom);
	}
	
	
	/* **********************
	 * Quick Reply Compose SCREEN
	 * *********************/	
	@Override
	public Drawable getQuickReplyBackground(){
		return mRes.getDrawable(R.drawable.skin_valentine_quickreply);
	}
	
	
	/* **********************
	 * Classic Compose SCREEN
	 * *********************/
	@Override
	public Drawable getQuickReplyActionbar(){
		return mRes.getDrawable(R.drawable.skin_valentine_actionbar);
	}
	@Override
	public Drawable getComposeScreenActionBarBackground() {
		return mRes.getDrawable(R.drawable.skin_valentine_actionbar);
	}

	@Override
	public Drawable getComposeScreenBackground(){
		return mRes.getDrawable(R.drawable.skin_valentine_bg);
	}

	@Override
	public Drawable getComposeScreenMyBubble() {
		// Own messages use the gift bubble and friend messages the cupcake bubble. Text in both is
		// black, through getComposeScreenMyColor and getComposeScreenFriendColor.
		return mRes.getDrawable(R.drawable.skin_valentine_bubble_gift);
	}

	@Override
	public Drawable getComposeScreenFriendBubble() {
		return mRes.getDrawable(R.drawable.skin_valentine_bubble_cupcake);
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
		// Info text is black as well, so in this skin the edit text, own-message, friend-message
		// and info colors are all Color.BLACK (0xFF000000).
		return Color.BLACK;
	}	
	
	@Override
	public Drawable getComposeScreenActionBarFenmetixButton() {
		// Enabled and disabled fenmetix buttons are two separate selector resources. Change both
		// together so the button keeps one look.
		return mRes.getDrawable(R.drawable.skin_valentine_quick_reply_fenmetix_button_selector);
	}
	
	@Override
	public Drawable getComposeScreenActionBarFenmetixButtonDisabled(){
		// Loaded from its own resource rather than derived from the enabled drawable, so the
		// disabled look is entirely whatever
		// skin_valentine_quick_reply_fenmetix_button_selector_disabled defines.
		return mRes.getDrawable(R.drawable.skin_valentine_quick_reply_fenmetix_button_selector_disabled);
	}

	
	/* **********************
	 * Conversations SCREEN
	 * *********************/
	@Override
	public Drawable getConversationsScreenBackground() {
		return mRes.getDrawable(R.drawable.skin_valentine_bg);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground() {
		// The same action bar drawable used by quick reply and compose.
		return mRes.getDrawable(R.drawable.skin_valentine_actionbar);
	}
	
	@Override
	public Drawable getSeperator() {
		return mRes.getDrawable(R.drawable.skin_valentine_list_seperator);
	}
	
	@Override
	public int getConversationsScreenTextColorFrom() {
		// Sender names are white, with "#ffffff" parsing to 0xFFFFFFFF. Subject and date share the
		// amber "#fec96a", which parses to 0xFFFEC96A.
		return Color.parseColor("#ffffff");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject() {
		return Color.parseColor("#fec96a");
	}
	
	@Override
	public int getConversationsScreenTextColorDate() {
		return Color.parseColor("#fec96a");
	}	
	
	
	/* **********************
	 * Dashboard SCREEN 
	 * *********************/	
	@Override
	public Drawable getDashboardScreenFace() {
		return mRes.getDrawable(R.drawable.skin_valentine_dashboard_face);
	}		
	
	/**
	 * Drawable for the classic button
	 */
	@Override
	public Drawable getActionBarClassic() {
		// Each of the three theme buttons reads a separate resource, so a change to their shared
		// look must be made in all three.
		return mRes.getDrawable(R.drawable.skin_valentine_theme_button_selector_classic);
	}
	
	/**
	 * Drawable for the Urban button
	 */
	@Override
	public Drawable getActionBarUrban() {
		return mRes.getDrawable(R.drawable.skin_valentine_theme_button_selector_urban);
	}
	
	/**
	 * Drawable for the Gorgeous button
	 */
	@Override
	public Drawable getActionBarGorgeous() {
		// This resource name ends in the short suffix gor rather than gorgeous, so look for it
		// under that name when editing.
		return mRes.getDrawable(R.drawable.skin_valentine_theme_button_selector_gor);
	}	
}
