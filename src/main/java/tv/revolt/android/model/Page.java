/*
 * Maps one JSON page record, as read and written by Gson, onto a mutable bean: a numeric id,
 * destination and legal-type references, title, body, start and end dates kept as raw strings, and
 * an integer active flag. Identity is by id alone, so equals and hashCode ignore every other
 * field.
 */
package tv.revolt.android.model;

import com.google.gson.annotations.SerializedName;

public class Page {

    private static final String FIELD_ID = "id";
    private static final String FIELD_DESTINATION = "destination";
    private static final String FIELD_LEGAL_TYPE_ID = "legalTypeId";
    private static final String FIELD_TITLE = "title";
    private static final String FIELD_START_DATE = "startDate";
    private static final String FIELD_LEGAL_TYPE = "legalType";
    private static final String FIELD_DESTINATION_ID = "destinationId";
    private static final String FIELD_END_DATE = "endDate";
    private static final String FIELD_ACTIVE = "active";
    private static final String FIELD_BODY = "body";

    @SerializedName(FIELD_ID)
    private int mId;

    @SerializedName(FIELD_DESTINATION)
    private String mDestination;

    @SerializedName(FIELD_LEGAL_TYPE_ID)
    private int mLegalTypeId;

    @SerializedName(FIELD_TITLE)
    private String mTitle;

    /**
     * Dates stay unparsed strings; no format is applied or checked here.
     */
    @SerializedName(FIELD_START_DATE)
    private String mStartDate;

    @SerializedName(FIELD_LEGAL_TYPE)
    private String mLegalType;

    @SerializedName(FIELD_DESTINATION_ID)
    private int mDestinationId;

    @SerializedName(FIELD_END_DATE)
    private String mEndDate;

    /**
     * Kept as an int rather than a boolean, so the JSON value must be numeric. It stays 0 when the
     * key is absent.
     */
    @SerializedName(FIELD_ACTIVE)
    private int mActive;

    @SerializedName(FIELD_BODY)
    private String mBody;

    public void setId(int id) {
        this.mId = id;
    }

    public int getId() {
        return mId;
    }

    public void setDestination(String destination) {
        this.mDestination = destination;
    }

    public String getDestination() {
        return mDestination;
    }

    public void setLegalTypeId(int legalTypeId) {
        this.mLegalTypeId = legalTypeId;
    }

    public int getLegalTypeId() {
        return mLegalTypeId;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setStartDate(String startDate) {
        this.mStartDate = startDate;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setLegalType(String legalType) {
        this.mLegalType = legalType;
    }

    public String getLegalType() {
        return mLegalType;
    }

    public void setDestinationId(int destinationId) {
        this.mDestinationId = destinationId;
    }

    public int getDestinationId() {
        return mDestinationId;
    }

    public void setEndDate(String endDate) {
        this.mEndDate = endDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setActive(int active) {
        this.mActive = active;
    }

    public int getActive() {
        return mActive;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public String getBody() {
        return mBody;
    }

    /**
     * Two pages are equal when their ids match, whatever their other fields hold. For example, two
     * records with id 7 and different titles compare equal and collapse to one entry in a set.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Page) {
            return ((Page) o).getId() == mId;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, consistent with equals. A page whose id was never set hashes to
        // 0.
        return mId;
    }
}
