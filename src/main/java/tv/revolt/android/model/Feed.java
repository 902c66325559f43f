/*
 * Top-level feed response as Gson reads it: the full feed, the top and latest item lists, and a
 * single hero item. Any section missing from the JSON stays null, so callers must check before
 * iterating.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Feed
{
	private static final String FIELD_FEED = "feed";
	private static final String FIELD_TOP = "top";
	private static final String FIELD_LATEST = "latest";
	private static final String FIELD_HERO = "hero";

	@SerializedName(FIELD_FEED)
	private List<RevoltFeedItem> mFeed;
	@SerializedName(FIELD_TOP)
	private List<RevoltFeedItem> mTops;
	@SerializedName(FIELD_LATEST)
	private List<RevoltFeedItem> mLatests;
	/**
	 * A single item, not a list, unlike the other three sections.
	 */
	@SerializedName(FIELD_HERO)
	private RevoltFeedItem mHero;

	public void setTops(List<RevoltFeedItem> tops)
	{
		mTops = tops;
	}

	public List<RevoltFeedItem> getTops()
	{
		return mTops;
	}

	public void setLatests(List<RevoltFeedItem> latests)
	{
		mLatests = latests;
	}

	public List<RevoltFeedItem> getLatests()
	{
		return mLatests;
	}

	public void setFeed(List<RevoltFeedItem> feeds)
	{
		mFeed = feeds;
	}

	public List<RevoltFeedItem> getFeed()
	{
		return mFeed;
	}

	public void setHero(RevoltFeedItem hero)
	{
		mHero = hero;
	}

	public RevoltFeedItem getHero()
	{
		return mHero;
	}
}
