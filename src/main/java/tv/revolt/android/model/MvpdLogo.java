/*
 * Holds display data for one pay-TV provider entry: a provider id and name, phone and tablet
 * background colours, and two image references sized for a picker and a top bar. Plain getters and
 * setters fill it. It implements Parcelable, so the same six strings can be flattened into a
 * Parcel and rebuilt by CREATOR.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MvpdLogo implements Parcelable {

    private String mAdobePassMvpdId;

    private String mBackgroundColorPhone;

    private String mBackgroundColorTalbet;

    private String mMVPDName;

    private String mPickerAndroid156x90;

    private String mTopBarAndroid90x24;

    public String getMVPDName() {
        return mMVPDName;
    }

    public void setMVPDName(String MVPDName) {
        this.mMVPDName = MVPDName;
    }

    public String getAdobePassMvpdId() {
        return mAdobePassMvpdId;
    }

    public void setAdobePassMvpdId(String adobePassMvpdId) {
        this.mAdobePassMvpdId = adobePassMvpdId;
    }

    public String getBackgroundColorTalbet() {
        return mBackgroundColorTalbet;
    }

    public void setBackgroundColorTalbet(String backgroundColorTalbet) {
        this.mBackgroundColorTalbet = backgroundColorTalbet;
    }

    public String getBackgroundColorPhone() {
        return mBackgroundColorPhone;
    }

    public void setBackgroundColorPhone(String backgroundColorPhone) {
        this.mBackgroundColorPhone = backgroundColorPhone;
    }

    public String getPickerAndroid156x90() {
        return mPickerAndroid156x90;
    }

    public void setPickerAndroid156x90(String pickerAndroid156x90) {
        this.mPickerAndroid156x90 = pickerAndroid156x90;
    }

    public String getTopBarAndroid90x24() {
        return mTopBarAndroid90x24;
    }

    public void setTopBarAndroid90x24(String topBarAndroid90x24) {
        this.mTopBarAndroid90x24 = topBarAndroid90x24;
    }

    /**
     * Rebuilds a logo by reading six strings in exactly the order writeToParcel writes them.
     * Adding or reordering a field means changing both places, or values land in the wrong fields.
     */
    public static Creator<MvpdLogo> CREATOR = new Creator<MvpdLogo>() {

        @Override
        public MvpdLogo[] newArray(int size) {
            return new MvpdLogo[size];
        }

        @Override
        public MvpdLogo createFromParcel(Parcel source) {
            MvpdLogo mvpdLogo = new MvpdLogo();
            mvpdLogo.mAdobePassMvpdId = source.readString();
            mvpdLogo.mBackgroundColorPhone = source.readString();
            mvpdLogo.mBackgroundColorTalbet = source.readString();
            mvpdLogo.mMVPDName = source.readString();
            mvpdLogo.mPickerAndroid156x90 = source.readString();
            mvpdLogo.mTopBarAndroid90x24 = source.readString();
            return mvpdLogo;
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are zero.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes defines the Parcel layout that CREATOR reads back. Null
        // strings are allowed and come back as null.
        dest.writeString(mAdobePassMvpdId);
        dest.writeString(mBackgroundColorPhone);
        dest.writeString(mBackgroundColorTalbet);
        dest.writeString(mMVPDName);
        dest.writeString(mPickerAndroid156x90);
        dest.writeString(mTopBarAndroid90x24);
    }

    /**
     * True whenever the picker image reference is non-null, including an empty string; only a
     * missing value makes it false.
     */
    public boolean hasPicker() {
        return mPickerAndroid156x90 != null;
    }
}
