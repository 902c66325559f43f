/*
 * Groups FeedMediaItem lists by the role an item plays, one list per JSON key, and picks a single
 * item for display. getTitle hides a title list whose first URL marks a blank title.
 * getPreferedImage and getPreferedVideo choose the first item of the highest-priority list that is
 * present.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.List;

public class MediaTypeList {

    private static final String FIELD_MOBILE = "mobile";
    private static final String FIELD_TITLE = "title";
    /**
     * This key contains a space, so it can only be mapped through SerializedName; a Java field
     * cannot carry that name.
     */
    private static final String FIELD_MAIN_CONTENT = "main content";
    private static final String FIELD_BACKGROUND = "background";
    private static final String FIELD_SLIDESHOW = "slideshow";
    private static final String FIELD_THUMBNAIL = "thumbnail";
    private static final String FIELD_PARALLAX = "parallax";
    private static final String FIELD_POSTER = "poster";

    @Since(2.0)
    @SerializedName(FIELD_MOBILE)
    private List<FeedMediaItem> mMobile;
    @Since(2.0)
    @SerializedName(FIELD_TITLE)
    private List<FeedMediaItem> mTitle;
    @Since(2.0)
    @SerializedName(FIELD_MAIN_CONTENT)
    private List<FeedMediaItem> mMainContent;
    @Since(2.0)
    @SerializedName(FIELD_BACKGROUND)
    private List<FeedMediaItem> mBackground;
    @Since(2.0)
    @SerializedName(FIELD_SLIDESHOW)
    private List<FeedMediaItem> mSlideshows;
    @Since(2.0)
    @SerializedName(FIELD_THUMBNAIL)
    private List<FeedMediaItem> mThumbnail;
    @Since(2.0)
    @SerializedName(FIELD_PARALLAX)
    private List<FeedMediaItem> mParallax;
    @Since(2.0)
    @SerializedName(FIELD_POSTER)
    private List<FeedMediaItem> mPoster;

    public void setBackground(List<FeedMediaItem> background) {
        this.mBackground = background;
    }

    public List<FeedMediaItem> getBackground() {
        return mBackground;
    }

    public void setMainContent(List<FeedMediaItem> mainContent) {
        this.mMainContent = mainContent;
    }

    public List<FeedMediaItem> getMainContent() {
        return mMainContent;
    }

    public void setTitle(List<FeedMediaItem> title) {
        this.mTitle = title;
    }

    /**
     * Returns null when the list is non-empty and its first item's URL contains blank-title or
     * BLANK.png, so a URL ending in BLANK.png makes callers treat the title as absent. Otherwise
     * it returns the stored list, which may itself be null or empty.
     */
    public List<FeedMediaItem> getTitle() {
        if (mTitle != null && mTitle.size() > 0
                && mTitle.get(0) != null
                && (mTitle.get(0).getMediaUrl().contains("blank-title")
                || mTitle.get(0).getMediaUrl().contains("BLANK.png"))) {
            return null;
        }
        return mTitle;
    }

    public void setSlideshows(List<FeedMediaItem> slideshows) {
        this.mSlideshows = slideshows;
    }

    public List<FeedMediaItem> getSlideshows() {
        return mSlideshows;
    }

    public void setThumbnail(List<FeedMediaItem> thumbnail) {
        this.mThumbnail = thumbnail;
    }

    public List<FeedMediaItem> getThumbnail() {
        return mThumbnail;
    }

    public void setParallax(List<FeedMediaItem> parallax) {
        this.mParallax = parallax;
    }

    public List<FeedMediaItem> getParallax() {
        return mParallax;
    }

    public List<FeedMediaItem> getMobile() {
        return mMobile;
    }

    public void setMobile(List<FeedMediaItem> mobile) {
        this.mMobile = mobile;
    }

    public List<FeedMediaItem> getPoster() {
        return mPoster;
    }

    public void setPoster(List<FeedMediaItem> poster) {
        this.mPoster = poster;
    }

    /**
     * Checks lists in the order mobile, main content, poster, background, parallax, title and
     * returns the first element of the first non-null one. For example, with mobile null and main
     * content holding items a and b, the result is a. The title step goes through getTitle, so a
     * blank title yields null.
     */
    public FeedMediaItem getPreferedImage() {
        return getMobile() != null ? mMobile.get(0) :
                getMainContent() != null ? mMainContent.get(0) :
                        (getPoster() != null ? mPoster.get(0) :
                                (getBackground() != null ? mBackground.get(0) :
                                        (getParallax() != null ? mParallax.get(0) :
                                                (getTitle() != null ? mTitle.get(0) : null))));
    }

    /**
     * Looks only at main content and, unlike the image choice, also checks for an empty list,
     * returning its first item or null.
     */
    public FeedMediaItem getPreferedVideo() {
        return mMainContent != null && mMainContent.size() > 0
                ? mMainContent.get(0) : null;
    }
}
