/*
 * Fluent builder of playlist labels for AnalyticsManager.trackNewPlaylist. The title is normalised
 * like page names, and the numbers are stored as decimal strings.
 */
package tv.revolt.android.util.analytics;

import java.util.HashMap;

public class PlaylistBuilder {

	private HashMap<String, String> mLabels;
	
	public PlaylistBuilder() {
		mLabels = new HashMap<String, String>();
	}
	
	public PlaylistBuilder title(String title) {
		// For example, "My Playlist" is stored as "my_playlist".
		mLabels.put("ns_st_pl", AnalyticsManager.getInstance().getRevoltPageName(title));
		
		return this;
	}
	
	public PlaylistBuilder length(int lengthInSeconds) {
		mLabels.put("ns_st_ca", String.valueOf(lengthInSeconds));
		
		return this;
	}
	
	public PlaylistBuilder numClips(int numClips) {
		mLabels.put("ns_st_cp", String.valueOf(numClips));
		
		return this;
	}
	
	public HashMap<String, String> getLabels() {
		return mLabels;
	}
}
