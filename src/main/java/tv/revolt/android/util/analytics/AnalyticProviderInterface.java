/*
 * Callbacks that AnalyticsManager forwards to each registered provider. The manager calls init
 * once, when the provider is added and isEnabled is true then, and calls each event method only
 * while both it and the provider are enabled.
 */
package tv.revolt.android.util.analytics;

import java.util.HashMap;

public interface AnalyticProviderInterface {

	void init();

	boolean isEnabled();

	void onActivityStart();

	void onActivityPause();

	void onTrackPage(AnalyticsManager.PageType type, AnalyticsManager.Category category, String pageName, HashMap<String, String> labels);

	void onTrackPlaylistStart(PlaylistBuilder labels);

	void onTrackClip(ClipBuilder labels);

	/**
	 * Position values are passed through unchanged from AnalyticsManager.trackVideoPlayerState and
	 * the seek methods.
	 */
	void onTrackVideoPlayerBuffering(int position);

	void onTrackVideoPlayerPaused(int position);

	void onTrackVideoPlayerPlay(int position);

	void onTrackVideoPlayerEnd(int position, boolean endOfPlaylist);

	void onTrackVideoSeekStart(int position);

	void onTrackVideoSeekStop(int position);

}
