/*
 * Gson fills mBody from the "body" JSON key; the class offers only a read accessor.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;

/**
 * One element of a feed item's "content" list; its body is HTML (or the post text for social).
 */
public class Content {
    private static final String FIELD_BODY = "body";

    @SerializedName(FIELD_BODY)
    private String mBody;

    public String getBody() {
        return mBody;
    }
}
