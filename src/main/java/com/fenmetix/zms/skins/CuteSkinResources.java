/*
 * Supplies the cute skin's drawables and colors by overriding most of DefaultSkinResources,
 * including its background image, landscape background, separator and dashboard face. The
 * overrides load drawables through this class's own mRes field. The constructor sets that field
 * after the parent constructor has set the parent's fields from the same context.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class CuteSkinResources extends DefaultSkinResources
{
	public static final String name = "cute";
	/**
	 * These three fields hide the same-named fields of DefaultSkinResources. The methods declared
	 * here read these copies, while inherited methods such as getButton read the parent's; both
	 * sets come from the same context.
	 */
	Context mContext;
	Resources mRes;
	AssetManager mAssets;
		
	public CuteSkinResources(Context base)
	{
		super(base);
		
		mContext = base;
		mRes = mContext.getResources();
		mAssets = mRes.getAssets();
		
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public Drawable getPreview()
	{
		return mRes.getDrawable(R.drawable.skin_cute_thumbnail);	
	}
	@Override
	public Drawable getBottomBar()
	{
		return mRes.getDrawable(R.drawable.skin_cute_bottom);
	}
	/**
	 * The inherited getLandscapeBackgroundImage delegates to this method, so landscape shows
	 * skin_cute_bg_image as well.
	 */
	@Override
	public Drawable getBackgroundImage()
	{
		return mRes.getDrawable(R.drawable.skin_cute_bg_image);
	}
	@Override
	public Drawable getLandscapeBackground()
	{
		return mRes.getDrawable(R.drawable.skin_cute_horizontal_bg);	
	}
	@Override
	public Drawable getQuickReplyBackground()
	{
		return mRes.getDrawable(R.drawable.skin_cute_quickreply);
	}
	
	@Override
	public Drawable getQuickReplyActionbar()
	{
		return mRes.getDrawable(R.drawable.skin_cute_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_cute_actionbar);
	}
	
	/**
	 * The portrait compose and conversations screens share skin_cute_vertical_bg. Landscape uses
	 * the separate horizontal image returned by the overridden getLandscapeBackground.
	 */
	@Override
	public Drawable getComposeScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_cute_vertical_bg);
	}
	
	@Override
	public Drawable getComposeScreenMyBubble()
	{
		return mRes.getDrawable(R.drawable.skin_cute_bubble_green);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble()
	{
		return mRes.getDrawable(R.drawable.skin_cute_bubble_pink);
	}
	
	@Override
	public int getComposeScreenInfoColor()
	{
		return Color.parseColor("#9cbc4a");
	}
	
	@Override
	public Drawable getConversationsScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_cute_vertical_bg);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_cute_actionbar);
	}
	
	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.skin_cute_list_seperator);
	}
	
	/**
	 * parseColor yields opaque ARGB ints, so "#70ad3a" becomes 0xFF70AD3A. The compose text colors
	 * are not overridden and stay Color.BLACK.
	 */
	@Override
	public int getConversationsScreenTextColorFrom()
	{
		return Color.parseColor("#70ad3a");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject()
	{
		return Color.parseColor("#a62661");
	}
	
	@Override
	public int getConversationsScreenTextColorDate()
	{
		return Color.parseColor("#f272ad");
	}
	
	@Override
	public Drawable getDashboardScreenFace()
	{
		return mRes.getDrawable(R.drawable.skin_cute_dashboard_face);
	}

}
