/*
 * Holds two limits read from the JSON keys maxBytes and maxTime: a byte cap as a nullable Long and
 * a time cap as a primitive int. writeToParcel and the Parcel constructor carry both through an
 * Android Parcel in the same order.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class UGCLimit implements Parcelable {

    private static final String FIELD_MAX_BYTES = "maxBytes";
    private static final String FIELD_MAX_TIME = "maxTime";

    /**
     * Boxed, so an absent maxBytes key stays null rather than 0; a caller unboxing it into a long
     * must check for null first, or unboxing throws.
     */
    @SerializedName(FIELD_MAX_BYTES)
    private Long mMaxByte;

    /**
     * A primitive, so an absent maxTime key reads as 0, the same as an explicit 0.
     */
    @SerializedName(FIELD_MAX_TIME)
    private int mMaxTime;

    public UGCLimit() {
    }

    public void setMaxByte(Long maxByte) {
        mMaxByte = maxByte;
    }

    public Long getMaxByte() {
        return mMaxByte;
    }

    public void setMaxTime(int maxTime) {
        mMaxTime = maxTime;
    }

    public int getMaxTime() {
        return mMaxTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue keeps a missing byte cap as null.
        dest.writeValue(mMaxByte);
        dest.writeInt(mMaxTime);
    }

    public static final Parcelable.Creator<UGCLimit> CREATOR = new Parcelable.Creator<UGCLimit>() {

        @Override
        public UGCLimit createFromParcel(Parcel in) {
            return new UGCLimit(in);
        }

        @Override
        public UGCLimit[] newArray(int size) {
            return new UGCLimit[size];
        }
    };

    /**
     * An unparcelled instance has a null byte cap when the parcelled one had none.
     */
    public UGCLimit(Parcel in) {
        // readValue pairs with writeValue and comes first, then readInt pairs with writeInt. The
        // cast holds because only a Long or null is ever written to that slot.
        mMaxByte = (Long) in.readValue(Long.class.getClassLoader());
        mMaxTime = in.readInt();
    }
}
