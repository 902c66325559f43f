/*
 * Represents one scheduled programme airing; Gson fills it from JSON, and it moves between Android
 * components as a Parcelable. The air time arrives as an ISO-8601 UTC string, and getAirTimeMilli
 * converts it to epoch milliseconds using a per-instance parser that the no-arg constructor sets
 * up. The Parcel constructor chains to that constructor, so rebuilt copies can parse too. Static
 * helpers turn millisecond values into the day, date, hour and AM/PM strings a schedule view
 * shows, all in the device's default time zone. writeToParcel and the Parcel constructor must list
 * fields in the same order.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class Schedule implements Parcelable{

    private static final String FIELD_PUSH_ID = "pushId";
    private static final String FIELD_SLUG = "slug";
    private static final String FIELD_RUN_TIME = "runTime";
    private static final String FIELD_SEASON = "season";
    private static final String FIELD_GUEST = "guest";
    private static final String FIELD_PROGRAMMING_ID = "programmingId";
    private static final String FIELD_GUEST_ID = "guestId";
    private static final String FIELD_USER_TYPE_ID = "userTypeId";
    private static final String FIELD_MEDIA = "media";
    private static final String FIELD_SHOW_ID = "showId";
    private static final String FIELD_USER_TYPE = "userType";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_TEASER = "teaser";
    private static final String FIELD_AIR_TIME = "airTime";
    private static final String FIELD_LAYOUT_ID = "layoutId";
    private static final String FIELD_RATING_TYPE_ID = "ratingTypeId";
    private static final String FIELD_RATING = "rating";
    private static final String FIELD_HOST = "host";
    private static final String FIELD_HOST_ID = "hostId";
    private static final String FIELD_COLOR_ID = "colorId";
    private static final String FIELD_ALIGNMENT_ID = "alignmentId";

    @SerializedName(FIELD_PUSH_ID)
    private int mPushId;

    @SerializedName(FIELD_SLUG)
    private String mSlug;

    @SerializedName(FIELD_RUN_TIME)
    private int mRunTime;

    @SerializedName(FIELD_SEASON)
    private int mSeason;

    @SerializedName(FIELD_GUEST)
    private String mGuest;

    @SerializedName(FIELD_PROGRAMMING_ID)
    private int mProgrammingId;

    @SerializedName(FIELD_GUEST_ID)
    private String mGuestId;

    @SerializedName(FIELD_USER_TYPE_ID)
    private String mUserTypeId;

    /**
     * Media entries are Parcelable FeedMediaItem objects, so the list can be written with
     * writeTypedList and rebuilt with FeedMediaItem.CREATOR.
     */
    @SerializedName(FIELD_MEDIA)
    private List<FeedMediaItem> mMedia;

    @SerializedName(FIELD_SHOW_ID)
    private int mShowId;

    @SerializedName(FIELD_USER_TYPE)
    private String mUserType;

    @SerializedName(FIELD_TITLE)
    private String mTitle;

    @SerializedName(FIELD_TEASER)
    private String mTeaser;

    /**
     * Raw air time as received. getAirTimeMilli expects exactly the pattern
     * yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; a string ending in T00:00:01.500Z yields that day's midnight
     * UTC plus 1500 ms.
     */
    @SerializedName(FIELD_AIR_TIME)
    private String mAirTime;

    @SerializedName(FIELD_LAYOUT_ID)
    private int mLayoutId;

    @SerializedName(FIELD_RATING_TYPE_ID)
    private int mRatingTypeId;

    @SerializedName(FIELD_RATING)
    private String mRating;

    @SerializedName(FIELD_HOST)
    private String mHost;

    @SerializedName(FIELD_HOST_ID)
    private String mHostId;

    @SerializedName(FIELD_COLOR_ID)
    private int mColorId;

    @SerializedName(FIELD_ALIGNMENT_ID)
    private int mAlignmentId;

    /**
     * Parser for mAirTime, created per instance in the constructor. Its zone is set to UTC because
     * the 'Z' in the pattern is a quoted literal, not a zone marker.
     */
    private SimpleDateFormat mISO8601Local;

    /**
     * Gson uses this no-arg constructor when it builds a Schedule, so deserialized instances also
     * get the parser. Without setTimeZone, the literal 'Z' would be ignored and the string read as
     * device-local time.
     */
    public Schedule() {
        mISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        mISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public void setPushId(int pushId) {
        this.mPushId = pushId;
    }

    public int getPushId() {
        return mPushId;
    }

    public void setSlug(String slug) {
        this.mSlug = slug;
    }

    public String getSlug() {
        return mSlug;
    }

    public void setRunTime(int runTime) {
        this.mRunTime = runTime;
    }

    public int getRunTime() {
        return mRunTime;
    }

    public void setSeason(int season) {
        this.mSeason = season;
    }

    public int getSeason() {
        return mSeason;
    }

    public void setGuest(String guest) {
        this.mGuest = guest;
    }

    public String getGuest() {
        return mGuest;
    }

    public void setProgrammingId(int programmingId) {
        this.mProgrammingId = programmingId;
    }

    public int getProgrammingId() {
        return mProgrammingId;
    }

    public void setGuestId(String guestId) {
        this.mGuestId = guestId;
    }

    public String getGuestId() {
        return mGuestId;
    }

    public void setUserTypeId(String userTypeId) {
        this.mUserTypeId = userTypeId;
    }

    public String getUserTypeId() {
        return mUserTypeId;
    }

    public void setMedia(List<FeedMediaItem> media) {
        this.mMedia = media;
    }

    public List<FeedMediaItem> getMedia() {
        return mMedia;
    }

    public void setShowId(int showId) {
        this.mShowId = showId;
    }

    public int getShowId() {
        return mShowId;
    }

    public void setUserType(String userType) {
        this.mUserType = userType;
    }

    public String getUserType() {
        return mUserType;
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

    public void setAirTime(String airTime) {
        this.mAirTime = airTime;
    }

    public String getAirTime() {
        return mAirTime;
    }

    /**
     * Parses mAirTime with the UTC parser and returns epoch milliseconds. A string that does not
     * match the pattern, such as one without the .SSS part, prints a stack trace and yields 0L,
     * which is the same value the epoch itself would give.
     */
    public long getAirTimeMilli() {
        long airTimeMilli = 0L;
        try {
            Date scheduleDate = mISO8601Local.parse(mAirTime);
            airTimeMilli = scheduleDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return airTimeMilli;
    }

    public void setLayoutId(int layoutId) {
        this.mLayoutId = layoutId;
    }

    public int getLayoutId() {
        return mLayoutId;
    }

    public void setRatingTypeId(int ratingTypeId) {
        this.mRatingTypeId = ratingTypeId;
    }

    public int getRatingTypeId() {
        return mRatingTypeId;
    }

    public void setRating(String rating) {
        this.mRating = rating;
    }

    public String getRating() {
        return mRating;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public String getHost() {
        return mHost;
    }

    public void setHostId(String hostId) {
        this.mHostId = hostId;
    }

    public String getHostId() {
        return mHostId;
    }

    public void setColorId(int colorId) {
        this.mColorId = colorId;
    }

    public int getColorId() {
        return mColorId;
    }

    public void setAlignmentId(int alignmentId) {
        this.mAlignmentId = alignmentId;
    }

    public int getAlignmentId() {
        return mAlignmentId;
    }

    /**
     * Restores a Schedule from a Parcel. this() runs first so the parser exists. Every read must
     * follow writeToParcel's order and types, because Parcel values carry no names.
     */
    public Schedule(Parcel in) {
        this();
        mPushId = in.readInt();
        mSlug = in.readString();
        mRunTime = in.readInt();
        mSeason = in.readInt();
        mGuest = in.readString();
        mProgrammingId = in.readInt();
        mGuestId = in.readString();
        mUserTypeId = in.readString();
        // A fresh list is needed because readTypedList fills an existing list rather than creating
        // one.
        mMedia = new ArrayList<>();
        in.readTypedList(mMedia, FeedMediaItem.CREATOR);
        mShowId = in.readInt();
        mUserType = in.readString();
        mTitle = in.readString();
        mTeaser = in.readString();
        mAirTime = in.readString();
        mLayoutId = in.readInt();
        mRatingTypeId = in.readInt();
        mRating = in.readString();
        mHost = in.readString();
        mHostId = in.readString();
        mColorId = in.readInt();
        mAlignmentId = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags.
        return 0;
    }

    /**
     * Framework entry point for unparceling; delegates to the Parcel constructor.
     */
    public static final Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order is the Parcel layout: ints and strings alternate exactly as the Parcel
        // constructor reads them. The parser is not written because the constructor recreates it.
        dest.writeInt(mPushId);
        dest.writeString(mSlug);
        dest.writeInt(mRunTime);
        dest.writeInt(mSeason);
        dest.writeString(mGuest);
        dest.writeInt(mProgrammingId);
        dest.writeString(mGuestId);
        dest.writeString(mUserTypeId);
        // Each media item is flattened through its own writeToParcel.
        dest.writeTypedList(mMedia);
        dest.writeInt(mShowId);
        dest.writeString(mUserType);
        dest.writeString(mTitle);
        dest.writeString(mTeaser);
        dest.writeString(mAirTime);
        dest.writeInt(mLayoutId);
        dest.writeInt(mRatingTypeId);
        dest.writeString(mRating);
        dest.writeString(mHost);
        dest.writeString(mHostId);
        dest.writeInt(mColorId);
        dest.writeInt(mAlignmentId);
    }

    /**
     * Formats milliseconds as a calendar day in the device's default zone, so one instant can fall
     * on different days on different devices; for example, 23:30 UTC shows as the next day at
     * UTC+2. Each call builds its own formatter, so these static helpers share no formatter state.
     */
    public static String getYYYYMMDDFromMilli(long milli) {
        SimpleDateFormat formatScheduleDays = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milli);
        Date d = c.getTime();
        return formatScheduleDays.format(d);
    }

    /**
     * Same conversion as getYYYYMMDDFromMilli, but month first, with slashes and a two-digit year.
     */
    public static String getMMDDYYFromMilli(long milli) {
        SimpleDateFormat formatScheduleDays = new SimpleDateFormat("MM/dd/yy", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milli);
        Date d = c.getTime();
        return formatScheduleDays.format(d);
    }

    /**
     * Returns only the AM or PM marker for the instant in local time. The US locale keeps the text
     * as AM or PM, and this pairs with getAirdateFormattedAsHour, which omits the marker.
     */
    public static String getAMPMFromMilli(long milli) {
        SimpleDateFormat formatScheduleDays = new SimpleDateFormat("a", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milli);
        Date d = c.getTime();
        return formatScheduleDays.format(d);
    }

    /**
     * Produces an abbreviated English weekday, a space, then the two-digit month and day joined by
     * a dot, all in local time.
     */
    public static String getScheduleHeaderDateFromMilli(long milli) {
        SimpleDateFormat formatScheduleDays = new SimpleDateFormat("E MM.dd", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milli);
        Date d = c.getTime();
        return formatScheduleDays.format(d);
    }

    /**
     * Gives a 12-hour clock time with no leading zero on the hour and no AM/PM marker; for
     * example, 20:05 local time comes out as 8:05 and 00:30 as 12:30.
     */
    public static String getAirdateFormattedAsHour(long milliSeconds) {
        SimpleDateFormat formatScheduleTime = new SimpleDateFormat("h:mm", Locale.US);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(milliSeconds);
        Date d = c.getTime();
        return formatScheduleTime.format(d);
    }

}
