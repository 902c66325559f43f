/*
 * Binds feed rows from a cursor into card views whose layout depends on each row's content type,
 * tier, image column and social avatar host. getItemViewType(Cursor) classifies a row, newView
 * turns that class into a layout through getLayoutForItemViewType, and enhancedBindView fills the
 * inflated card, loading images with Picasso and requesting TapIt banner ads for advertisement
 * rows. Screen width, measured once in the constructor, sets the width of the requested image
 * URLs. A flag set by bindViewForHero widens the image requested for the first row.
 */
package tv.revolt.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.tapit.advertising.TapItAdRequest;
import com.tapit.advertising.TapItAdvertising;
import com.tapit.advertising.TapItBannerAdView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.view.FontTextView;

public class FeedAdapter extends FirstViewReadyCursorAdapter {
    
    private static final String TAG = FeedAdapter.class.getSimpleName();

   
    /**
     * These numbers are returned as view types, and the adapter contract requires each to lie from
     * 0 up to getViewTypeCount() minus one, so every value here must stay within 0..11.
     */
    protected static final int ITEM_TYPE_VIDEO_HERO = 3;
    protected static final int ITEM_TYPE_VIDEO_FEATURED = 4;
    protected static final int ITEM_TYPE_VIDEO = 2;

    private static final int ITEM_TYPE_SOCIAL_TWITTER = 8;
    private static final int ITEM_TYPE_SOCIAL_INSTAGRAM = 9;
    private static final int ITEM_TYPE_SOCIAL_FACEBOOK = 10;

    private static final int ITEM_TYPE_CAMPAIGN = 5;
    private static final int ITEM_TYPE_SHOW = 7;
    private static final int ITEM_TYPE_AD = 11;

    private static final int ITEM_TYPE_NO_IMAGE = 6;

    private static final int ITEM_TYPE_HAS_THUMBNAIL = 1;

    public static final int ITEM_TYPE_FEATURED = 0;
    private LayoutInflater inflater;
    private DisplayMetrics mDisplayMetrics;
    
    /**
     * Set only in the constructor; when false, setListener drops the listener, so no header
     * callback is ever delivered.
     */
    private boolean mUseFirstViewAsHero;
    /**
     * Once bindViewForHero sets this, nothing shown clears it, so every later bind of position 0
     * also asks for the wider image.
     */
    private boolean mShouldRequestHeroImageForFirstPosition;
    private SimpleDateFormat mDateFormatTime;
    
    /**
     * When true, classification returns ITEM_TYPE_HAS_THUMBNAIL for every row before looking at
     * content type, avatar or image.
     */
    private boolean mThumbnailsForNews;
    
    public FeedAdapter(Context context, boolean useDynamicHeader) {
        super(context);
        mUseFirstViewAsHero = useDynamicHeader;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Formats 12-hour hours and minutes in the default time zone, which is read from a fresh
        // Calendar instance.
        mDateFormatTime = new SimpleDateFormat("h:mm", Locale.US);
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        mDateFormatTime.setTimeZone(tz);
        mDisplayMetrics = new DisplayMetrics();
        // mContext is set by the superclass constructor, and this cast needs it to be an Activity;
        // any other context throws ClassCastException here.
        WindowManager wm = ((Activity)mContext).getWindowManager();
        // The metrics are read only once, and getCardImage later uses widthPixels from this
        // snapshot.
        wm.getDefaultDisplay().getMetrics(mDisplayMetrics);
    }
    
    @Override
    public void setListener(
            ReadyForFadingActionbarListener listener) {
        // The header listener reaches the base class only when the adapter was built with
        // useDynamicHeader true; otherwise the base listener stays null.
        if (mUseFirstViewAsHero){
            super.setListener(listener);
        }
    }
    
    public void setThumbnailsForNewsOnly(boolean thumbnails) {
        mThumbnailsForNews = thumbnails;
    }
    
    /**
     * getItemViewType(position) moves the shared cursor to that row. Facebook and Instagram share
     * one layout, hero and featured videos share another, and item_feed is used only for a type
     * value not listed here.
     */
    public int getLayoutForItemViewType(int position) {
        final int viewType = getItemViewType(position);
        int layout = R.layout.item_feed;
        switch(viewType) {
            case ITEM_TYPE_HAS_THUMBNAIL:
                layout = R.layout.item_feed_thumbnail;
                break;
            case ITEM_TYPE_SOCIAL_TWITTER:
                layout = R.layout.item_feed_social_twitter;
                break;
            case ITEM_TYPE_SOCIAL_FACEBOOK:
            case ITEM_TYPE_SOCIAL_INSTAGRAM:
                layout = R.layout.item_feed_social_instagram;
                break;
            case ITEM_TYPE_SHOW:
                layout = R.layout.item_feed_show;
                break;
            case ITEM_TYPE_NO_IMAGE:
                layout = R.layout.item_no_image;
                break;
            case ITEM_TYPE_CAMPAIGN:
                layout = R.layout.item_campaign;
                break;
            case ITEM_TYPE_VIDEO:
                layout = R.layout.item_feed_video;
                break;
            case ITEM_TYPE_VIDEO_HERO:
            case ITEM_TYPE_VIDEO_FEATURED:
                layout = R.layout.item_feed_video_featured;
                break;
            case ITEM_TYPE_FEATURED:
                layout = R.layout.item_feed_featured;
                break;
            case ITEM_TYPE_AD:
                layout = R.layout.item_feed_ad;
                break;
        }
        return layout;
    }
   
    
    /**
     * Checks run in this order: the thumbnails override, social rows by avatar host, rows lacking
     * an image (except campaigns and ads), videos by position and tier, campaigns, shows, ads, and
     * finally tier 1 as featured. For example, a video row with an image and tier 1 gives
     * VIDEO_FEATURED at position 4 but VIDEO_HERO at position 0.
     */
    public int getItemViewType(Cursor cursor) {
        final String cardType = getCardContentType(cursor);
        final String socialImage = getCardSocialAvatar(cursor);
        final String image = cursor.getString(
                cursor.getColumnIndex("media_alternate"));
        // tier is a required column; getColumnIndexOrThrow throws IllegalArgumentException if the
        // cursor lacks it.
        int tier = cursor.getInt(cursor
                .getColumnIndexOrThrow("tier"));
        int itemViewType = ITEM_TYPE_HAS_THUMBNAIL; //actually has an image
        if (mThumbnailsForNews) {
            return itemViewType;
        }
        // A social row whose avatar matches none of the three hosts is not rejected. It falls
        // through to the generic checks below, so with no image it becomes ITEM_TYPE_NO_IMAGE.
        if ("social".equalsIgnoreCase(cardType)) {
            // The social network is recognized by the avatar's host
            if (!TextUtils.isEmpty(socialImage) && socialImage.contains("twimg.com")) {
                return ITEM_TYPE_SOCIAL_TWITTER;
            } else if (!TextUtils.isEmpty(socialImage) && socialImage.contains("instagram.com")) {
                return ITEM_TYPE_SOCIAL_INSTAGRAM;
            } else if (!TextUtils.isEmpty(socialImage) && socialImage.contains("graph.facebook.com")) {
                return ITEM_TYPE_SOCIAL_FACEBOOK;
            }
        }
        // Campaigns and advertisements skip the no-image case even with an empty image column, so
        // they keep their own layouts.
        if (TextUtils.isEmpty(image)
                && !"campaign".equalsIgnoreCase(cardType)
                && !"advertisement".equalsIgnoreCase(cardType)) {
            itemViewType = ITEM_TYPE_NO_IMAGE;
        } else if ("video".equalsIgnoreCase(cardType)) {
            // This reads the cursor's current position, so the caller must already have moved the
            // cursor to the row being classified.
            if (cursor.getPosition() == 0) {
                itemViewType = ITEM_TYPE_VIDEO_HERO;
            } else if (tier == 1) {
                itemViewType = ITEM_TYPE_VIDEO_FEATURED;
            } else {
                itemViewType = ITEM_TYPE_VIDEO;
            }
        } else if ("campaign".equalsIgnoreCase(cardType)) {
            itemViewType = ITEM_TYPE_CAMPAIGN;
        } else if ("shows".equalsIgnoreCase(cardType)) {
            itemViewType = ITEM_TYPE_SHOW;
        } else if ("advertisement".equalsIgnoreCase(cardType)) {
            itemViewType = ITEM_TYPE_AD;
        } else if (tier == 1) {
            itemViewType = ITEM_TYPE_FEATURED;
        }
        return itemViewType;
    }

    @Override
    public int getItemViewType(int position) {
        // CursorAdapter.getItem moves the shared cursor to the position and returns it, so this
        // call repositions the cursor as a side effect.
        Cursor cursor = (Cursor) getItem(position);
        return getItemViewType(cursor);
    }
    
    @Override
    public int getViewTypeCount() {
        // Covers the type values 0 through 11; raising a type constant above 11 would need this
        // count raised as well.
        return 12;
    }
    
    @Override
    public View newView(Context context, final Cursor cursor, ViewGroup parent) {
        // The cursor is already on this row; looking up its position makes
        // getLayoutForItemViewType move it back to the same row.
        int layout = getLayoutForItemViewType(cursor.getPosition());
        return inflater.inflate(layout, parent, false);
    }
    
    /**
     * The flag must be set before bindView because getCardImage reads it inside enhancedBindView.
     * bindView also runs the base class's header capture for position 0.
     */
    public void bindViewForHero(View view, Context context, Cursor cursor) {
        mShouldRequestHeroImageForFirstPosition = true;
        bindView(view, context, cursor);
    }
    
    @Override
    public void enhancedBindView(final View view, final Context context,
            final Cursor cursor) {
        final String typeLabel = getCardContentType(cursor);
        final String title = getCardTitle(cursor);
        final String authorName = getCardAuthor(cursor);
        final String authorHandle = getCardAuthorHandle(cursor);
        final String authorDisplayName = getCardAuthorDisplayName(cursor);
        // The URL is built for every row type, including social rows, and its width depends on the
        // hero flag and the row's position.
        final String imageUrl = getCardImage(cursor);
        final int duration = getCardDuration(cursor);
        final String mediaCreator = getCardCreator(cursor);
        
        final String socialContent = getCardContent(cursor);
        final String socialAvatar = getCardSocialAvatar(cursor);
        
        final String hashTag = getCardHashtag(cursor);
        
        final String slug = getSlug(cursor);
        
        // This must give the same type that newView used when it chose the layout. Otherwise the
        // id lookups below return null for views that layout lacks.
        int viewType = getItemViewType(cursor);
        LogWrap.l(typeLabel + " is viewType " + viewType);
        // Each layout holds only some of these ids, so lookups can return null, which the null
        // checks further down guard against.
        FontTextView titleTextView = (FontTextView)view.findViewById(R.id.textViewTitle);
        ImageView playImageView = (ImageView)view.findViewById(R.id.imageViewPlay);
        ImageView imageView = (ImageView)view.findViewById(R.id.imageViewFeedImage);
        TextView featuredTagTextView = (TextView)view.findViewById(R.id.textViewFeaturedTag);
        TextView authorTextView = (TextView)view.findViewById(R.id.textViewAuthor);
        TextView hashtagTextView = (TextView)view.findViewById(R.id.textViewHashtag);
        TextView videoDurationTextView = (TextView) view.findViewById(R.id.textViewDuration);
        TextView videoCreatorNameTextView = (TextView) view.findViewById(R.id.textViewCreator);
        final ImageView loadingImageView = (ImageView)view.findViewById(R.id.imageViewLoading);
        
        ImageView socialImageViewInstagram = (ImageView)view.findViewById(R.id.imageViewSocialInstagram);
        ImageView socialImageViewTwitter = (ImageView)view.findViewById(R.id.imageViewSocialAvatar);
        FontTextView socialAuthorPseudonymTextView = (FontTextView)view.findViewById(R.id.textViewSocialAuthorName);
        FontTextView socialAuthorHandleTextView = (FontTextView)view.findViewById(R.id.textViewSocialHandle);
        FontTextView socialAuthorContentTextView = (FontTextView)view.findViewById(R.id.textViewSocialContent);
        
        // Twitter and Facebook rows share the avatar, display name, handle and text binding. The
        // avatar load is skipped when the avatar string is empty.
        if (viewType == ITEM_TYPE_SOCIAL_TWITTER || viewType == ITEM_TYPE_SOCIAL_FACEBOOK) {
            if (!TextUtils.isEmpty(socialAvatar)) {
                Picasso.with(context).load(socialAvatar)
                .error(R.drawable.error)
                .placeholder(R.drawable.placeholder_grey_2).into(socialImageViewTwitter);
            }
            socialAuthorPseudonymTextView.setText(authorDisplayName);
            socialAuthorHandleTextView.setText(authorHandle);
            socialAuthorContentTextView.setText(socialContent);
        } else if (viewType == ITEM_TYPE_SOCIAL_INSTAGRAM) {
            LogWrap.d(TAG, "instagram: " + imageUrl);
            // With no image, any Picasso load still pending for this recycled view is cancelled so
            // that an earlier row's image cannot arrive late. The view is then cleared to black.
            if(TextUtils.isEmpty(imageUrl)) {
                Picasso.with(context).cancelRequest(socialImageViewInstagram);
                socialImageViewInstagram.setImageDrawable(null);
                socialImageViewInstagram.setBackgroundColor(Color.BLACK);
            } else {
                Picasso.with(context).load(imageUrl).error(R.drawable.error)
                .placeholder(R.drawable.placeholder_grey_2).into(socialImageViewInstagram);
            }
            socialAuthorHandleTextView.setText(authorHandle);
        } else if ("video".equalsIgnoreCase(typeLabel)) {
            if (playImageView != null) {
                if (duration > 0) {
                    // Duration is in seconds and shown as minutes and zero-padded seconds: 125
                    // gives "2:05", and 3725 gives "62:05".
                    String time = String.format(Locale.US, "%d:%02d", duration / 60, duration % 60 ); 
                    videoDurationTextView.setText(time);
                    videoDurationTextView.setVisibility(View.VISIBLE);
                } else {
                    videoDurationTextView.setVisibility(View.GONE);
                }
                // Only the hero video hides the play icon; featured and regular videos show it.
                if (viewType == ITEM_TYPE_VIDEO_FEATURED || viewType == ITEM_TYPE_VIDEO) {
                    playImageView.setVisibility(View.VISIBLE);
                } else {
                    playImageView.setVisibility(View.GONE);
                }
                if (videoCreatorNameTextView != null) {
                    if (!TextUtils.isEmpty(mediaCreator)) {
                        videoCreatorNameTextView.setText(mediaCreator);
                        videoCreatorNameTextView.setVisibility(View.VISIBLE);
                    } else {
                        videoCreatorNameTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if("campaign".equalsIgnoreCase(typeLabel)) {
            if(hashtagTextView != null) {
                hashtagTextView.setText(hashTag);
            }
        } else if ("advertisement".equalsIgnoreCase(typeLabel)) {
            final TapItBannerAdView bannerAd = (TapItBannerAdView) view.findViewById(R.id.bannerAd);
            final ProgressBar progressBarAdLoading = (ProgressBar) view.findViewById(R.id.progressBarAdLoading);
            
            // The banner stays hidden and the spinner shows until the ad responds. Storing the
            // spinner as the banner's tag lets the listener callbacks reach it through the view
            // they receive.
            bannerAd.setVisibility(View.GONE);
            progressBarAdLoading.setVisibility(View.VISIBLE);
            bannerAd.setTag(progressBarAdLoading);
            
            String zoneId = context.getResources().getString(R.string.tapit_zoneid_mediumrect);
            // This one slug switches the request from the medium-rectangle zone to the banner
            // zone.
            if ("tone-media-728x90-banner".equalsIgnoreCase(slug)) {
                zoneId = context.getResources().getString(R.string.tapit_zoneid_banner);
            }
            TapItAdRequest.Builder requestBuilder = TapItAdvertising.get().getAdRequestBuilder(zoneId);
            // Each bind sets a new listener and starts a new request, including when a recycled ad
            // card is bound again.
            bannerAd.setListener(new TapItBannerAdView.BannerAdListener() {
                
                @Override
                public void onReceiveBannerAd(TapItBannerAdView bannerAdView) {
                    LogWrap.l();
                    bannerAdView.setVisibility(View.VISIBLE);
                    ((View)bannerAdView.getTag()).setVisibility(View.GONE);
                }
                
                @Override
                public void onBannerAdLeaveApplication(TapItBannerAdView bannerAdView) {
                }
                
                @Override
                public void onBannerAdFullscreen(TapItBannerAdView bannerAdView) {
                }
                
                @Override
                public void onBannerAdError(TapItBannerAdView bannerAdView, String error) {
                    LogWrap.l();
                    // On error both the banner and the spinner are hidden, so nothing is left
                    // showing in the ad area.
                    bannerAdView.setVisibility(View.GONE);
                    ((View)bannerAdView.getTag()).setVisibility(View.GONE);
                }
                
                @Override
                public void onBannerAdDismissFullscreen(TapItBannerAdView bannerAdView)
                {
                }
            });
            TapItAdRequest request = requestBuilder.getTapItAdRequest();
            bannerAd.startRequestingAds(request);
        }
        
        if (featuredTagTextView != null) {
            // The featured_item string is formatted with the content type label.
            featuredTagTextView.setText(context.getString(R.string.featured_item, typeLabel));
        }
        
        // When there is no author, the text is cleared so that a recycled view does not keep the
        // previous row's author.
        if (authorTextView != null
                && !TextUtils.isEmpty(authorName)) {
            authorTextView.setText(context.getString(
                    R.string.feed_by_author, authorName));
        } else if (authorTextView != null) {
            authorTextView.setText(null);
        }
        
        // The loading overlay is shown on every bind and hidden only by Picasso's success
        // callback, so it stays visible after a failed load.
        if(loadingImageView != null) {
            loadingImageView.setVisibility(View.VISIBLE);
        }
        
        final int placeHolderImage;
        // The placeholder depends on position. Positions 0, 3 and 6 get grey_2. Positions 2, 4 and
        // 8 get grey_1 (for example, 4 % 3 = 1 and 4 % 2 = 0). Positions 1, 5 and 7 get grey_0.
        if (cursor.getPosition() % 3 == 0) {
            placeHolderImage = R.drawable.placeholder_grey_2; 
        } else if (cursor.getPosition() % 2 == 0) {
            placeHolderImage = R.drawable.placeholder_grey_1; 
        } else {
            placeHolderImage = R.drawable.placeholder_grey_0;
        }
            
        if (imageView != null) {
            if (TextUtils.isEmpty(imageUrl)) {
                // An empty URL sets the error drawable directly without starting a Picasso
                // request.
                imageView.setImageResource(R.drawable.error);
            } else {
                LogWrap.l(imageUrl);
                Picasso.with(context).load(imageUrl).error(R.drawable.error)
                .placeholder(placeHolderImage).into(imageView, new Callback() {

                    @Override
                    public void onSuccess() {
                        if(loadingImageView != null) {
                            loadingImageView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        }

        if (titleTextView != null) {
            // The title is capped at five lines. Html.fromHtml decodes entities and markup, and
            // toString drops the resulting spans so only plain text is set.
            titleTextView.setMaxLines(5);
            if (!TextUtils.isEmpty(title)) {
                titleTextView.setText(Html.fromHtml(title).toString());
            } else {
                // An empty string is set so that a recycled view does not keep the previous row's
                // title.
                titleTextView.setText("");
            }
        }
        
    }
    
    /**
     * Columns read with getColumnIndexOrThrow (slug, display_name, handle, author_name, title) are
     * required for every row bound, because a missing one throws IllegalArgumentException. The
     * other columns are read with getColumnIndex.
     */
    protected String getSlug(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(
                "slug"));
    }

    protected String getCardAuthorDisplayName(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(
                "display_name"));
    }

    protected String getCardHashtag(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(
                "hashtag"));
    }

    protected String getCardSocialAvatar(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(
                "social_avatar"));
    }

    protected String getCardContent(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(
                "content"));
    }

    protected String getCardAuthorHandle(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndexOrThrow(
                "handle"));
    }
    
    protected String getCardContentType(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(
                "content_type"));
    }

    protected String getCardCreator(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex(
                "media_creator"));
    }

    protected int getCardDuration(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex(
                "media_duration"));
    }

    protected String getCardAuthor(Cursor cursor) {
        return cursor.getString(cursor
                .getColumnIndexOrThrow("author_name"));
    }

    protected String getCardTitle(Cursor cursor) {
        return cursor.getString(cursor
                .getColumnIndexOrThrow("title"));
    }

    /**
     * Requests an image as wide as the screen, or 1.5 times as wide for the first row once the
     * hero flag is set. The compound multiply converts back to int by truncation, so 1080 becomes
     * 1620 and 1081 becomes 1621. A height of 0 is passed.
     */
    protected String getCardImage(Cursor c) {
        int width = mDisplayMetrics.widthPixels;
        if(mShouldRequestHeroImageForFirstPosition && c.getPosition() == 0) {
            width *= 1.5;
        }
        return RevoltApplication.getInstance().getImageUrlWithWidthHeight(
                c.getString(c.getColumnIndex("media_alternate")),
                width, 0);
    }
}
