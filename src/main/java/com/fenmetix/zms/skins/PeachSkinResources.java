/*
 * Supplies the peach skin by overriding DefaultSkinResources for the quick-reply, compose and
 * conversations drawables and colors. Drawables are read through the inherited mRes. The
 * background image, the buttons and the dashboard icons are inherited from the default skin.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class PeachSkinResources extends DefaultSkinResources
{
	public static final String name = "peach";
	
	public PeachSkinResources(Context base)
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
		return mRes.getDrawable(R.drawable.skin_peach_thumbnail);
	}
	
	@Override
	public Drawable getBottomBar()
	{
		return mRes.getDrawable(R.drawable.skin_peach_bottom);
	}
	
	
	/**
	 * Uses skin_peach_background, the same drawable as the compose and conversations backgrounds,
	 * rather than a separate quick-reply image.
	 */
	@Override
	public Drawable getQuickReplyBackground()
	{
		return mRes.getDrawable(R.drawable.skin_peach_background);
	}
	
	@Override
	public Drawable getQuickReplyActionbar()
	{
		return mRes.getDrawable(R.drawable.skin_peach_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_peach_actionbar);
	}
	
	/**
	 * The inherited getLandscapeBackground and getDashBoardScreenBackground call this method, so
	 * landscape and the dashboard also show skin_peach_background.
	 */
	@Override
	public Drawable getComposeScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_peach_background);
	}
	
	@Override
	public Drawable getComposeScreenMyBubble()
	{
		return mRes.getDrawable(R.drawable.skin_peach_bubble_peach);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble()
	{
		return mRes.getDrawable(R.drawable.skin_peach_bubble_orange);
	}
	
	@Override
	public int getComposeScreenInfoColor()
	{
		return Color.parseColor("#ff6e6f");
	}
	
	@Override
	public Drawable getConversationsScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_peach_background);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_peach_actionbar);
	}
	
	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.skin_peach_list_seperator);
	}
	
	/**
	 * parseColor yields opaque ARGB, so "#a77c53" becomes 0xFFA77C53. The subject color reuses the
	 * info color "#ff6e6f".
	 */
	@Override
	public int getConversationsScreenTextColorFrom()
	{
		return Color.parseColor("#a77c53");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject()
	{
		return Color.parseColor("#ff6e6f");
	}
	
	@Override
	public int getConversationsScreenTextColorDate()
	{
		return Color.parseColor("#fffefa");
	}
	
	/**
	 * Null replaces the default face, so callers must handle having no drawable for this skin.
	 */
	@Override
	public Drawable getDashboardScreenFace()
	{
		return null;
	}
}
