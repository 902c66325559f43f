/*
 * Reports video playback to the comScore StreamSense library. init() or onTrackPlaylistStart()
 * creates the StreamSense object that every other method uses, so one of them must run before any
 * clip or player event. Each new playlist starts on a fresh instance that carries the player
 * labels. Player events become BUFFER, PAUSE, PLAY and END notifications at the given position,
 * and a seek is reported as a pause and then a play, both tagged as seeking.
 */
package tv.revolt.android.util.analytics.providers;

import com.comscore.streaming.StreamSense;
import com.comscore.streaming.StreamSenseEventType;

import java.util.HashMap;

import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.analytics.AnalyticProviderImpl;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.ClipBuilder;
import tv.revolt.android.util.analytics.PlaylistBuilder;

public class StreamSenseAnalyticProvider extends AnalyticProviderImpl {

    // StreamSense instance
    private StreamSense mStreamSense;
    
    /**
     * True between a seek start and its stop, so repeated seek-start calls send only one pause.
     */
    private boolean mSeeking;
    
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void init() {
        
        mStreamSense = new StreamSense();
        
        mStreamSense.setLabel("ns_st_mp", "Revolt-Android-Player");
        mStreamSense.setLabel("ns_st_mv", "2");
        
    }
    
    @Override
    public void onTrackPlaylistStart(PlaylistBuilder playlist) {
        
        // Recreating the instance here discards the state left from the previous playlist.
        init();
        
        // A null playlist passes null labels through rather than failing here.
        mStreamSense.setPlaylist( playlist != null ? playlist.getLabels() : null );
        
    }

    @Override
    public void onTrackClip(ClipBuilder clip) {
        
        mStreamSense.setClip( clip.getLabels() );
        
        // The name label comes from AnalyticsManager's page name for the clip's episode title.
        mStreamSense.setLabel("name", AnalyticsManager.getInstance().getRevoltPageName(clip.getEpisodeTitle()));
        
    }

    @Override
    public void onTrackVideoPlayerBuffering(int playerPosition) {
        mStreamSense.notify(StreamSenseEventType.BUFFER, playerPosition);
    }

    @Override
    public void onTrackVideoPlayerPaused(int playerPosition) {
        LogWrap.l();
        mStreamSense.notify(StreamSenseEventType.PAUSE, playerPosition);
    }

    @Override
    public void onTrackVideoPlayerPlay(int playerPosition) {
        mStreamSense.notify(StreamSenseEventType.PLAY, playerPosition);
    }

    @Override
    public void onTrackVideoPlayerEnd(int playerPosition, boolean isEndOfPlaylist) {
        
        HashMap<String,String> eventLabels = new HashMap<String,String>();
        
        LogWrap.l("endOfPlayList: " + isEndOfPlaylist);
        // ns_st_pe is added with value 1 only when the playlist has ended; otherwise END is sent
        // with no extra labels.
        if (isEndOfPlaylist)
            eventLabels.put("ns_st_pe", "1");
        
        mStreamSense.notify(StreamSenseEventType.END, eventLabels, playerPosition);
    }
    
    @Override
    public void onTrackVideoSeekStart(int playerPosition) {
        
        LogWrap.l();

        if (!mSeeking) {
            
            mSeeking = true;
            
            LogWrap.l("Position: " + playerPosition);
            
            HashMap<String,String> eventLabels = new HashMap<String,String>();
            eventLabels.put("ns_st_ui", "seeking");
            
            mStreamSense.notify(StreamSenseEventType.PAUSE, eventLabels, playerPosition);
            
        }
        
    }

    @Override
    public void onTrackVideoSeekStop(int playerPosition) {
        
        // Cleared unconditionally, so a stop with no matching start still sends a PLAY.
        mSeeking = false;
        
        LogWrap.l("Position: " + playerPosition);
        
        HashMap<String,String> eventLabels = new HashMap<String,String>();
        eventLabels.put("ns_st_ui", "seeking");
        
        mStreamSense.notify(StreamSenseEventType.PLAY, eventLabels, playerPosition);
    }

}
