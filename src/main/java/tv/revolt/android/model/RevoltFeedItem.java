/*
 * Models one entry of a content feed as mapped from JSON by Gson. It holds a string id, hashtag,
 * slug, title, teaser, date and avatar, a nested Media and Author, a list of Content blocks, and
 * type strings for the content and its container. The layout id doubles as the item's tier:
 * getTier and setTier read and write the same field. Items are identified by their string id alone
 * in equals and hashCode.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RevoltFeedItem {
    private static final String FIELD_ID = "id";
    private static final String FIELD_HASHTAG = "hashtag";
    private static final String FIELD_SLUG = "slug";
    private static final String FIELD_MEDIA = "media";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_TEASER = "teaser";
    private static final String FIELD_LAYOUT_ID = "layoutId";
    private static final String FIELD_DATE = "date";
    private static final String FIELD_AUTHOR = "author";
    private static final String FIELD_CONTENT_TYPE = "contentType";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_CONTAINER_TYPE = "containerType";
    private static final String FIELD_AVATAR = "avatar";

    @SerializedName(FIELD_ID)
    private String mId;

    @SerializedName(FIELD_HASHTAG)
    private String mHashtag;

    @SerializedName(FIELD_SLUG)
    private String mSlug;

    @SerializedName(FIELD_MEDIA)
    private Media mMedia;

    @SerializedName(FIELD_TITLE)
    private String mTitle;

    @SerializedName(FIELD_TEASER)
    private String mTeaser;

    /**
     * Single store for both layout id and tier. There is no separate tier field, so setting either
     * one changes the other.
     */
    @SerializedName(FIELD_LAYOUT_ID)
    private int mLayoutId;

    @SerializedName(FIELD_DATE)
    private String mDate;

    @SerializedName(FIELD_AUTHOR)
    private Author mAuthor;

    @SerializedName(FIELD_CONTENT_TYPE)
    private String mContentType;

    /**
     * The JSON key is the singular "content" but it binds to a list, so the payload value must be
     * an array. The field stays null when the key is missing.
     */
    @SerializedName(FIELD_CONTENT)
    private List<Content> mContents;

    @SerializedName(FIELD_CONTAINER_TYPE)
    private String mContainerType;

    @SerializedName(FIELD_AVATAR)
    private String mAvatar;

    public void setId(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setHashtag(String hashtag) {
        this.mHashtag = hashtag;
    }

    public String getHashtag() {
        return mHashtag;
    }

    public void setSlug(String slug) {
        this.mSlug = slug;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setMedia(Media media) {
        this.mMedia = media;
    }

    public Media getMedia() {
        return mMedia;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTeaser(String teaser) {
        this.mTeaser = teaser;
    }

    public String getTeaser() {
        return mTeaser;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public void setLayoutId(int layoutId) {
        this.mLayoutId = layoutId;
    }

    /**
     * Alias for getLayoutId; for example, an item whose JSON has layoutId 2 reports tier 2.
     */
    public int getTier() {
        return getLayoutId();
    }

    public void setTier(int tier) {
        setLayoutId(tier);
    }

    public void setDate(String date) {
        this.mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setAuthor(Author author) {
        this.mAuthor = author;
    }

    public Author getAuthor() {
        return mAuthor;
    }

    public void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }

    public List<Content> getContents() {
        return mContents;
    }

    public void setContents(List<Content> contents) {
        this.mContents = contents;
    }

    public String getContainerType() {
        return mContainerType;
    }

    public void setContainerType(String containerType) {
        this.mContainerType = containerType;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public void setAvatar(String avatar) {
        this.mAvatar = avatar;
    }

    /**
     * Compares only ids, using String.equals on the other item's id. Both items therefore need a
     * non-null id before they are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RevoltFeedItem) {
            return ((RevoltFeedItem) o).getId().equals(mId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Delegates to the id's String hash, consistent with equals. An item must have a non-null
        // id before it goes into a hash-based collection.
        return mId.hashCode();
    }
}
