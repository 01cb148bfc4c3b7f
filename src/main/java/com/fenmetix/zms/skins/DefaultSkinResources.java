/*
 * Provides the base skin: it answers every SkinResourceProvider getter from the app's packaged
 * drawables and fixed colors, and the other skins subclass it and override only what differs. The
 * constructor caches the context's Resources and AssetManager in fields that the drawable getters
 * read. A few getters call other getters instead of naming a drawable. Through virtual dispatch, a
 * subclass that overrides getComposeScreenBackground or getBackgroundImage therefore also changes
 * the landscape and dashboard backgrounds, unless it overrides those getters too.
 */
package com.fenmetix.zms.skins;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.fenmetix.zms.R;

public class DefaultSkinResources extends ContextWrapper implements SkinResourceProvider
{
	/**
	 * Each subclass's own name constant hides this static field rather than overriding it, so
	 * every subclass must also override getName or it would report "default".
	 */
	public static final String name = "default";

	/**
	 * Set once in the constructor from the wrapped context; every drawable getter below loads
	 * through mRes.
	 */
	Context mContext;
	Resources mRes;
	AssetManager mAssets;
	
	public DefaultSkinResources(Context base)
	{
		// ContextWrapper must receive its base context first; the fields below are then filled
		// from that same context.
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
	
	/**
	 * Loads the drawable anew from Resources on each call. An id absent from the packaged
	 * resources would throw Resources.NotFoundException.
	 */
	@Override
	public Drawable getPreview()
	{
		return mRes.getDrawable(R.drawable.skin_default_thumbnail);
	}
	
	@Override
	public Drawable getBottomBar()
	{
		return mRes.getDrawable(R.drawable.skin_default_bottom);
	}
	
	/**
	 * Null means the skin has no separate overlay image; subclasses such as the cute, hiphop and
	 * horror skins return one.
	 */
	@Override
	public Drawable getBackgroundImage()
	{
		return null;
	}
	
	/**
	 * Delegates through virtual dispatch, so a subclass's compose background is reused for
	 * landscape unless that subclass overrides this method. For the chocolate skin this yields
	 * skin_chocolate_background.
	 */
	@Override
	public Drawable getLandscapeBackground()
	{
		return getComposeScreenBackground();
	}
	
	/**
	 * Follows getBackgroundImage, so it is null here. For the hiphop skin, which overrides only
	 * the portrait image, it yields skin_hiphop_bg_image.
	 */
	@Override
	public Drawable getLandscapeBackgroundImage()
	{
		return getBackgroundImage();
	}
	
	@Override
	public Drawable getButtonBackground()
	{		
		return mRes.getDrawable(R.drawable.icon);
	}
	
	@Override
	public Drawable getQuickReplyBackground()
	{
		return mRes.getDrawable(R.drawable.skin_default_quickreply);
	}
	
	@Override
	public Drawable getQuickReplyActionbar()
	{
		return mRes.getDrawable(R.drawable.skin_default_neutral_actionbar);
	}
	
	@Override
	public Drawable getAddContactClassic()
	{
		return mRes.getDrawable(R.drawable.add_contact_button_classic);
	}
	
	@Override
	public Drawable getAddContactUrban()
	{
		return mRes.getDrawable(R.drawable.add_contact_button_urban);
	}
	
	@Override
	public Drawable getAddContactGorgeous()
	{
		return mRes.getDrawable(R.drawable.add_contact_button_gor);
	}
	
	@Override
	public Drawable getComposeScreenLogo()
	{
		return mRes.getDrawable(R.drawable.action_bar_logo);
	}
	
	@Override
	public Drawable getComposeScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_default_neutral_actionbar);
	}
	
	@Override
	public Drawable getComposeScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_default_compose_background);
	}
	
	@Override
	public Drawable getComposeScreenMyBubble()
	{
		return mRes.getDrawable(R.drawable.skin_default_bubble_gray);
	}
	
	@Override
	public Drawable getComposeScreenFriendBubble()
	{
		return mRes.getDrawable(R.drawable.skin_default_bubble_green);
	}
	
	/**
	 * The three compose text colors are opaque black here, and no subclass shown returns a
	 * different value for them.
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
		return Color.GRAY;
	}
	
	@Override 
	public Drawable getXButton()
	{	
		return mRes.getDrawable(R.drawable.quick_reply_x_button_selector);
	}
	
	@Override
	public Drawable getButton()
	{
		return mRes.getDrawable(R.drawable.fenmetix_button);
	}
	
	@Override
	public Drawable getTextField()
	{
		return mRes.getDrawable(R.drawable.fenmetix_edit_text);
	}
	
	@Override
	public Drawable getShowButtonAttachmentPanelInvisible()
	{
		return mRes.getDrawable(R.drawable.attachment);
	}
	
	@Override
	public Drawable getShowButtonAttachmentPanelVisible()
	{
		return mRes.getDrawable(R.drawable.pencil);
	}
	
	@Override
	public Drawable getSendButton()
	{
		return mRes.getDrawable(R.drawable.send);
	}
	
	@Override
	public Drawable getComposeScreenActionBarFenmetixButton()
	{
		return mRes.getDrawable(R.drawable.quick_reply_fenmetix_button_selector);
	}
	
	@Override
	public Drawable getComposeScreenActionBarFenmetixButtonDisabled()
	{
		return mRes.getDrawable(R.drawable.quick_reply_fenmetix_button_selector_disabled);
	}
	
	@Override
	public Drawable getConversationsScreenBackground()
	{
		return mRes.getDrawable(R.drawable.skin_default_compose_background);
	}
	
	@Override
	public Drawable getConversationsScreenActionBarBackground()
	{
		return mRes.getDrawable(R.drawable.skin_default_neutral_actionbar);
	}
	
	@Override
	public Drawable getSeperator()
	{
		return mRes.getDrawable(R.drawable.list_seperator);
	}
	
	/**
	 * Color.parseColor reads "#RRGGBB" and sets alpha to 0xFF, so "#2b3f4d" becomes 0xFF2B3F4D.
	 * The subject and date colors both use "#696969".
	 */
	@Override
	public int getConversationsScreenTextColorFrom()
	{
		return Color.parseColor("#2b3f4d");
	}
	
	@Override
	public int getConversationsScreenTextColorSubject()
	{
		return Color.parseColor("#696969");
	}
	
	@Override
	public int getConversationsScreenTextColorDate()
	{
		return Color.parseColor("#696969");
	}
	
	/**
	 * Shares the compose background through dispatch, so each subclass that overrides
	 * getComposeScreenBackground also sets its dashboard background.
	 */
	@Override
	public Drawable getDashBoardScreenBackground()
	{
		return getComposeScreenBackground();
	}
	
	@Override
	public Drawable getDashboardScreenFace()
	{
		return mRes.getDrawable(R.drawable.skin_default_dashboard_face);
	}
	
	@Override
	public Drawable getActionBarClassic()
	{	
		return mRes.getDrawable(R.drawable.theme_button_selector_classic);
	}
	
	@Override
	public Drawable getActionBarUrban()
	{
		return mRes.getDrawable(R.drawable.theme_button_selector_urban);
	}
	
	@Override
	public Drawable getActionBarGorgeous()
	{
		return mRes.getDrawable(R.drawable.theme_button_selector_gor);
	}
	
	@Override
	public Drawable getDashBoardInbox()
	{
		return mRes.getDrawable(R.drawable.dashboard_inbox);
	}

	@Override
	public Drawable getDashBoardSent()
	{
		return mRes.getDrawable(R.drawable.dashboard_sent);
	}

	@Override
	public Drawable getDashBoardDraft()
	{
		return mRes.getDrawable(R.drawable.dashboard_drafts);
	}
	
	@Override
	public Drawable getDashBoardTemplates()
	{
		return mRes.getDrawable(R.drawable.dashboard_fun);
	}
	
	@Override
	public Drawable getDashBoardSkins()
	{
		return mRes.getDrawable(R.drawable.dashboard_skins);
	}
	
	@Override
	public Drawable getDashBoardShare()
	{
		return mRes.getDrawable(R.drawable.dashboard_share);
	}

}
