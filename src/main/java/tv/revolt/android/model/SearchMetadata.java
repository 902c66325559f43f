/*
 * Holds the metadata that accompanies a search result: a suggestion string, an end index and a
 * total count. Gson binds these from the JSON keys suggest, endindex and total, and the object
 * passes between components as a Parcelable.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SearchMetadata implements Parcelable {

    private static final String FIELD_SUGGEST = "suggest";
    private static final String FIELD_ENDINDEX = "endindex";
    private static final String FIELD_TOTAL = "total";

    @SerializedName(FIELD_SUGGEST)
    private String mSuggest;

    @SerializedName(FIELD_ENDINDEX)
    private int mEndindex;

    @SerializedName(FIELD_TOTAL)
    private int mTotal;

    public SearchMetadata() {
        super();
    }

    public void setSuggest(String suggest) {
        this.mSuggest = suggest;
    }

    public String getSuggest() {
        return mSuggest;
    }

    public void setEndindex(int endindex) {
        this.mEndindex = endindex;
    }
    public int getEndindex() {
        return mEndindex;
    }

    public void setTotal(int total) {
        this.mTotal = total;
    }
    public int getTotal() {
        return mTotal;
    }

    /**
     * Reads the three values in the same order writeToParcel writes them. Changing one side
     * without the other shifts values into the wrong fields.
     */
    public SearchMetadata(Parcel in) {
        mSuggest = in.readString();
        mEndindex = in.readInt();
        mTotal = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Unparceling entry point; delegates to the Parcel constructor.
     */
    public static final Creator<SearchMetadata> CREATOR = new Creator<SearchMetadata>() {
        @Override
        public SearchMetadata createFromParcel(Parcel in) {
            return new SearchMetadata(in);
        }

        @Override
        public SearchMetadata[] newArray(int size) {
            return new SearchMetadata[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSuggest);
        dest.writeInt(mEndindex);
        dest.writeInt(mTotal);
    }

    @Override
    public String toString() {
        // Debug text; for example, a null suggestion, end index 20 and total 135 give "suggest =
        // null, endindex = 20, total = 135".
        return "suggest = " + mSuggest + ", endindex = " + mEndindex + ", total = " + mTotal;
    }
}
