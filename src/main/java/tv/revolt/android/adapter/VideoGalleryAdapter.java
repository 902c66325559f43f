/*
 * Specializes the feed adapter for video rows: the first cursor row uses the featured video layout
 * and the rest use the standard video layout, and both show a play icon. The card accessor
 * overrides read title, poster, duration and creator from the cursor and report the content type
 * as "video". They return null for the author, social, content, hashtag and slug fields.
 */
package tv.revolt.android.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;

public class VideoGalleryAdapter extends FeedAdapter {

	protected static final int ITEM_TYPE_VIDEO_FEATURED = 0;
	protected static final int ITEM_TYPE_VIDEO = 1;
	
	public VideoGalleryAdapter(Context context, boolean useFirstViewAsHero) {
		super(context, useFirstViewAsHero);
	}
	
	@Override
	public int getItemViewType(Cursor cursor) {
		// Decided by cursor position alone, so the featured layout always goes to row 0 whatever
		// its content.
		return (cursor.getPosition() == 0 ? ITEM_TYPE_VIDEO_FEATURED : ITEM_TYPE_VIDEO);
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getLayoutForItemViewType(int position) {
		int layoutId = R.layout.item_feed_video;
		// The hero type from the feed adapter shares the featured layout; any other type gets the
		// standard video layout.
		switch (getItemViewType(position)) {
		case ITEM_TYPE_VIDEO_FEATURED:
		case ITEM_TYPE_VIDEO_HERO:
			layoutId = R.layout.item_feed_video_featured;
			break;
		}
		return layoutId;
	}
	
	@Override
	public void enhancedBindView(View view, Context context, Cursor cursor) {
		// Runs the feed adapter's shared binding first, then sets only the play icon's visibility.
		super.enhancedBindView(view, context, cursor);
		
		int viewType = getItemViewType(cursor);
		ImageView imageViewPlay = (ImageView) view.findViewById(R.id.imageViewPlay);
		if (viewType == ITEM_TYPE_VIDEO_FEATURED || viewType == ITEM_TYPE_VIDEO) {
			imageViewPlay.setVisibility(View.VISIBLE);
		} else {
			imageViewPlay.setVisibility(View.GONE);
		}
	}

	@Override
	protected String getCardTitle(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("title"));
	}

	@Override
	protected String getCardAuthor(Cursor cursor) {
		return null;
	}

	@Override
	protected String getCardAuthorHandle(Cursor cursor) {
		return null;
	}

	@Override
	protected String getCardAuthorDisplayName(Cursor cursor) {
		return null;
	}

	@Override
	protected String getCardSocialAvatar(Cursor cursor) {
		return null;
	}

	@Override
	protected String getCardContent(Cursor cursor) {
		return null;
	}

	@Override
	protected String getCardContentType(Cursor cursor) {
		return "video";
	}

	@Override
	protected String getCardHashtag(Cursor cursor) {
		return null;
	}

	@Override
	protected String getCardImage(Cursor c) {
		// A null or empty poster is returned unchanged; any other value is turned into a full
		// image URL by the application.
		String videoImage = c.getString(c.getColumnIndexOrThrow("poster"));
		if (!TextUtils.isEmpty(videoImage)) {
			videoImage = RevoltApplication.getInstance().getImageUrl(videoImage);
		}
		return videoImage;
	}

	@Override
	protected int getCardDuration(Cursor cursor) {
		return cursor.getInt(cursor.getColumnIndex("duration"));
	}

	@Override
	protected String getCardCreator(Cursor cursor) {
		return cursor.getString(cursor.getColumnIndex("creator"));
	}

	@Override
	protected String getSlug(Cursor cursor) {
		return null;
	}

}
