/*
 * Supplies the exclusive skin by overriding the quick-reply, compose and conversations drawables
 * and colors of DefaultSkinResources. Drawables are read through the inherited mRes. The
 * background image, the buttons and the dashboard icons are inherited from the default skin.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class ExclusiveSkinResources extends DefaultSkinResources
{
	public static final String name = "exclusive";
	
	public ExclusiveSkinResources(Context base)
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
		return mRes.getDrawable(R.drawable.skin_exclusive_thumbnail);	
	}
	@Override
	public Drawable getBottomBar()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_bottom);
	}
	
	@Override
	public Drawable getQuickReplyBackground()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_quickreply);
	}
	
	@Override
	public Drawable getQuickReplyActionbar()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_actionbar);
	}
	
	/**
	 * One drawable serves the compose and conversations screens. Through the inherited
	 * getLandscapeBackground and getDashBoardScreenBackground, it also serves landscape and the
	 * dashboard.
	 */
	@Override
	public Drawable getComposeScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_background);
	}
	
	@Override
	public Drawable getComposeScreenMyBubble()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_bubble_green);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_bubble_blue);
	}
	
	/**
	 * parseColor gives opaque ARGB, so "#304e62" becomes 0xFF304E62, the same value as the
	 * conversations sender color.
	 */
	@Override
	public int getComposeScreenInfoColor()
	{
		return Color.parseColor("#304e62");
	}
	
	@Override
	public Drawable getConversationsScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_background);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_exclusive_actionbar);
	}
	
	/**
	 * Shares skin_regular_list_seperator with the chocolate skin rather than using a skin-specific
	 * separator.
	 */
	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.skin_regular_list_seperator);
	}
	
	@Override
	public int getConversationsScreenTextColorFrom()
	{
		return Color.parseColor("#304e62");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject()
	{
		return Color.parseColor("#5aa3c4");
	}
	
	@Override
	public int getConversationsScreenTextColorDate()
	{
		return Color.parseColor("#5aa3c4");
	}
	
	/**
	 * Null replaces the default dashboard face, so callers must cope with no drawable for this
	 * skin.
	 */
	@Override
	public Drawable getDashboardScreenFace()
	{
		return null;
	}

}
