/*
 * Holds one search result as seventeen values, two ints and fifteen strings, whose JSON keys come
 * from the FIELD_ constants through Gson's @SerializedName, so a Gson parse fills the fields
 * directly. The setters assign without checking, and no value is derived from another. The item
 * can be written to and rebuilt from an Android Parcel: writeToParcel lays the fields down in one
 * fixed order, and the Parcel constructor, reached through CREATOR, reads them back in that same
 * order, so both lists must change together.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SearchResultItem implements Parcelable {

    private static final String FIELD_IMAGE_POSTER = "image_poster";
    private static final String FIELD_ISAD = "isad";
    private static final String FIELD_SLUG = "slug";
    private static final String FIELD_IMAGE_MAINCONTENT = "image_maincontent";
    private static final String FIELD_IMAGE_BACKGROUND = "image_background";
    private static final String FIELD_IMAGE_PARALLAX = "image_parallax";
    private static final String FIELD_TIMESTAMP = "timestamp";
    private static final String FIELD_DESCRIPTION = "description";
    private static final String FIELD_LINK = "link";
    private static final String FIELD_IMAGE = "image";
    private static final String FIELD_IMAGE_TITLE = "image_title";
    private static final String FIELD_IMAGE_POSTERLINK = "image_posterlink";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_INDEX = "index";
    private static final String FIELD_PUBDATE = "pubdate";
    private static final String FIELD_NAME = "name";
    /**
     * The keys follow no single naming style, camelCase here and lower case with underscores
     * above, so each must be copied exactly as the JSON spells it.
     */
    private static final String FIELD_CONTENT_TYPE = "contentType";

    @SerializedName(FIELD_IMAGE_POSTER)
    private String mImagePoster;

    /**
     * An int rather than a boolean, so the JSON must send a number here; a true/false value would
     * not parse as an int, and an absent key leaves the default 0.
     */
    @SerializedName(FIELD_ISAD)
    private int mIsad;

    @SerializedName(FIELD_SLUG)
    private String mSlug;

    @SerializedName(FIELD_IMAGE_MAINCONTENT)
    private String mImageMaincontent;

    @SerializedName(FIELD_IMAGE_BACKGROUND)
    private String mImageBackground;

    @SerializedName(FIELD_IMAGE_PARALLAX)
    private String mImageParallax;

    @SerializedName(FIELD_TIMESTAMP)
    private String mTimestamp;

    @SerializedName(FIELD_DESCRIPTION)
    private String mDescription;

    @SerializedName(FIELD_LINK)
    private String mLink;

    @SerializedName(FIELD_IMAGE)
    private String mImage;

    @SerializedName(FIELD_IMAGE_TITLE)
    private String mImageTitle;

    @SerializedName(FIELD_IMAGE_POSTERLINK)
    private String mImagePosterlink;

    @SerializedName(FIELD_TITLE)
    private String mTitle;

    /**
     * When the key is absent the index stays 0, which cannot be told apart from an explicit 0.
     */
    @SerializedName(FIELD_INDEX)
    private int mIndex;

    @SerializedName(FIELD_PUBDATE)
    private String mPubdate;

    @SerializedName(FIELD_NAME)
    private String mName;

    @SerializedName(FIELD_CONTENT_TYPE)
    private String mContentType;

    /**
     * Gson uses a no-argument constructor when one exists; every string starts null and both ints
     * start at 0.
     */
    public SearchResultItem() {
    }

    public void setImagePoster(String imagePoster) {
        mImagePoster = imagePoster;
    }

    public String getImagePoster() {
        return mImagePoster;
    }

    public void setIsad(int isad) {
        mIsad = isad;
    }

    public int getIsad() {
        return mIsad;
    }

    public void setSlug(String slug) {
        mSlug = slug;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setImageMaincontent(String imageMaincontent) {
        mImageMaincontent = imageMaincontent;
    }

    public String getImageMaincontent() {
        return mImageMaincontent;
    }

    public void setImageBackground(String imageBackground) {
        mImageBackground = imageBackground;
    }

    public String getImageBackground() {
        return mImageBackground;
    }

    public void setImageParallax(String imageParallax) {
        mImageParallax = imageParallax;
    }

    public String getImageParallax() {
        return mImageParallax;
    }

    public void setTimestamp(String timestamp) {
        mTimestamp = timestamp;
    }

    public String getTimestamp() {
        return mTimestamp;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setLink(String link) {
        mLink = link;
    }

    public String getLink() {
        return mLink;
    }

    public void setImage(String image) {
        mImage = image;
    }

    public String getImage() {
        return mImage;
    }

    public void setImageTitle(String imageTitle) {
        mImageTitle = imageTitle;
    }

    public String getImageTitle() {
        return mImageTitle;
    }

    public void setImagePosterlink(String imagePosterlink) {
        mImagePosterlink = imagePosterlink;
    }

    public String getImagePosterlink() {
        return mImagePosterlink;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setPubdate(String pubdate) {
        mPubdate = pubdate;
    }

    public String getPubdate() {
        return mPubdate;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    public String getContentType() {
        return mContentType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel layout: the Parcel constructor reads the same seventeen values
        // in the same sequence, with the two ints in the second and fourteenth slots. A new field
        // must be added at the same place in both methods. writeString accepts null and readString
        // returns it as null, so unset strings survive the round trip.
        dest.writeString(mImagePoster);
        dest.writeInt(mIsad);
        dest.writeString(mSlug);
        dest.writeString(mImageMaincontent);
        dest.writeString(mImageBackground);
        dest.writeString(mImageParallax);
        dest.writeString(mTimestamp);
        dest.writeString(mDescription);
        dest.writeString(mLink);
        dest.writeString(mImage);
        dest.writeString(mImageTitle);
        dest.writeString(mImagePosterlink);
        dest.writeString(mTitle);
        dest.writeInt(mIndex);
        dest.writeString(mPubdate);
        dest.writeString(mName);
        dest.writeString(mContentType);
    }

    /**
     * Android finds this field by the exact name CREATOR when rebuilding instances, so it must
     * stay public, static and final under that name.
     */
    public static final Parcelable.Creator<SearchResultItem> CREATOR = new Parcelable.Creator<SearchResultItem>() {

        @Override
        public SearchResultItem createFromParcel(Parcel in) {
            return new SearchResultItem(in);
        }

        @Override
        public SearchResultItem[] newArray(int size) {
            // Returns an array of nulls; unparcelling code fills it with instances from
            // createFromParcel.
            return new SearchResultItem[size];
        }
    };

    /**
     * Reads in exactly writeToParcel's order. A mismatch in order or type need not throw here; it
     * shifts the later values into the wrong fields.
     */
    public SearchResultItem(Parcel in) {
        mImagePoster = in.readString();
        mIsad = in.readInt();
        mSlug = in.readString();
        mImageMaincontent = in.readString();
        mImageBackground = in.readString();
        mImageParallax = in.readString();
        mTimestamp = in.readString();
        mDescription = in.readString();
        mLink = in.readString();
        mImage = in.readString();
        mImageTitle = in.readString();
        mImagePosterlink = in.readString();
        mTitle = in.readString();
        mIndex = in.readInt();
        mPubdate = in.readString();
        mName = in.readString();
        mContentType = in.readString();
    }

    @Override
    public String toString() {
        // Lists every field as name = value, in roughly declaration order. Null strings appear as
        // the text null because string concatenation converts them.
        return "imagePoster = " + mImagePoster + ", isad = " + mIsad + ", slug = " + mSlug +
                ", imageMaincontent = " + mImageMaincontent + ", imageBackground = " + mImageBackground +
                ", imageParallax = " + mImageParallax + ", timestamp = " + mTimestamp + ", description = " +
                mDescription + ", link = " + mLink + ", image = " + mImage + ", imageTitle = " + mImageTitle +
                ", imagePosterlink = " + mImagePosterlink + ", title = " + mTitle + ", index = " + mIndex +
                ", pubdate = " + mPubdate + ", name = " + mName + ", contentType = " + mContentType;
    }
}
