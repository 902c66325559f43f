/*
 * Plays a picked video in an embedded HLS player and checks its real length once the player
 * reports it. The cap arrives in the fragment arguments beside the content URI. onCreateView puts
 * a new player fragment into the placeholder and registers this fragment as its prepared listener,
 * and onVideoPrepared refuses an over-long video with a dialog whose OK button finishes the
 * activity.
 */
package tv.revolt.android.fragment;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.revolt.android.R;

public class UGCVideoPreviewFragment extends AbsUGCPreviewFragment 
    implements HLSVideoFragment.OnVideoPreparedListener {

    private static final String ARG_VIDEO_MAX_DURATION = "max_duration";

	private static final String FRAG_VIDEO_TOOLONG = "frag_video_toolong";

    private View mViewColorFilter;
    
    private HLSVideoFragment mVideoFrag;
    
    private static final String TAG_VIDEO_FRAG = "video_frag";
    
    private long mVideoDurationMax; 
    
    public UGCVideoPreviewFragment() {
        
    }
    
    public static UGCVideoPreviewFragment getInstance(Uri contentUri, long maxDuration) {
        UGCVideoPreviewFragment frag = new UGCVideoPreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, contentUri);
        args.putLong(ARG_VIDEO_MAX_DURATION, maxDuration);
        frag.setArguments(args);
        return frag;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to 30000 ms when the argument is missing.
        mVideoDurationMax = getArguments().getLong(ARG_VIDEO_MAX_DURATION, 30000);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_ugc_preview_video, container, false);
        
        mViewColorFilter = v.findViewById(R.id.viewColorFilter);
        
        mVideoFrag = HLSVideoFragment.getInstance(getContentUri());
        mVideoFrag.setOnPreparedListener(this);
        // replace removes any player already in the placeholder before the new one is added, so a
        // rebuilt view holds a single player.
        getChildFragmentManager().beginTransaction().replace(
                R.id.fragment_placeholder_video_preview, mVideoFrag, 
        		TAG_VIDEO_FRAG).commit();
        
        return v;
    }
    
    @Override
    protected void onNext() {
        // Freezes the preview for the next step: playback stops, the controls hide and the color
        // filter overlay appears.
        mVideoFrag.pauseVideo();
        mVideoFrag.toggleVideoControls(false);
        mViewColorFilter.setVisibility(View.VISIBLE);
    }

	@Override
	public boolean onVideoPrepared(int duration) {
	    boolean returnValid = true;
		// Only a duration strictly above the cap fails: with a 30000 ms cap, 30000 passes, while
		// 31000 opens the dialog and returns false to the player.
		if (duration > mVideoDurationMax) {
		  UGCVideoTooLongDialogFragment.getInstance(duration, 
				  mVideoDurationMax)
				  .setPositiveClickListener(new DialogInterface.OnClickListener() {
					   
					   @Override
					   public void onClick(DialogInterface dialog, int which) {
						   getActivity().finish();
					   }
				   })
				  	.show(getFragmentManager(), FRAG_VIDEO_TOOLONG);
			 returnValid = false;
		}
		return returnValid;
	}

}
