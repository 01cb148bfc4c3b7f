/*
 * Supplies the chocolate skin's drawables and colors by overriding selected getters of
 * DefaultSkinResources. Every getter not overridden here, such as the buttons, the dashboard icons
 * and the compose text colors, comes from the default skin. Drawables are loaded through the mRes
 * field that the parent constructor fills from the given context.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class ChocolateSkinResources extends DefaultSkinResources
{
	/**
	 * Static fields are hidden rather than overridden, so getName below has to return this
	 * constant itself; without that override a chocolate instance would report the parent's
	 * "default".
	 */
	public static final String name = "chocolate";
	
	public ChocolateSkinResources(Context base)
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
		return mRes.getDrawable(R.drawable.skin_chocolate_thumbnail);	
	}
	@Override
	public Drawable getBottomBar()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_bottom);
	}
	
	@Override
	public Drawable getQuickReplyBackground()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_quickreply);
	}
	
	@Override
	public Drawable getQuickReplyActionbar()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_actionbar);
	}
	
	/**
	 * The inherited getLandscapeBackground and getDashBoardScreenBackground call this method, so
	 * they also yield skin_chocolate_background. getBackgroundImage is not overridden and stays
	 * null in both orientations.
	 */
	@Override
	public Drawable getComposeScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_background);
	}
	
	@Override
	public Drawable getComposeScreenMyBubble()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_bubble_yellow);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_bubble_brown);
	}
	
	/**
	 * parseColor turns the six-digit hex into an opaque ARGB int, so "#411f0a" becomes 0xFF411F0A;
	 * the conversations sender color reuses the same value.
	 */
	@Override
	public int getComposeScreenInfoColor()
	{
		return Color.parseColor("#411f0a");
	}
	
	@Override
	public Drawable getConversationsScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_background);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_chocolate_actionbar);
	}
	
	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.skin_regular_list_seperator);
	}
	
	@Override
	public int getConversationsScreenTextColorFrom()
	{
		return Color.parseColor("#411f0a");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject()
	{
		return Color.parseColor("#2f8ab2");
	}
	
	@Override
	public int getConversationsScreenTextColorDate()
	{
		return Color.parseColor("#2f8ab2");
	}
	
	/**
	 * Returns null instead of the default face, so callers must handle a missing drawable for this
	 * skin.
	 */
	@Override
	public Drawable getDashboardScreenFace()
	{
		return null;
	}

}
