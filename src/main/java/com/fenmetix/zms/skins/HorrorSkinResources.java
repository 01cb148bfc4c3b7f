/*
 * Supplies the horror skin by overriding DefaultSkinResources for its portrait and landscape
 * backgrounds and overlay images, bubbles, action bars, separator, dashboard face and text colors.
 * Drawables are loaded through the inherited mRes. Buttons and dashboard icons still come from the
 * default skin.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class HorrorSkinResources extends DefaultSkinResources
{
	public static final String name = "horror";
	
	public HorrorSkinResources(Context base)
	{
		super(base);
		
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public Drawable getPreview()
	{
		return mRes.getDrawable(R.drawable.skin_horror_thumbnail);	
	}
	@Override
	public Drawable getBottomBar()
	{
		return mRes.getDrawable(R.drawable.skin_horror_bottom);
	}
	
	@Override
	public Drawable getBackgroundImage()
	{
		return mRes.getDrawable(R.drawable.skin_horror_bg_image);
	}
	@Override
	public Drawable getLandscapeBackground()
	{
		return mRes.getDrawable(R.drawable.skin_horror_horizontal_bg);
	}
	
	/**
	 * Both image getters are overridden here. Unlike the cute and hiphop skins, the landscape
	 * overlay is therefore its own horizontal image rather than the portrait one.
	 */
	@Override
	public Drawable getLandscapeBackgroundImage()
	{
		return mRes.getDrawable(R.drawable.skin_horror_horizontal_bg_image);
	}
	
	@Override
	public Drawable getQuickReplyBackground()
	{
		return mRes.getDrawable(R.drawable.skin_horror_quickreply);
	}
	
	@Override
	public Drawable getQuickReplyActionbar()
	{
		return mRes.getDrawable(R.drawable.skin_horror_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_horror_actionbar);
	}
	
	/**
	 * The inherited getDashBoardScreenBackground also returns this drawable, while the landscape
	 * getters above supply their own images.
	 */
	@Override
	public Drawable getComposeScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_horror_bg);
	}
	
	@Override
	public Drawable getComposeScreenMyBubble()
	{
		return mRes.getDrawable(R.drawable.skin_horror_bubble_grey);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble()
	{
		return mRes.getDrawable(R.drawable.skin_horror_bubble_yellow);
	}
	
	
	
	/**
	 * Returns Color.BLACK like DefaultSkinResources, and so do the two bubble text colors below.
	 */
	@Override
	public int getComposeScreenEditTextColor()
	{
		return Color.BLACK;
	}
	
	@Override
	public int getComposeScreenMyColor()
	{
		return Color.BLACK;
	}
	
	@Override
	public int getComposeScreenFriendColor()
	{
		return Color.BLACK;
	}
	
	@Override
	public int getComposeScreenInfoColor()
	{
		return Color.WHITE;
	}
	
	
	@Override
	public Drawable getConversationsScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_horror_bg);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_horror_actionbar);
	}
	
	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.skin_horror_list_seperator);
	}
	
	/**
	 * parseColor gives opaque ARGB, so "#d2d2d2" becomes 0xFFD2D2D2. The subject and date colors
	 * both use "#f5ed1e".
	 */
	@Override
	public int getConversationsScreenTextColorFrom()
	{
		return Color.parseColor("#d2d2d2");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject()
	{
		return Color.parseColor("#f5ed1e");
	}
	
	@Override
	public int getConversationsScreenTextColorDate()
	{
		return Color.parseColor("#f5ed1e");
	}
	
	/**
	 * Returns a face drawable where the chocolate, exclusive and peach skins return null.
	 */
	@Override
	public Drawable getDashboardScreenFace()
	{
		return mRes.getDrawable(R.drawable.skin_horror_dashboard_face);
	}
}
