/*
 * Represents one handle entry, which Gson reads from JSON under the FIELD_ keys; it is passed
 * between components as a Parcelable, and Me keeps a list of these. Identity rests only on the
 * integer id, so two handles with the same id but different text are equal and hash alike.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Handle implements Parcelable {

    private static final String FIELD_ID = "id";
    private static final String FIELD_HANDLE_TYPE = "handleType";
    private static final String FIELD_HANDLE = "handle";
    private static final String FIELD_SHOW = "show";
    private static final String FIELD_ACTIVE = "active";
    private static final String FIELD_HANDLE_TYPE_ID = "handleTypeId";
    private static final String FIELD_USER_ID = "userId";

    public static final Creator<Handle> CREATOR = new Creator<Handle>() {
        @Override
        public Handle createFromParcel(Parcel in) {
            return new Handle(in);
        }

        @Override
        public Handle[] newArray(int size) {
            return new Handle[size];
        }
    };

    /**
     * The only field used by equals and hashCode; it is 0 when the JSON lacked an id, which makes
     * all such handles equal to one another.
     */
    @SerializedName(FIELD_ID)
    private int mId;
    @SerializedName(FIELD_HANDLE_TYPE)
    private String mHandleType;
    @SerializedName(FIELD_HANDLE)
    private String mHandle;
    /**
     * show and active are ints, not booleans, so callers compare them to numbers.
     */
    @SerializedName(FIELD_SHOW)
    private int mShow;
    @SerializedName(FIELD_ACTIVE)
    private int mActive;
    @SerializedName(FIELD_HANDLE_TYPE_ID)
    private int mHandleTypeId;
    @SerializedName(FIELD_USER_ID)
    private String mUserId;

    public Handle() {
    }

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setHandleType(String handleType) {
        this.mHandleType = handleType;
    }

    public String getHandleType() {
        return mHandleType;
    }

    /**
     * Returns this so calls can be chained, unlike the other setters, which return void.
     */
    public Handle setHandle(String handle) {
        this.mHandle = handle;
        return this;
    }

    public String getHandle() {
        return mHandle;
    }

    public void setShow(int show) {
        this.mShow = show;
    }

    public int getShow() {
        return mShow;
    }

    public void setActive(int active) {
        this.mActive = active;
    }

    public int getActive() {
        return mActive;
    }

    public void setHandleTypeId(int handleTypeId) {
        this.mHandleTypeId = handleTypeId;
    }

    public int getHandleTypeId() {
        return mHandleTypeId;
    }

    public void setUserId(String userId) {
        this.mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Compares by id only; null or any non-Handle object yields false because instanceof fails on
     * them.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Handle) {
            return ((Handle) o).getId() == mId;
        }
        return false;
    }

    /**
     * Returns the id itself, which matches equals, so handles behave consistently as keys in hash
     * sets and maps.
     */
    @Override
    public int hashCode() {
        return mId;
    }

    /**
     * Reads fields in the order writeToParcel writes them: id, handle type, handle, show, active,
     * type id, user id.
     */
    public Handle(Parcel in) {
        mId = in.readInt();
        mHandleType = in.readString();
        mHandle = in.readString();
        mShow = in.readInt();
        mActive = in.readInt();
        mHandleTypeId = in.readInt();
        mUserId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mHandleType);
        dest.writeString(mHandle);
        dest.writeInt(mShow);
        dest.writeInt(mActive);
        dest.writeInt(mHandleTypeId);
        dest.writeString(mUserId);
    }

}
