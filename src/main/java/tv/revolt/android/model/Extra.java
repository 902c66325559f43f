/*
 * Holds eight strings that Gson reads by their @SerializedName keys, and lets them pass between
 * components as a Parcelable. A Parcel round trip goes from writeToParcel through CREATOR to
 * Extra(Parcel), which reads the strings back in the same order. Any field absent from the JSON
 * stays null, and a null string comes back from the parcel as null.
 */
package tv.revolt.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The social network profile carried in Me's "extra", used to prefill a social sign-up. Networks
 * name the e-mail differently, so it comes under both "email" and "emailAddress".
 */
public class Extra implements Parcelable {

    private static final String FIELD_FIRST_NAME = "firstName";
    private static final String FIELD_LAST_NAME = "lastName";
    private static final String FIELD_EMAIL = "email";
    private static final String FIELD_EMAIL_ADDRESS = "emailAddress";
    private static final String FIELD_USERNAME = "username";
    private static final String FIELD_SCREEN_NAME = "screenName";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_NETWORK = "network";

    /**
     * Parcelable looks up a public static field named CREATOR to rebuild instances.
     */
    public static final Creator<Extra> CREATOR = new Creator<Extra>() {
        @Override
        public Extra createFromParcel(Parcel in) {
            return new Extra(in);
        }

        @Override
        public Extra[] newArray(int size) {
            return new Extra[size];
        }
    };

    @SerializedName(FIELD_FIRST_NAME)
    private String mFirstName;
    @SerializedName(FIELD_LAST_NAME)
    private String mLastName;
    /**
     * Both e-mail keys are kept as separate fields; nothing here merges them.
     */
    @SerializedName(FIELD_EMAIL)
    private String mEmail;
    @SerializedName(FIELD_EMAIL_ADDRESS)
    private String mEmailAddress;
    @SerializedName(FIELD_USERNAME)
    private String mUsername;
    @SerializedName(FIELD_SCREEN_NAME)
    private String mScreenName;
    @SerializedName(FIELD_NAME)
    private String mName;
    @SerializedName(FIELD_NETWORK)
    private String mNetwork;

    /**
     * Declared explicitly because declaring Extra(Parcel) removes the default constructor.
     */
    public Extra() {
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getEmailAddress() {
        return mEmailAddress;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getScreenName() {
        return mScreenName;
    }

    public String getName() {
        return mName;
    }

    public String getNetwork() {
        return mNetwork;
    }

    /**
     * Reads in the same order that writeToParcel writes.
     */
    public Extra(Parcel in) {
        // All eight fields are strings, so reading two of them in a different order from
        // writeToParcel would quietly swap their values, for example the first name and the last
        // name.
        mFirstName = in.readString();
        mLastName = in.readString();
        mEmail = in.readString();
        mEmailAddress = in.readString();
        mUsername = in.readString();
        mScreenName = in.readString();
        mName = in.readString();
        mNetwork = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the constructor, from firstName first to network last.
        dest.writeString(mFirstName);
        dest.writeString(mLastName);
        dest.writeString(mEmail);
        dest.writeString(mEmailAddress);
        dest.writeString(mUsername);
        dest.writeString(mScreenName);
        dest.writeString(mName);
        dest.writeString(mNetwork);
    }
}
