/*
 * Holds the category, page type, name and labels that AnalyticsManager.trackPage reads and sends
 * to each provider. The category is fixed at construction and the rest is set through chained
 * calls.
 */
package tv.revolt.android.util.analytics;

import java.util.HashMap;

public class PageBuilder {

    private AnalyticsManager.PageType mPageType;
    private AnalyticsManager.Category mCategory;
    private HashMap<String, String>   mLabels;
    private String                    mPageName;

    public PageBuilder(AnalyticsManager.Category category) {
        mCategory = category;
        mLabels   = new HashMap<String, String>();
    }

    public PageBuilder withType(AnalyticsManager.PageType pageType) {
        // Stays null unless this is called, and trackPage passes it on as it is.
        mPageType = pageType;

        return this;
    }

    /**
     * Stored raw. trackPage normalises it when tracking.
     */
    public PageBuilder withName(String pageName) {
        mPageName = pageName;

        return this;
    }

    public PageBuilder withLabel(String name, String value) {
        mLabels.put(name, value);

        return this;
    }

    /**
     * Applies the same normalisation as page names, for example "Top 10 Videos" becomes
     * "top_10_videos".
     */
    public PageBuilder withCleanLabel(String name, String value) {
        return withLabel(name, AnalyticsManager.getInstance().getRevoltPageName(value));
    }

    public AnalyticsManager.Category getCategory() {
        return mCategory;
    }

    public AnalyticsManager.PageType getPageType() {
        return mPageType;
    }

    public String getTitle() {
        return mPageName;
    }

    /**
     * Returns the live map, and trackPage adds the manager's shared labels into it.
     */
    public HashMap<String, String> getLabels() {
        return mLabels;
    }
}
