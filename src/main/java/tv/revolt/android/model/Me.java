/*
 * Gson fills this user record from JSON, including a nested Extra object, a list of Handle entries
 * and a list of role type ids, and it is carried between components as a Parcelable. Equality and
 * hashing use only the id string. The Parcel constructor mirrors writeToParcel step for step, with
 * Extra and each Handle going through their own parcel code.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Base data for logged-in user.
 */
public class Me implements Parcelable {

    private static final String FIELD_BIRTHDAY = "birthday";
    private static final String FIELD_ID = "id";
    private static final String FIELD_FIRST_NAME = "firstName";
    private static final String FIELD_SURNAME = "surname";
    private static final String FIELD_EXTRA = "extra";
    private static final String FIELD_HANDLES = "handles";
    private static final String FIELD_SHOW = "show";
    private static final String FIELD_MODIFIED_DATE = "modifiedDate";
    /**
     * The JSON key is username while the field and accessors say name, so setName and getName
     * carry the username value.
     */
    private static final String FIELD_NAME = "username";
    /**
     * Although the key roleTypeId is singular, its value is parsed as a JSON array of integers
     * into a list.
     */
    private static final String FIELD_ROLE_TYPE_ID = "roleTypeId";

    public static final Creator<Me> CREATOR = new Creator<Me>() {
        @Override
        public Me createFromParcel(Parcel in) {
            return new Me(in);
        }

        @Override
        public Me[] newArray(int size) {
            return new Me[size];
        }
    };

    @SerializedName(FIELD_BIRTHDAY)
    private String mBirthday;
    @SerializedName(FIELD_ID)
    private String mId;
    @SerializedName(FIELD_FIRST_NAME)
    private String mFirstName;
    @SerializedName(FIELD_SURNAME)
    private String mSurname;
    @SerializedName(FIELD_EXTRA)
    private Extra mExtra;
    @SerializedName(FIELD_HANDLES)
    private List<Handle> mHandles;
    @SerializedName(FIELD_SHOW)
    private int mShow;
    @SerializedName(FIELD_MODIFIED_DATE)
    private String mModifiedDate;
    @SerializedName(FIELD_NAME)
    private String mName;
    @SerializedName(FIELD_ROLE_TYPE_ID)
    private List<Integer> mRoleTypeIds;

    public Me() {
    }

    public void setBirthday(String birthday) {
        this.mBirthday = birthday;
    }

    public String getBirthday() {
        return mBirthday;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getId() {
        return mId;
    }

    public void setFirstName(String firstName) {
        this.mFirstName = firstName;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setSurname(String surname) {
        this.mSurname = surname;
    }

    public String getSurname() {
        return mSurname;
    }

    public void setExtra(Extra extra) {
        this.mExtra = extra;
    }

    public Extra getExtra() {
        return mExtra;
    }

    public void setHandles(List<Handle> handles) {
        this.mHandles = handles;
    }

    public List<Handle> getHandles() {
        return mHandles;
    }

    public void setShow(int show) {
        this.mShow = show;
    }

    public int getShow() {
        return mShow;
    }

    public void setModifiedDate(String modifiedDate) {
        this.mModifiedDate = modifiedDate;
    }

    public String getModifiedDate() {
        return mModifiedDate;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setRoleTypeIds(List<Integer> roleTypeIds) {
        this.mRoleTypeIds = roleTypeIds;
    }

    public List<Integer> getRoleTypeIds() {
        return mRoleTypeIds;
    }

    /**
     * Two Me objects are equal when their id strings match; names, handles and all other fields
     * are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Me) {
            return ((Me) o).getId().equals(mId);
        }
        return false;
    }

    /**
     * Hashes the id string so the result stays consistent with equals.
     */
    @Override
    public int hashCode() {
        return mId.hashCode();
    }

    /**
     * Reads must follow the same order as writeToParcel. The handles list is created first because
     * readTypedList fills an existing list rather than returning one, so an unparceled Me always
     * holds a non-null handles list.
     */
    public Me(Parcel in) {
        mBirthday = in.readString();
        mId = in.readString();
        mFirstName = in.readString();
        mSurname = in.readString();
        // Extra's class loader is passed so Parcel can find the Extra class when rebuilding the
        // nested object.
        mExtra = in.readParcelable(Extra.class.getClassLoader());
        mHandles = new ArrayList<>();
        in.readTypedList(mHandles, Handle.CREATOR);
        mShow = in.readInt();
        mModifiedDate = in.readString();
        mName = in.readString();
        // readArrayList returns a raw list; the Integer class loader resolves the boxed values
        // written by writeList.
        mRoleTypeIds = in.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBirthday);
        dest.writeString(mId);
        dest.writeString(mFirstName);
        dest.writeString(mSurname);
        // writeParcelable writes Extra with its class name so readParcelable can pick the matching
        // creator; flags pass through to the nested write.
        dest.writeParcelable(mExtra, flags);
        dest.writeTypedList(mHandles);
        dest.writeInt(mShow);
        dest.writeString(mModifiedDate);
        dest.writeString(mName);
        dest.writeList(mRoleTypeIds);
    }
}
