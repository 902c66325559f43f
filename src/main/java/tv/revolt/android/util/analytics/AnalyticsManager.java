/*
 * Process-wide hub that fans page, lifecycle, playlist, clip and player events out to registered
 * providers. Callers build a PageBuilder, PlaylistBuilder or ClipBuilder and pass it in, and each
 * call loops over the providers, asking each one's isEnabled before delivering. Two pieces of
 * state are shared across calls: labels set by setCustomID and setUserID, which are merged into
 * every tracked page, and an end-of-playlist flag that endPlaylist sets and trackNewPlaylist
 * clears. Nothing is delivered while setEnabled(false) is in force.
 */
package tv.revolt.android.util.analytics;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tv.revolt.android.util.LogWrap;

public class AnalyticsManager {

    public static enum PageType {
        INDEX,
        ARTICLE,
        VIDEO,
        SHOW,
        TVE
    }

    public static enum Category {
        HOME,
        NEWS,
        VIDEO,
        CAMPAIGN,
        SHOW,
        SCHEDULE,
        TVE
    }

    public static enum VideoPlayerState {
        PLAYING,
        PAUSED,
        BUFFERING,
        STOPPED
    }

    /**
     * Providers in the order added, which is the order every event reaches them.
     */
    private ArrayList<AnalyticProviderInterface> mAnalyticProviders;
    /**
     * Labels shared by every page event, merged in by trackPage.
     */
    private HashMap<String, String>              mAnalyticLabels;

    private static AnalyticsManager INSTANCE;

    private boolean mIsEnabled    = true;
    /**
     * Set by endPlaylist and cleared by trackNewPlaylist. Its value is reported with each STOPPED
     * state.
     */
    private boolean mEndOfPlaylist;
    
    private AnalyticsManager() {
        mAnalyticLabels    = new HashMap<String, String>();
        mAnalyticProviders = new ArrayList<AnalyticProviderInterface>();
    }
    
    /**
     * Creates the single instance on first call, and every later call returns that same object.
     */
    public static AnalyticsManager getInstance() {
    	if( INSTANCE == null ) {
    		INSTANCE = new AnalyticsManager();
    	}
    	
    	return INSTANCE;
    }
    
    /**
     * The provider is kept even when disabled, since every later event asks isEnabled again. But
     * init runs only here, so a provider that becomes enabled later is never initialised by this
     * class. A null provider is ignored.
     */
    public AnalyticsManager addProvider(AnalyticProviderInterface provider) {
        if( provider != null ) {
            mAnalyticProviders.add(provider);
            
            if( provider.isEnabled() ) {
            	provider.init();
            }
        }

        return this;
    }

    /**
     * Only gates future calls. Providers already added and initialised are not told.
     */
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public AnalyticsManager setCustomID(String id) {
        mAnalyticLabels.put("ns_alias", id);

        return this;
    }

    public AnalyticsManager setUserID(String userID) {
        mAnalyticLabels.put("rtv_userid", userID);

        return this;
    }

    /**
     * The shared labels are copied into the builder's own map, overwriting any builder label with
     * the same key, and they stay in that map after the call. A null or empty title is passed on
     * unchanged.
     */
    public AnalyticsManager trackPage(PageBuilder builder) {
        if( mIsEnabled ) {
            String pageName = builder.getTitle();

            pageName = getRevoltPageName(pageName);

            LogWrap.l( pageName );

            for(AnalyticProviderInterface provider : mAnalyticProviders) {
                if (provider.isEnabled()) {
                    builder.getLabels().putAll(mAnalyticLabels);

                    provider.onTrackPage(
                            builder.getPageType(),
                            builder.getCategory(),
                            pageName,
                            builder.getLabels()
                    );
                }
            }
        }

        return this;
    }
    
    /**
     * Strips every character that is not a letter, digit, whitespace, hyphen or underscore, turns
     * each whitespace character into an underscore, then lowercases with a fixed locale. For
     * example, "Hip-Hop News! Today" becomes "hip-hop_news_today", and two spaces in a row give
     * "__".
     */
    public String getRevoltPageName(String pageName) {
        if( !TextUtils.isEmpty(pageName) ) {
            pageName = pageName
                    .replaceAll("[^a-zA-Z\\d\\s\\-\\_]", "")
                    .replaceAll("\\s", "_")
                    .toLowerCase(Locale.US);
        }
        
        return pageName;
    }

    public void onActivityStart() {
    	if( mIsEnabled ) {
    		for(AnalyticProviderInterface provider : mAnalyticProviders) {
    			if( provider.isEnabled() ) {
    				provider.onActivityStart();
    			}
    		}
    	}
    }
    
    public void onActivityPause() {
    	if( mIsEnabled ) {
    		for(AnalyticProviderInterface provider : mAnalyticProviders) {
    			if( provider.isEnabled() ) {
    				provider.onActivityPause();
    			}
    		}
    	}
    }

    /**
     * Only marks the flag. Providers learn of it only when a later STOPPED state is tracked.
     */
    public AnalyticsManager endPlaylist() {
        if( mIsEnabled ) {
            mEndOfPlaylist = true;
        }

        return this;
    }
    
    public AnalyticsManager trackVideoPlayerState(VideoPlayerState state, int position) {
        if( mIsEnabled ) {
            LogWrap.l(state.toString() + " Position: " + position);

            for (AnalyticProviderInterface provider : mAnalyticProviders) {
                if( provider.isEnabled() ) {
                    // Each state maps to exactly one provider callback.
                    switch( state ) {
                        case BUFFERING:
                            provider.onTrackVideoPlayerBuffering(position);
                            break;

                        case PAUSED:
                            provider.onTrackVideoPlayerPaused(position);
                            break;

                        case PLAYING:
                            provider.onTrackVideoPlayerPlay(position);
                            break;

                        case STOPPED:
                            // Reports true only if endPlaylist was called since the last
                            // trackNewPlaylist.
                            provider.onTrackVideoPlayerEnd(position, mEndOfPlaylist);
                            break;
                    }
                }
            }
        }
        
        return this;
    }
    
    public AnalyticsManager trackOnSeekStart(int position) {
        if( mIsEnabled ) {
            for (AnalyticProviderInterface provider : mAnalyticProviders) {
                if( provider.isEnabled() ) {
                    provider.onTrackVideoSeekStart(position);
                }
            }
        }

        return this;
    }

    public AnalyticsManager trackOnSeekStop(int position) {
        if( mIsEnabled ) {
            for (AnalyticProviderInterface provider : mAnalyticProviders) {
                if( provider.isEnabled() ) {
                    provider.onTrackVideoSeekStop(position);
                }
            }
        }

        return this;
    }

    public AnalyticsManager trackNewPlaylist(PlaylistBuilder builder) {
        if( mIsEnabled ) {
            // Clearing the flag here keeps one playlist's end from being reported against the
            // next.
            mEndOfPlaylist = false;

            for (AnalyticProviderInterface provider : mAnalyticProviders) {
                if( provider.isEnabled() ) {
                    provider.onTrackPlaylistStart(builder);
                }
            }
        }

        return this;
    }

    public AnalyticsManager trackClipStart(ClipBuilder builder) {
        if( mIsEnabled ) {
            for (AnalyticProviderInterface provider : mAnalyticProviders) {
                if( provider.isEnabled() ) {
                    provider.onTrackClip(builder);
                }
            }
        }

        return this;
    }
}
