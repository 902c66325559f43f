/*
 * Lets the user pick a photo or video to upload, checks it against a size cap and a length cap,
 * and hands it to a preview screen. On view creation the fragment asks the server for upload
 * limits and keeps the submit button in progress until either callback stops it; a successful
 * answer overwrites the manager's default caps. A tap on submit opens the system content picker
 * through the manager. The chosen URI comes back through onActivityResult and is routed to the
 * image or video branch, which either shows a too-large or too-long dialog or launches the
 * preview. Meanwhile the backdrop grid scrolls itself on a self-reposting runnable between
 * onResume and onPause.
 */
package tv.revolt.android.fragment;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.StaggeredGridView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.activity.UGCPreviewActivity;
import tv.revolt.android.adapter.BackdropAdapter;
import tv.revolt.android.model.UGCLimit;
import tv.revolt.android.util.CompatContentUris;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.view.ProgressButton;

public class UGCLandingFragment extends Fragment implements View.OnClickListener, Callback<UGCLimit> {

    private static final String TAG_FRAG_TOOLARGE_DIALOG = "frag_toolarge_dialog";
    private static final String TAG_FRAG_VIDEO_TOOLONG = "frag_video_toolong";

    /**
     * Request codes let onActivityResult tell a picker result from a preview result.
     */
    private static final int REQUEST_GET_CONTENT = 1001;
    private static final int REQUEST_PREVIEW = 1002;
    /**
     * Set in onCreate to a new UserGeneratedContentManagerImpl, so a manager passed to the setter
     * before onCreate is replaced; one passed afterwards is used by every later pick and limit
     * update.
     */
    private UserGeneratedContentManager mUserGeneratedContentManagerImpl = null;
    
    private TextView mTextViewUGCLanding;
    private StaggeredGridView mGridViewSelfies;
    private BackdropAdapter mAdapter;
    private ProgressButton mButtonSubmit;
    
    /**
     * Milliseconds between scroll steps of the backdrop grid, so it takes up to 100 steps a
     * second.
     */
    private final static int SCROLL_DELAY = 10;

    public void setUserGeneratedContentManager(UserGeneratedContentManager manager) {
        mUserGeneratedContentManagerImpl = manager;
    }
    
    public UserGeneratedContentManager getUserGeneratedContentManager() {
        return mUserGeneratedContentManagerImpl;
    }
    
    public UGCLandingFragment() {
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The manager keeps the attached activity so it can start the picker and preview and show
        // dialogs from it.
        super.onCreate(savedInstanceState);
        // grab a reference to the activity for our content manager delegate.
        mUserGeneratedContentManagerImpl = new UserGeneratedContentManagerImpl(
                getActivity(), getActivity().getContentResolver());
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_ugc, container, false);
        mTextViewUGCLanding = (TextView) v.findViewById(R.id.textViewUGCLanding);
        mGridViewSelfies = (StaggeredGridView) v.findViewById(R.id.gridViewSelfies);
        mButtonSubmit = (ProgressButton) v.findViewById(R.id.buttonSubmit);
        
        // Shows a 30 second limit, matching the 30000 ms default cap, until success() writes the
        // server's value.
        mTextViewUGCLanding.setText(getString(R.string.ugc_landing, "30"));

        mAdapter = new BackdropAdapter(getActivity());
        mGridViewSelfies.setColumnCount(3);
        mGridViewSelfies.setAdapter(mAdapter);
        mButtonSubmit.setOnClickListener(this);
       
        // make sure users can't drag the grid.
        mGridViewSelfies.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch event means the grid moves only through
                // smoothScrollRunnable.
                return true;
            }
        });
        
        // disallow content selection until we get limits from server.
        mButtonSubmit.startProgress();
        
        // ask server for content limits.
        RevoltApplication.getInstance().getRevoltClient().getUploadLimits(this);
        
        return v;
    }
    
    @Override
    public void onClick(View v) {
        // The identity check ignores any other view passing through this listener, and a button
        // that reports itself disabled opens nothing.
        if (v == mButtonSubmit && mButtonSubmit.isEnabled()) {

            onRequestUserContent();
        }
    }
    
    private void onRequestUserContent() {
        // do select stuff!
        mUserGeneratedContentManagerImpl.onGetContentRequested();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (mGridViewSelfies != null && mAdapter != null) {
            // post queues the first step on the UI thread; the runnable then reposts itself, which
            // is why onPause must remove it.
            mGridViewSelfies.post(smoothScrollRunnable);
        }
    }

    /**
     * Each run scrolls the grid by a delta of -1 and schedules itself again SCROLL_DELAY ms later,
     * looping until removeCallbacks in onPause.
     */
    private final Runnable smoothScrollRunnable = new Runnable() {

        @Override
        public void run() {
            mGridViewSelfies.trackMotionScroll(-1, true);
            mGridViewSelfies.postDelayed(smoothScrollRunnable,
                    SCROLL_DELAY);
        }
    };
    
    @Override
    public void onPause() {
        super.onPause();

        // Without this the runnable would keep reposting itself while the fragment is paused.
        mGridViewSelfies.removeCallbacks(smoothScrollRunnable);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogWrap.onActivityResult(requestCode, resultCode, data);
        // A picker result goes to the manager for checking, while a cancelled preview reopens the
        // picker so the user can choose again.
        if (requestCode == REQUEST_GET_CONTENT) {
            // A cancelled picker or a missing intent gives no URI, so nothing is processed.
            if (data != null && resultCode == Activity.RESULT_OK) {
                Uri selectedMedia = data.getData();
                LogWrap.l("uri: " + selectedMedia);
                mUserGeneratedContentManagerImpl.processSelectedContent(selectedMedia);
            }
        } else if (requestCode == REQUEST_PREVIEW) {
            // preview result is cancelled.
            if (resultCode == Activity.RESULT_CANCELED) {
                onRequestUserContent();
            } else {
                // Any other preview result leaves the landing screen as it is.
                LogWrap.l("should just show landing.");
            }
        }
    }

    /**
     * Holds the current caps and runs the pick, check and preview steps against the given activity
     * and resolver; the fragment updates the caps through the setters.
     */
    public static class UserGeneratedContentManagerImpl implements UserGeneratedContentManager {

        private Activity mContext;
        private ContentResolver mContentResolver; 
        
        // defaults which can be overriden by server data.
        private long mMaxVideoDuration = 30000;
        /**
         * Default byte cap used until success() supplies one; only sizes strictly above it are
         * rejected.
         */
        private long mMaxFileSize = 60800942;
        
        public UserGeneratedContentManagerImpl(Activity context, ContentResolver resolver) {
            mContext = context;
            mContentResolver = resolver;
        }
        
        protected Activity getContext() {
            return mContext;
        }
        
        @Override
        public void onGetContentRequested() {
            
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            // A type holds one MIME type; the two wanted go in EXTRA_MIME_TYPES.
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "video/*", "image/*" });
            // Started from the held activity with REQUEST_GET_CONTENT, the code onActivityResult
            // matches for picker results.
            getContext().startActivityForResult(i, REQUEST_GET_CONTENT);
        }

        @Override
        public void processSelectedContent(Uri selectedMedia) {
            // These stay null and 0 if the query returns no row, which sends the URI down the
            // video branch unless its path ends in images/media.
            String selectedMimeType = null;
            int fileSizeInBytes = 0;
            String[] projection = { MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE };
            Cursor cursor = mContentResolver.query(selectedMedia, projection, null, null, null);
            if (cursor.moveToFirst()) {
                int mimeTypeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
                selectedMimeType = cursor.getString(mimeTypeColumn);
                int fileSizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
                fileSizeInBytes = cursor.getInt(fileSizeColumn);
                LogWrap.l("mimeType: " + selectedMimeType, " size: " + fileSizeInBytes);
            }
            // Closed before any dialog or activity is started, whether or not a row was read.
            cursor.close();
            // The size check comes first, so an oversize image or video gets the too-large dialog
            // and no preview; with the default cap a 70,000,000 byte file is rejected while one of
            // exactly 60,800,942 bytes passes.
            if (fileSizeInBytes > mMaxFileSize) {
                UGCContentTooBigDialogFragment.getInstance(
                        fileSizeInBytes, getMaxFileSizeInBytes())
                        .show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                        TAG_FRAG_TOOLARGE_DIALOG);
            } else if (CompatContentUris.endsWith(selectedMedia, "images/media") 
            || (!TextUtils.isEmpty(selectedMimeType) && selectedMimeType.contains("image"))) {
                // Reached when the URI ends in images/media or the MIME type contains image, e.g.
                // image/jpeg; video/mp4, or no MIME type at all on another URI, goes to the video
                // branch.
                LogWrap.l("Image selected.");
                processSelectedImage(selectedMedia);
            } else {
                // anything that isn't an image is treated as a video.
                LogWrap.l("Video selected.");
                processSelectedVideo(selectedMedia);
            }
        }
        
        /**
         * Opens the preview only when the query returns a row; with no row the pick is dropped
         * without any message.
         */
        public void processSelectedImage(Uri selectedImage) {
            LogWrap.l(selectedImage.toString());
            // Get the path from the Uri
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = mContentResolver.query(selectedImage,
                    projection, null, null, null); 
            if (cursor.moveToFirst()) {
                int columnIndex = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                // A document provider may have no data column; the path is only logged.
                String imagePath = columnIndex == -1 ? null : cursor.getString(columnIndex);
                
                LogWrap.l(imagePath);
                // The true flag marks the content as an image for UGCPreviewActivity; the current
                // duration cap is passed either way.
                getContext().startActivityForResult(
                        UGCPreviewActivity.newIntent(getContext(), selectedImage, true, mMaxVideoDuration),
                        REQUEST_PREVIEW);
            }
            cursor.close();
        }

        /**
         * Reads path and duration, refuses a video over the cap with a dialog and otherwise opens
         * the preview; as with images, a query with no row does nothing.
         */
        @Override
        public void processSelectedVideo(Uri selectedVideo) {
            String[] projection = { MediaStore.Video.VideoColumns.DATA,
            		MediaStore.Video.VideoColumns.DURATION};
            Cursor cursor = mContentResolver.query(selectedVideo, projection,
                    null, null, null);
            // Stays 0 when the duration column is absent, so such a video passes the check below
            // and reaches the preview.
            int fileDuration = 0;
            if (cursor.moveToFirst()) {
           
                int columnIndex = cursor
                        .getColumnIndex(MediaStore.Video.Media.DATA);
                // As for images, the path may be missing; it is only logged.
                String videoPath = columnIndex == -1 ? null : cursor.getString(columnIndex);
                
                int durationColumn = -1;
			    try {
					// getColumnIndexOrThrow throws IllegalArgumentException when the provider has
					// no duration column, and the catch turns that into a log line.
					durationColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);
				    fileDuration = Integer.parseInt(cursor
				            .getString(durationColumn));
			    } catch (IllegalArgumentException ex) {
			        LogWrap.l("Duration not available");
			    }
			    
                LogWrap.l(videoPath + " duration: " + fileDuration);
                
                // Duration and cap are both milliseconds: with the 30000 default, 45000 is
                // refused, 30000 is accepted, and a negative value from the provider is refused as
                // well.
                if (fileDuration < 0 || fileDuration > mMaxVideoDuration) {
                	LogWrap.l("video too long.");
          		  	UGCVideoTooLongDialogFragment.getInstance(fileDuration, 
          				  mMaxVideoDuration)                   
          				  	.show(((FragmentActivity) getContext())
          				  			.getSupportFragmentManager(), TAG_FRAG_VIDEO_TOOLONG);
                } else {
                    // The false flag marks the content as a video.
                    getContext().startActivityForResult(
                    		UGCPreviewActivity.newIntent(getContext(), selectedVideo, false, mMaxVideoDuration),
                    		REQUEST_PREVIEW);
                }
            }
            cursor.close();
        }

        @Override
        public long getMaxVideoDuration() {
            return mMaxVideoDuration;
        }

        @Override
        public long getMaxFileSizeInBytes() {
            return mMaxFileSize;
        }

        /**
         * Takes milliseconds; success() converts the server's seconds before calling it.
         */
        @Override
        public void setMaxVideoDuration(long max) {
            mMaxVideoDuration = max;
        }

        @Override
        public void setMaxFileSizeInBytes(long max) {
            mMaxFileSize = max;
        }
    }
    
    /**
     * Abstracts the pick and check flow so the fragment can be handed another implementation
     * through setUserGeneratedContentManager.
     */
    public interface UserGeneratedContentManager {
        public void onGetContentRequested();
        public void processSelectedContent(Uri selectedMedia);
        public void processSelectedImage(Uri selectedImage);
        public void processSelectedVideo(Uri selectedVideo);
        public long getMaxVideoDuration();
        public long getMaxFileSizeInBytes();
        public void setMaxVideoDuration(long max);
        public void setMaxFileSizeInBytes(long max);
    }
    
	@Override
	public void failure(RetrofitError error) {
		// On failure the default caps stay in force and the button is released, so the user can
		// still pick content.
		mButtonSubmit.stopProgress(null);
	}

	@Override
	public void success(UGCLimit limit, Response response) {
		mButtonSubmit.stopProgress(null);
		// The server gives seconds: a maxTime of 45 becomes a 45000 ms cap, and the landing text
		// shows 45.
		mUserGeneratedContentManagerImpl.setMaxVideoDuration(limit.getMaxTime() * 1000);
		// An answer without a byte cap keeps the default one.
		if (limit.getMaxByte() != null) {
			mUserGeneratedContentManagerImpl.setMaxFileSizeInBytes(limit.getMaxByte());
		}
		
		// The view's context, as the answer may come after the fragment is detached.
		mTextViewUGCLanding.setText(mTextViewUGCLanding.getContext().getString(
				R.string.ugc_landing,
				String.valueOf(limit.getMaxTime())));

	}
}
