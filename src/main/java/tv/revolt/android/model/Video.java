/*
 * Holds one video record parsed from JSON: @SerializedName ties thirty fields to the keys in the
 * FIELD_ constants, and plain setters and getters expose them unchanged. The one derived value is
 * the start time in epoch milliseconds, found by parsing the startDate text with a per-instance
 * UTC formatter that each constructor builds. Two videos count as equal when their ids match, and
 * hashCode follows the same rule. writeToParcel writes the thirty values in declaration order, and
 * the Parcel constructor, reached via CREATOR, reads them back in that order; the formatter is
 * rebuilt rather than parcelled.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Video implements Parcelable {

    private static final String FIELD_CODE = "code";
    private static final String FIELD_MEDIA_FORMAT_TYPE_ID = "mediaFormatTypeId";
    private static final String FIELD_MEDIA_TYPE_ID = "mediaTypeId";
    private static final String FIELD_FILENAME = "filename";
    private static final String FIELD_RESOLUTION_TYPE = "resolutionType";
    private static final String FIELD_MEDIA_LAYOUT_TYPE = "mediaLayoutType";
    private static final String FIELD_START_DATE = "startDate";
    private static final String FIELD_END_DATE = "endDate";
    private static final String FIELD_STORAGE_END_DATE = "storageEndDate";
    private static final String FIELD_DURATION = "duration";
    private static final String FIELD_MEDIA_LAYOUT_TYPE_ID = "mediaLayoutTypeId";
    private static final String FIELD_ID = "id";
    private static final String FIELD_MEDIA_SOURCE = "mediaSource";
    private static final String FIELD_RESOLUTION_TYPE_ID = "resolutionTypeId";
    private static final String FIELD_MEDIA_FORMAT_TYPE = "mediaFormatType";
    private static final String FIELD_MEDIA_URL = "mediaUrl";
    private static final String FIELD_STORAGE_TYPE_ID = "storageTypeId";
    private static final String FIELD_STORAGE_START_DATE = "storageStartDate";
    private static final String FIELD_REVOLT_URL = "revoltUrl";
    private static final String FIELD_POSTER_LINK = "posterLink";
    private static final String FIELD_HEIGHT = "height";
    private static final String FIELD_STORAGE_TYPE = "storageType";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_TEASER = "teaser";
    private static final String FIELD_THUMB_LINK = "thumbLink";
    private static final String FIELD_CREATOR = "creator";
    private static final String FIELD_ACTIVE = "active";
    private static final String FIELD_STORAGE_ACTIVE = "storageActive";
    private static final String FIELD_LINK = "link";
    private static final String FIELD_VIEWS = "views";

    @SerializedName(FIELD_CODE)
    private String mCode;

    @SerializedName(FIELD_MEDIA_FORMAT_TYPE)
    private String mMediaFormatType;

    /**
     * The eight int fields are primitives, so a missing key leaves 0, and a non-numeric JSON value
     * makes the Gson parse fail rather than leave the field empty.
     */
    @SerializedName(FIELD_MEDIA_TYPE_ID)
    private int mMediaTypeId;

    @SerializedName(FIELD_FILENAME)
    private String mFilename;

    @SerializedName(FIELD_RESOLUTION_TYPE)
    private String mResolutionType;

    @SerializedName(FIELD_MEDIA_LAYOUT_TYPE)
    private String mMediaLayoutType;

    /**
     * Kept as raw text. getStartDateMilli parses it on every call instead of caching a result, so
     * a new value set through setStartDate takes effect at once.
     */
    @SerializedName(FIELD_START_DATE)
    private String mStartDate;

    /**
     * endDate and both storage dates stay as text only; nothing in this class converts them to
     * time values.
     */
    @SerializedName(FIELD_END_DATE)
    private String mEndDate;

    @SerializedName(FIELD_STORAGE_END_DATE)
    private String mStorageEndDate;

    @SerializedName(FIELD_DURATION)
    private int mDuration;

    @SerializedName(FIELD_MEDIA_LAYOUT_TYPE_ID)
    private int mMediaLayoutTypeId;

    /**
     * The id is the sole basis of equals and hashCode, yet it can be changed through setId.
     * Changing it after the video is stored in a hash set or used as a map key leaves the entry
     * under its old hash.
     */
    @SerializedName(FIELD_ID)
    private String mId;

    @SerializedName(FIELD_MEDIA_SOURCE)
    private String mMediaSource;

    @SerializedName(FIELD_RESOLUTION_TYPE_ID)
    private int mResolutionTypeId;

    @SerializedName(FIELD_MEDIA_FORMAT_TYPE_ID)
    private int mMediaFormatTypeId;

    @SerializedName(FIELD_MEDIA_URL)
    private String mMediaUrl;

    @SerializedName(FIELD_STORAGE_TYPE_ID)
    private int mStorageTypeId;

    @SerializedName(FIELD_STORAGE_START_DATE)
    private String mStorageStartDate;

    @SerializedName(FIELD_REVOLT_URL)
    private String mRevoltUrl;

    @SerializedName(FIELD_POSTER_LINK)
    private String mPosterLink;

    /**
     * Height arrives as a string, not a number, so any arithmetic on it needs a parse by the
     * caller.
     */
    @SerializedName(FIELD_HEIGHT)
    private String mHeight;

    @SerializedName(FIELD_STORAGE_TYPE)
    private String mStorageType;

    @SerializedName(FIELD_TITLE)
    private String mTitle;

    @SerializedName(FIELD_TEASER)
    private String mTeaser;

    @SerializedName(FIELD_THUMB_LINK)
    private String mThumbLink;

    @SerializedName(FIELD_CREATOR)
    private String mCreator;

    /**
     * active and storageActive are ints rather than booleans, so a JSON true/false in either key
     * would not parse as an int.
     */
    @SerializedName(FIELD_ACTIVE)
    private int mActive;

    @SerializedName(FIELD_STORAGE_ACTIVE)
    private int mStorageActive;

    @SerializedName(FIELD_LINK)
    private String mLink;
    /**
     * Views is text too, so a numeric count must be parsed by the caller.
     */
    @SerializedName(FIELD_VIEWS)
    private String mViews;

    private SimpleDateFormat mISO8601Local;

    public Video() {
        // The quoted 'Z' matches a literal Z character, not a zone. Text ending in a numeric
        // offset such as +02:00 does not match, and getStartDateMilli then returns 0.
        mISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Without UTC the literal Z would carry no zone, and the time would be read in the
        // device's default zone, shifting the result by that zone's offset.
        mISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void setCode(String code) {
        mCode = code;
    }

    public String getCode() {
        return mCode;
    }

    public void setMediaFormatType(String mediaFormatType) {
        mMediaFormatType = mediaFormatType;
    }

    public String getMediaFormatType() {
        return mMediaFormatType;
    }

    public void setMediaTypeId(int mediaTypeId) {
        mMediaTypeId = mediaTypeId;
    }

    public int getMediaTypeId() {
        return mMediaTypeId;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setResolutionType(String resolutionType) {
        mResolutionType = resolutionType;
    }

    public String getResolutionType() {
        return mResolutionType;
    }

    public void setMediaLayoutType(String mediaLayoutType) {
        mMediaLayoutType = mediaLayoutType;
    }

    public String getMediaLayoutType() {
        return mMediaLayoutType;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setStorageEndDate(String storageEndDate) {
        mStorageEndDate = storageEndDate;
    }

    public String getStorageEndDate() {
        return mStorageEndDate;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public int getDuration() {
        return mDuration;
    }

    public void setMediaLayoutTypeId(int mediaLayoutTypeId) {
        mMediaLayoutTypeId = mediaLayoutTypeId;
    }

    public int getMediaLayoutTypeId() {
        return mMediaLayoutTypeId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setMediaSource(String mediaSource) {
        mMediaSource = mediaSource;
    }

    public String getMediaSource() {
        return mMediaSource;
    }

    public void setResolutionTypeId(int resolutionTypeId) {
        mResolutionTypeId = resolutionTypeId;
    }

    public int getResolutionTypeId() {
        return mResolutionTypeId;
    }

    public void setMediaFormatTypeId(int mediaFormatTypeId) {
        mMediaFormatTypeId = mediaFormatTypeId;
    }

    public int getMediaFormatTypeId() {
        return mMediaFormatTypeId;
    }

    public void setMediaUrl(String mediaUrl) {
        mMediaUrl = mediaUrl;
    }

    public String getMediaUrl() {
        return mMediaUrl;
    }

    public void setStorageTypeId(int storageTypeId) {
        mStorageTypeId = storageTypeId;
    }

    public int getStorageTypeId() {
        return mStorageTypeId;
    }

    public void setStorageStartDate(String storageStartDate) {
        mStorageStartDate = storageStartDate;
    }

    public String getStorageStartDate() {
        return mStorageStartDate;
    }

    public void setRevoltUrl(String revoltUrl) {
        mRevoltUrl = revoltUrl;
    }

    public String getRevoltUrl() {
        return mRevoltUrl;
    }

    public void setPosterLink(String posterLink) {
        mPosterLink = posterLink;
    }

    public String getPosterLink() {
        return mPosterLink;
    }

    public void setHeight(String height) {
        mHeight = height;
    }

    public String getHeight() {
        return mHeight;
    }

    public void setStorageType(String storageType) {
        mStorageType = storageType;
    }

    public String getStorageType() {
        return mStorageType;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTeaser(String teaser) {
        mTeaser = teaser;
    }

    public String getTeaser() {
        return mTeaser;
    }

    public void setThumbLink(String thumbLink) {
        mThumbLink = thumbLink;
    }

    public String getThumbLink() { return mThumbLink; }

    public void setCreator(String creator) {
        mCreator = creator;
    }

    public String getCreator() {
        return mCreator;
    }

    public void setActive(int active) {
        mActive = active;
    }

    public int getActive() {
        return mActive;
    }

    public void setStorageActive(int storageActive) {
        mStorageActive = storageActive;
    }

    public int getStorageActive() {
        return mStorageActive;
    }

    /**
     * Start date as epoch milliseconds in UTC. Returns 0 when the text is missing or does not match
     * the pattern, and the parse error is only printed, so callers cannot tell a failed parse from
     * the epoch itself.
     */
    public long getStartDateMilli() {
        long startDate = 0;
        if (getStartDate() == null) {
            return startDate;
        }

        Date d = null;
        try {
            // DateFormat.parse(String) starts at the beginning of the text and need not consume
            // all of it, so characters after the Z do not cause an error.
            d = mISO8601Local.parse(getStartDate());
            startDate = d.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return startDate;
    }

    public String getLink() {
        return mLink;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getViews() {
        return mViews;
    }

    public void setViews(String views) {
        mViews = views;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null and for any other type, so both are unequal.
        if (obj instanceof Video) {
            Video that = (Video) obj;
            // Compares ids only, with the argument's id as the receiver of equals, so the other
            // video's id must be non-null; every other field, such as title or mediaUrl, is
            // ignored.
            return that.getId().equals(mId);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals because both depend only on the id; mId must be set before the video is
        // hashed.
        return mId.hashCode();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel layout: thirty values in declaration order, eight of them ints written with
        // writeInt and the rest strings. The Parcel constructor must read the same types in the
        // same order, and the date formatter is left out because it is rebuilt.
        dest.writeString(mCode);
        dest.writeString(mMediaFormatType);
        dest.writeInt(mMediaTypeId);
        dest.writeString(mFilename);
        dest.writeString(mResolutionType);
        dest.writeString(mMediaLayoutType);
        dest.writeString(mStartDate);
        dest.writeString(mEndDate);
        dest.writeString(mStorageEndDate);
        dest.writeInt(mDuration);
        dest.writeInt(mMediaLayoutTypeId);
        dest.writeString(mId);
        dest.writeString(mMediaSource);
        dest.writeInt(mResolutionTypeId);
        dest.writeInt(mMediaFormatTypeId);
        dest.writeString(mMediaUrl);
        dest.writeInt(mStorageTypeId);
        dest.writeString(mStorageStartDate);
        dest.writeString(mRevoltUrl);
        dest.writeString(mPosterLink);
        dest.writeString(mHeight);
        dest.writeString(mStorageType);
        dest.writeString(mTitle);
        dest.writeString(mTeaser);
        dest.writeString(mThumbLink);
        dest.writeString(mCreator);
        dest.writeInt(mActive);
        dest.writeInt(mStorageActive);
        dest.writeString(mLink);
        dest.writeString(mViews);
    }

    /**
     * Android finds this by the exact name CREATOR when unparcelling videos, so the name and
     * modifiers must stay.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {

        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            // Returns an array of nulls for unparcelling code to fill.
            return new Video[size];
        }
    };

    /**
     * Builds the formatter exactly as the no-arg constructor does, because the formatter is not in
     * the parcel; a change to the pattern or zone must be made in both constructors.
     */
    public Video(Parcel in) {
        mISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        mISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Reads in writeToParcel's order, with ints at slots 3, 10, 11, 14, 15, 17, 27 and 28 and
        // strings everywhere else.
        mCode = in.readString();
        mMediaFormatType = in.readString();
        mMediaTypeId = in.readInt();
        mFilename = in.readString();
        mResolutionType = in.readString();
        mMediaLayoutType = in.readString();
        mStartDate = in.readString();
        mEndDate = in.readString();
        mStorageEndDate = in.readString();
        mDuration = in.readInt();
        mMediaLayoutTypeId = in.readInt();
        mId = in.readString();
        mMediaSource = in.readString();
        mResolutionTypeId = in.readInt();
        mMediaFormatTypeId = in.readInt();
        mMediaUrl = in.readString();
        mStorageTypeId = in.readInt();
        mStorageStartDate = in.readString();
        mRevoltUrl = in.readString();
        mPosterLink = in.readString();
        mHeight = in.readString();
        mStorageType = in.readString();
        mTitle = in.readString();
        mTeaser = in.readString();
        mThumbLink = in.readString();
        mCreator = in.readString();
        mActive = in.readInt();
        mStorageActive = in.readInt();
        mLink = in.readString();
        // Views is read last, matching its last place in writeToParcel; a field added to the end
        // of the class must be added at this end of both methods.
        mViews = in.readString();
    }
}
