/*
 * Base provider whose event callbacks do nothing, so a subclass overrides only the events it
 * reports. It leaves init and isEnabled to the subclass.
 */
package tv.revolt.android.util.analytics;

import java.util.HashMap;

public abstract class AnalyticProviderImpl implements AnalyticProviderInterface {

	@Override
	public void onActivityStart() {}

	@Override
	public void onActivityPause() {}

	@Override
	public void onTrackPage(AnalyticsManager.PageType type, AnalyticsManager.Category category, String pageName, HashMap<String, String> labels) {}

	@Override
	public void onTrackPlaylistStart(PlaylistBuilder labels) {}

	@Override
	public void onTrackClip(ClipBuilder labels) {}

	@Override
	public void onTrackVideoPlayerBuffering(int position) {}

	@Override
	public void onTrackVideoPlayerPaused(int position) {}

	@Override
	public void onTrackVideoPlayerPlay(int position) {}

	@Override
	public void onTrackVideoPlayerEnd(int position, boolean endOfPlaylist) {}

	@Override
	public void onTrackVideoSeekStart(int position) {}

	@Override
	public void onTrackVideoSeekStop(int position) {}

}
