package tv.revolt.android.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageView;

import com.npi.blureffect.Blur;

import tv.revolt.android.R;
import tv.revolt.android.util.LogWrap;

public abstract class AbsUGCPreviewFragment extends Fragment {
	protected static final String ARG_URI = "content_uri";
	
	private Uri mContentUri;

     public interface OnReadyToCaptionListener {
		/**
		 * go to caption fragment
		 */
		public void onShowCaptionSlider();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must be present, because getParcelable is called on them directly. The URI
		// may still be null if ARG_URI was not set.
		mContentUri = getArguments().getParcelable(ARG_URI);
		setHasOptionsMenu(true);
	}
	
	protected Uri getContentUri() {
		return mContentUri;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// now inflate the preview menu
		inflater.inflate(R.menu.menu_frag_ugc_preview, menu);
		
		// setup next-button action here
		menu.findItem(R.id.action_next).getActionView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPreviewNext();
				
			}
		});
		
	}
	
	/**
	 * The action bar is hidden before onNext runs. The caption step opens only if the hosting
	 * activity implements OnReadyToCaptionListener.
	 */
	private void onPreviewNext() {
		// hide previewactionbar
		getActivity().getActionBar().hide();
		
		// dispatch certain fragment's view hides
		onNext();
		
		if (getActivity() != null && getActivity() instanceof OnReadyToCaptionListener) {
			((OnReadyToCaptionListener)getActivity()).onShowCaptionSlider();	
		} 
	}
	
	/**
	 * Abstract method that should be implemented in the child preview fragments,
	 * called when the next button is pressed.
	 */
	protected abstract void onNext();

	/**
	 * Blurs the bitmap on a background thread and shows the result in the view.
	 *
	 * @param radius Blur radius
	 */
	protected void blur(final Bitmap bkg,final ImageView view, final float radius)
	{
	    LogWrap.l();
		// Taken here, because the fragment may be detached by the time the blur ends.
		final Activity activity = getActivity();

		new Thread(new Runnable() {
			@Override
			public void run() {
				// The blur runs off the main thread. The radius is truncated, so 12.7 blurs with
				// 12.
				final Bitmap bluredBitmap = Blur.fastblur(activity, bkg, (int) radius);
				// The bitmap is set on the UI thread, because views may only be changed from the
				// main thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.setImageBitmap(bluredBitmap);
					}
				});
			}
		}).start();
	}	
	
}
