/*
 * Supplies the hiphop skin by overriding DefaultSkinResources for backgrounds, bubbles, the
 * separator, the dashboard face and text colors. The info text and the conversation list text are
 * white or near-white. Drawables come from the inherited mRes, and anything not overridden, such
 * as buttons and dashboard icons, comes from the default skin.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class HiphopSkinResources extends DefaultSkinResources
{
	public static final String name = "hiphop";
	
	public HiphopSkinResources(Context base)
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
		return mRes.getDrawable(R.drawable.skin_hiphop_thumbnail);	
	}
	@Override
	public Drawable getBottomBar()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_bottom);
	}
	
	/**
	 * The inherited getLandscapeBackgroundImage delegates here, so landscape shows this same
	 * image. The landscape background itself is replaced with a horizontal variant below.
	 */
	@Override
	public Drawable getBackgroundImage()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_bg_image);
	}
	
	@Override
	public Drawable getLandscapeBackground()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_horizontal_bg);
	}
	
	
	@Override
	public Drawable getQuickReplyBackground()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_quickreply);
	}
	
	@Override
	public Drawable getQuickReplyActionbar()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_background);
	}
	
	@Override
	public Drawable getComposeScreenMyBubble()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_bubble_red);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_bubble_black);
	}
	
	
	
	/**
	 * These three overrides return Color.BLACK, the same value DefaultSkinResources returns, so
	 * the compose text colors are unchanged.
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
	
	/**
	 * Color.WHITE is opaque 0xFFFFFFFF. The subject and date below use it as well, while the
	 * sender uses "#f5f5f5", which becomes 0xFFF5F5F5.
	 */
	@Override
	public int getComposeScreenInfoColor()
	{
		return Color.WHITE;
	}
	
	
	@Override
	public Drawable getConversationsScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_background);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_actionbar);
	}
	
	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_seperator);
	}
	
	@Override
	public int getConversationsScreenTextColorFrom()
	{
		return Color.parseColor("#f5f5f5");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject()
	{
		return Color.WHITE;
	}
	
	@Override
	public int getConversationsScreenTextColorDate()
	{
		return Color.WHITE;
	}
	
	/**
	 * Returns a real face drawable, unlike the chocolate, exclusive and peach skins, which return
	 * null.
	 */
	@Override
	public Drawable getDashboardScreenFace()
	{
		return mRes.getDrawable(R.drawable.skin_hiphop_dashboard_face);
	}

}
