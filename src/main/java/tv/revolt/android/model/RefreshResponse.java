/*
 * Gson fills the private fields from a token response by the JSON keys in the three constants, and
 * the getters only return them. Nothing here turns expires_in into a point in time.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * OAuth token answer of the code grant and of the refresh. expires_in is in seconds.
 */
public class RefreshResponse {
    private static final String FIELD_ACCESS_TOKEN = "access_token";
    private static final String FIELD_EXPIRES_IN = "expires_in";
    private static final String FIELD_REFRESH_TOKEN = "refresh_token";

    @SerializedName(FIELD_ACCESS_TOKEN)
    private String mAccessToken;
    @SerializedName(FIELD_EXPIRES_IN)
    private int mExpiresIn;
    @SerializedName(FIELD_REFRESH_TOKEN)
    private String mRefreshToken;

    public String getAccessToken() {
        return mAccessToken;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}
