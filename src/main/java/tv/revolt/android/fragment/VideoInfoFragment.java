/*
 * Shows the title, teaser, creator and article body of one video or article row. The URI comes
 * from the arguments or from setVideoUri; once the view exists the loader is restarted on it, and
 * onLoadFinished fills the text views and passes the body to the web-view base class. A URI under
 * the plain video content URI is treated as having no article, so the base class is told to show
 * none.
 */
package tv.revolt.android.fragment;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.npike.android.cursorloader.CursorLoaderBuilder;

import tv.revolt.android.R;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.util.CompatContentUris;
import tv.revolt.android.util.LogWrap;

public class VideoInfoFragment extends AbsWebViewContentFragment
    implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_VIDEO_URI = "video_uri";
    
    private static final String TAG = "VideoDetailMetaFragment";

	private TextView mTextViewTitle;
	
	private TextView mTextViewTeaser;
	
	private TextView mTextViewCreator;
	
	/**
	 * Null when built through the no-argument getInstance; no loader starts until a URI is set.
	 */
	private Uri mVideoUri;
	
	private String mVideoTitle;
	
	private String mVideoTeaser;
	
	private String mContent;
	
	public static VideoInfoFragment getInstance() {
		return getInstance(null);
	}
	
	public static VideoInfoFragment getInstance(Uri videoUri) {
		VideoInfoFragment frag = new VideoInfoFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_VIDEO_URI, videoUri);
		frag.setArguments(args);
		return frag;
	}
	
    public VideoInfoFragment() {
        
    }
    
    /**
     * Before the view exists only the URI is stored and onCreateView starts the loader; afterwards
     * the loader restarts at once with the new URI.
     */
    public void setVideoUri(Uri videoUri) {
    	mVideoUri = videoUri;
    	// Kept in the arguments too, which onCreate reads, also after a recreation.
    	getArguments().putParcelable(ARG_VIDEO_URI, videoUri);
    	if (getView() != null) {
    		getLoaderManager().restartLoader(0, null, this);
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mVideoUri = getArguments().getParcelable(ARG_VIDEO_URI);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_video_details_meta, container, false);
    	mTextViewTitle = (TextView) v.findViewById(R.id.textViewTitle);
    	mTextViewTeaser = (TextView) v.findViewById(R.id.textViewTeaser);
    	mTextViewCreator = (TextView) v.findViewById(R.id.textViewCreator);
    	if (mVideoUri != null) {
    		// restartLoader drops any earlier loader with id 0, so the query runs on the current
    		// URI.
    		getLoaderManager().restartLoader(0, null, this);
    	}
        return v;
    }
    
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoaderBuilder(getActivity(), mVideoUri)
		.build();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		LogWrap.d(TAG, "onLoadFinished " + loader.getId());
		boolean shouldHaveTextContent = true;
		// When the URI without its appended id equals the video content URI, the row is a plain
		// video and no article body is expected.
		if (CompatContentUris.withoutAppendedId(mVideoUri)
				.equals(RevoltContract.Video.CONTENT_URI)) {
			shouldHaveTextContent = false;
		}
		
		if (shouldHaveTextContent) {
			super.onLoadFinished(loader, cursor);
		} else {
			setNoArticleContent();
		}

		// An empty cursor leaves the earlier texts and body in place.
		if (cursor.moveToFirst()) {
			mVideoTitle = cursor.getString(cursor.getColumnIndex("title"));
			mVideoTeaser = cursor.getString(cursor.getColumnIndex("teaser"));
			// Video URIs have no article body, so an earlier article's is dropped.
			mContent = shouldHaveTextContent ? cursor.getString(cursor.getColumnIndex("content")) : null;
			String mediaCreator;
			try {
			    // Rows name the creator column either media_creator or creator; when the first is
			    // absent getColumnIndexOrThrow throws and the second is read.
			    mediaCreator = cursor.getString(cursor.getColumnIndexOrThrow("media_creator"));
			} catch (IllegalArgumentException e) {
				mediaCreator = cursor.getString(cursor.getColumnIndex("creator"));
			}

			mTextViewTitle.setText(mVideoTitle); 
			if (!TextUtils.isEmpty(mVideoTeaser)) {
			    mTextViewTeaser.setText(Html.fromHtml(mVideoTeaser));
			} else {
			    mTextViewTeaser.setText("");
			}
			if (!TextUtils.isEmpty(mediaCreator)) {
			    mTextViewCreator.setText(mediaCreator);
			    mTextViewCreator.setVisibility(View.VISIBLE);
			} else {
			    mTextViewCreator.setVisibility(View.GONE);
			}
			// The teaser shows only when there is no body, which always holds for plain video URIs
			// since their content is set to null.
			if (!TextUtils.isEmpty(mContent)) {
			    mTextViewTeaser.setVisibility(View.GONE);    
			} else {
			    mTextViewTeaser.setVisibility(View.VISIBLE);
			}
			
			// Hands the body, possibly null, to the base class to render.
			onLoadArticleContent(mContent);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
