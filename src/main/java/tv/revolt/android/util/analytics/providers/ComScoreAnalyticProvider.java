/*
 * Forwards app page views and foreground and background changes to the comScore library. init()
 * must run first, giving the library the application context and site-wide labels. onTrackPage()
 * then builds a label map for each view, and the activity lifecycle hooks mark the app entering
 * and leaving the foreground.
 */
package tv.revolt.android.util.analytics.providers;

import android.text.TextUtils;

import com.comscore.analytics.comScore;

import java.util.HashMap;
import java.util.Locale;

import tv.revolt.android.RevoltApplication;
import tv.revolt.android.util.analytics.AnalyticProviderImpl;
import tv.revolt.android.util.analytics.AnalyticsManager;

/**
 * Provides integration with the comscore library. The main purpose is to properly handle
 * the start and stop of the app and forwarding page views.
 */
public class ComScoreAnalyticProvider extends AnalyticProviderImpl {
    
    // ComScore page name formats used in onTrackPage()
    private static final String COMSCORE_PAGE_NAME_INDEX = "%s.%s";
    private static final String COMSCORE_PAGE_NAME = "%s.%s.%s";

    @Override
    public void init() {
        comScore.setAppContext(RevoltApplication.getInstance());

        comScore.setLabel("ns_site", "revolt");
        comScore.setLabel("rtv_site", "android");
        comScore.setLabel("c1", "19");
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void onTrackPage(AnalyticsManager.PageType pageType, AnalyticsManager.Category category, String webPath, HashMap<String, String> dataLabels) {

        HashMap<String, String> comScoreLabels = new HashMap<String, String>();
        
        // The page name defaults to "android.<category>", lowercased with Locale.US so the result
        // does not vary with the device language; for example, category HOME gives "android.home".
        String comScorePageName = String.format(Locale.US, COMSCORE_PAGE_NAME_INDEX, "android", category.toString().toLowerCase(Locale.US));
        
        // A non-empty web path adds a third segment, so HOME with "shows" gives
        // "android.home.shows".
        if (!TextUtils.isEmpty(webPath))
            comScorePageName = String.format(Locale.US, COMSCORE_PAGE_NAME, "android", category.toString().toLowerCase(Locale.US), webPath);
        
        comScoreLabels.put("name", comScorePageName);
        comScoreLabels.put("category", "android." + category.toString().toLowerCase(Locale.US));
        
        // dataLabels must be non-null. Only keys starting with rtv_ or ns_ are copied, and the
        // rest are dropped.
        for (String key : dataLabels.keySet()) {
            if (key.startsWith("rtv_") || key.startsWith("ns_"))
                comScoreLabels.put(key, dataLabels.get(key));
        }
        
        // This is written after the copy loop, so it replaces any rtv_page_type supplied in
        // dataLabels.
        comScoreLabels.put("rtv_page_type", pageType.toString().toLowerCase(Locale.US));
        
        comScore.view(comScoreLabels);
    }

    // --------------------------- LIFECYCLE METHODS TO BE CALLED FROM ACTIVITIES -----------------------------

    @Override
    public void onActivityStart() {
        comScore.onEnterForeground();
        comScore.onUxActive();
    }
    
    @Override
    public void onActivityPause() {
        // Pause undoes onActivityStart() in reverse order: UX inactive first, then leaving the
        // foreground.
        comScore.onUxInactive();
        comScore.onExitForeground();
    }
    
}
