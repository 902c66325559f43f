/*
 * Holds one media entry of a feed. Gson fills it from JSON keys named in the FIELD_ constants, and
 * it travels between Android components as a Parcelable. Gson sets the private fields directly
 * through their SerializedName keys, while the Parcel constructor and writeToParcel copy the same
 * twenty-four fields in one fixed order. The accessors are plain reads and writes with no checks,
 * so a string field is null and an int field is 0 when its JSON key was absent. A new field has to
 * be added in three places at matching positions: the annotated field, the Parcel constructor and
 * writeToParcel.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FeedMediaItem implements Parcelable {

    /**
     * JSON key names are kept as constants so each SerializedName annotation below points at one
     * spelling; changing a value here changes which JSON key Gson reads and writes for that field.
     */
    private static final String FIELD_MEDIA_RESOLUTION_ID = "mediaResolutionId";
    private static final String FIELD_MEDIA_TITLE = "mediaTitle";
    private static final String FIELD_MEDIA_TYPE_ID = "mediaTypeId";
    private static final String FIELD_LINK_LAYOUT_TYPE = "linkLayoutType";
    private static final String FIELD_MEDIA_RESOLUTION = "mediaResolution";
    private static final String FIELD_MEDIA_ID = "mediaId";
    private static final String FIELD_MEDIA_URL = "mediaUrl";
    private static final String FIELD_MEDIA_FORMAT = "mediaFormat";
    private static final String FIELD_MEDIA_ORDER = "mediaOrder";
    private static final String FIELD_MEDIA_SUB_TYPE = "mediaSubType";
    private static final String FIELD_MEDIA_WIDTH = "mediaWidth";
    private static final String FIELD_MEDIA_GROUP_ID = "mediaGroupId";
    private static final String FIELD_MEDIA_CREATOR = "mediaCreator";
    private static final String FIELD_MEDIA_HYPERLINK = "mediaHyperlink";
    private static final String FIELD_POSTER_LINK = "posterLink";
    private static final String FIELD_MEDIA_TYPE = "mediaType";
    private static final String FIELD_MEDIA_DURATION = "mediaDuration";
    private static final String FIELD_MEDIA_SUB_TYPE_ID = "mediaSubTypeId";
    private static final String FIELD_MEDIA_TEASER = "mediaTeaser";
    private static final String FIELD_THUMB_LINK = "thumbLink";
    private static final String FIELD_LINK_LAYOUT_TYPE_ID = "linkLayoutTypeId";
    private static final String FIELD_MEDIA_HEIGHT = "mediaHeight";
    private static final String FIELD_MEDIA_FORMAT_ID = "mediaFormatId";
    private static final String FIELD_VIEWS = "views";

    /**
     * Lets Parcel rebuild instances: createFromParcel hands the stream to the Parcel constructor,
     * and newArray supplies a typed array of the requested size whose slots start null.
     */
    public static final Creator<FeedMediaItem> CREATOR = new Creator<FeedMediaItem>() {
        @Override
        public FeedMediaItem createFromParcel(Parcel in) {
            // Each call builds a fresh item, reading from the Parcel's current position, which
            // must sit at the start of this item's data.
            return new FeedMediaItem(in);
        }

        @Override
        public FeedMediaItem[] newArray(int size) {
            return new FeedMediaItem[size];
        }
    };

    /**
     * The numeric ids, order and views are ints, so a missing JSON key leaves them at 0 rather
     * than null.
     */
    @SerializedName(FIELD_MEDIA_RESOLUTION_ID)
    private int mMediaResolutionId;
    @SerializedName(FIELD_MEDIA_TITLE)
    private String mMediaTitle;
    @SerializedName(FIELD_MEDIA_TYPE_ID)
    private int mMediaTypeId;
    @SerializedName(FIELD_LINK_LAYOUT_TYPE)
    private String mLinkLayoutType;
    @SerializedName(FIELD_MEDIA_RESOLUTION)
    private String mMediaResolution;
    @SerializedName(FIELD_MEDIA_ID)
    private String mMediaId;
    /**
     * MediaTypeList.getTitle inspects this URL on the first title item, so an item whose URL
     * contains blank-title or BLANK.png in a title list makes that whole list come back as null.
     */
    @SerializedName(FIELD_MEDIA_URL)
    private String mMediaUrl;
    @SerializedName(FIELD_MEDIA_FORMAT)
    private String mMediaFormat;
    @SerializedName(FIELD_MEDIA_ORDER)
    private int mMediaOrder;
    @SerializedName(FIELD_MEDIA_SUB_TYPE)
    private String mMediaSubType;
    /**
     * Width, height and duration are kept as strings, not numbers, so any numeric use needs
     * parsing by the caller.
     */
    @SerializedName(FIELD_MEDIA_WIDTH)
    private String mMediaWidth;
    @SerializedName(FIELD_MEDIA_GROUP_ID)
    private String mMediaGroupId;
    @SerializedName(FIELD_MEDIA_CREATOR)
    private String mMediaCreator;
    @SerializedName(FIELD_MEDIA_HYPERLINK)
    private String mMediaHyperlink;
    @SerializedName(FIELD_POSTER_LINK)
    private String mPosterLink;
    @SerializedName(FIELD_MEDIA_TYPE)
    private String mMediaType;
    @SerializedName(FIELD_MEDIA_DURATION)
    private String mMediaDuration;
    @SerializedName(FIELD_MEDIA_SUB_TYPE_ID)
    private int mMediaSubTypeId;
    @SerializedName(FIELD_MEDIA_TEASER)
    private String mMediaTeaser;
    @SerializedName(FIELD_THUMB_LINK)
    private String mThumbLink;
    /**
     * Unlike mediaTypeId and mediaSubTypeId, linkLayoutTypeId and mediaFormatId are strings, so
     * they are parceled with writeString and compared as text.
     */
    @SerializedName(FIELD_LINK_LAYOUT_TYPE_ID)
    private String mLinkLayoutTypeId;
    @SerializedName(FIELD_MEDIA_HEIGHT)
    private String mMediaHeight;
    @SerializedName(FIELD_MEDIA_FORMAT_ID)
    private String mMediaFormatId;
    @SerializedName(FIELD_VIEWS)
    private int mViews;

    /**
     * The no-argument constructor leaves every string null and every int 0 until a setter or
     * Gson's reflection fills them.
     */
    public FeedMediaItem() {
    }

    /**
     * Setters and getters below store and return values unchanged, with no validation, defaulting
     * or copying.
     */
    public void setMediaResolutionId(int mediaResolutionId) {
        this.mMediaResolutionId = mediaResolutionId;
    }

    public int getMediaResolutionId() {
        return mMediaResolutionId;
    }

    public void setMediaTitle(String mediaTitle) {
        this.mMediaTitle = mediaTitle;
    }

    public String getMediaTitle() {
        return mMediaTitle;
    }

    public void setMediaTypeId(int mediaTypeId) {
        this.mMediaTypeId = mediaTypeId;
    }

    public int getMediaTypeId() {
        return mMediaTypeId;
    }

    public void setLinkLayoutType(String linkLayoutType) {
        this.mLinkLayoutType = linkLayoutType;
    }

    public String getLinkLayoutType() {
        return mLinkLayoutType;
    }

    public void setMediaResolution(String mediaResolution) {
        this.mMediaResolution = mediaResolution;
    }

    public String getMediaResolution() {
        return mMediaResolution;
    }

    public void setMediaId(String mediaId) {
        this.mMediaId = mediaId;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mMediaUrl = mediaUrl;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }

    public void setMediaFormat(String mediaFormat) {
        this.mMediaFormat = mediaFormat;
    }

    public String getMediaFormat() {
        return mMediaFormat;
    }

    public void setMediaOrder(int mediaOrder) {
        this.mMediaOrder = mediaOrder;
    }

    public int getMediaOrder() {
        return mMediaOrder;
    }

    public void setMediaSubType(String mediaSubType) {
        this.mMediaSubType = mediaSubType;
    }

    public String getMediaSubType() {
        return mMediaSubType;
    }

    public void setMediaWidth(String mediaWidth) {
        this.mMediaWidth = mediaWidth;
    }

    public String getMediaWidth() {
        return mMediaWidth;
    }

    public void setMediaGroupId(String mediaGroupId) {
        this.mMediaGroupId = mediaGroupId;
    }

    public String getMediaGroupId() {
        return mMediaGroupId;
    }

    public void setMediaCreator(String mediaCreator) {
        this.mMediaCreator = mediaCreator;
    }

    public String getMediaCreator() {
        return mMediaCreator;
    }

    public void setMediaHyperlink(String mediaHyperlink) {
        this.mMediaHyperlink = mediaHyperlink;
    }

    public String getMediaHyperlink() {
        return mMediaHyperlink;
    }

    public void setPosterLink(String posterLink) {
        this.mPosterLink = posterLink;
    }

    public String getPosterLink() {
        return mPosterLink;
    }

    public void setMediaType(String mediaType) {
        this.mMediaType = mediaType;
    }

    public String getMediaType() {
        return mMediaType;
    }

    public void setMediaDuration(String mediaDuration) {
        this.mMediaDuration = mediaDuration;
    }

    public String getMediaDuration() {
        return mMediaDuration;
    }

    public void setMediaSubTypeId(int mediaSubTypeId) {
        this.mMediaSubTypeId = mediaSubTypeId;
    }

    public int getMediaSubTypeId() {
        return mMediaSubTypeId;
    }

    public void setMediaTeaser(String mediaTeaser) {
        this.mMediaTeaser = mediaTeaser;
    }

    public String getMediaTeaser() {
        return mMediaTeaser;
    }

    public void setThumbLink(String thumbLink) {
        this.mThumbLink = thumbLink;
    }

    public String getThumbLink() {
        return mThumbLink;
    }

    public void setLinkLayoutTypeId(String linkLayoutTypeId) {
        this.mLinkLayoutTypeId = linkLayoutTypeId;
    }

    public String getLinkLayoutTypeId() {
        return mLinkLayoutTypeId;
    }

    public void setMediaHeight(String mediaHeight) {
        this.mMediaHeight = mediaHeight;
    }

    public String getMediaHeight() {
        return mMediaHeight;
    }

    public void setMediaFormatId(String mediaFormatId) {
        this.mMediaFormatId = mediaFormatId;
    }

    public String getMediaFormatId() {
        return mMediaFormatId;
    }

    public int getViews() {
        return mViews;
    }

    public void setViews(int views) {
        mViews = views;
    }

    /**
     * Rebuilds an item by reading fields in exactly the order writeToParcel wrote them. Parcel
     * data carries no field names, so reordering or dropping one read shifts every later value
     * onto the wrong field. Ints and strings interleave, starting with resolution id, title and
     * type id. A read of the wrong kind therefore desynchronizes the rest of the stream.
     */
    public FeedMediaItem(Parcel in) {
        mMediaResolutionId = in.readInt();
        mMediaTitle = in.readString();
        mMediaTypeId = in.readInt();
        mLinkLayoutType = in.readString();
        mMediaResolution = in.readString();
        mMediaId = in.readString();
        mMediaUrl = in.readString();
        mMediaFormat = in.readString();
        mMediaOrder = in.readInt();
        mMediaSubType = in.readString();
        mMediaWidth = in.readString();
        mMediaGroupId = in.readString();
        mMediaCreator = in.readString();
        mMediaHyperlink = in.readString();
        mPosterLink = in.readString();
        mMediaType = in.readString();
        mMediaDuration = in.readString();
        mMediaSubTypeId = in.readInt();
        mMediaTeaser = in.readString();
        mThumbLink = in.readString();
        mLinkLayoutTypeId = in.readString();
        mMediaHeight = in.readString();
        mMediaFormatId = in.readString();
        mViews = in.readInt();
    }

    /**
     * Returns 0 because the item holds only ints and strings, with no file descriptors that would
     * need the CONTENTS_FILE_DESCRIPTOR flag.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the twenty-four fields in the same order the Parcel constructor reads them; flags is
     * not used because no nested Parcelable is written. writeString accepts null, so an absent
     * string comes back as null after the round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mMediaResolutionId);
        dest.writeString(mMediaTitle);
        dest.writeInt(mMediaTypeId);
        dest.writeString(mLinkLayoutType);
        dest.writeString(mMediaResolution);
        dest.writeString(mMediaId);
        dest.writeString(mMediaUrl);
        dest.writeString(mMediaFormat);
        dest.writeInt(mMediaOrder);
        dest.writeString(mMediaSubType);
        dest.writeString(mMediaWidth);
        dest.writeString(mMediaGroupId);
        dest.writeString(mMediaCreator);
        dest.writeString(mMediaHyperlink);
        dest.writeString(mPosterLink);
        dest.writeString(mMediaType);
        dest.writeString(mMediaDuration);
        dest.writeInt(mMediaSubTypeId);
        dest.writeString(mMediaTeaser);
        dest.writeString(mThumbLink);
        dest.writeString(mLinkLayoutTypeId);
        dest.writeString(mMediaHeight);
        dest.writeString(mMediaFormatId);
        dest.writeInt(mViews);
    }
}
