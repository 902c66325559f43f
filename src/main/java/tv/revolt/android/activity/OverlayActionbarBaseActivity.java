package tv.revolt.android.activity;

import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;

import tv.revolt.android.R;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.view.ObservableScrollView;

import uk.co.chrisjenx.paralloid.views.ParallaxListView;

public abstract class OverlayActionbarBaseActivity extends BaseActivity {
	protected static final String TAG = "OverlayActionbarBaseActivity";
	protected Drawable mActionBarBackgroundDrawable;
	/**
	 * The value ranges from 0 (transparent) to 255 (opaque) and mirrors the alpha set on the
	 * bar's background drawable.
	 */
	protected int mCurrentActionBarAlpha;
	private boolean mActionBarWantsToBeTransparent = true;
	protected Drawable getActionbarBackgroundDrawable() {
		return mActionBarBackgroundDrawable;
	}

	protected int getCurrentActionBarAlpha() {
		return mCurrentActionBarAlpha;
	}

	protected boolean doesActionBarWantToBeTransparent() {
		return mActionBarWantsToBeTransparent;
	}


	protected void setCurrentActionBarAlpha(int alpha) {
		mCurrentActionBarAlpha = alpha;
		mActionBarBackgroundDrawable.setAlpha(alpha);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This same drawable instance goes on the action bar, so a later setAlpha changes the bar
		// directly. The alpha setters need onCreate to have run first. It is mutated because
		// drawables of one resource share their state: the theme's bar on other screens uses it too.
		mActionBarBackgroundDrawable = getResources().getDrawable(R.drawable.ab_solid_revoltbase).mutate();
		getActionBar().setBackgroundDrawable(mActionBarBackgroundDrawable);
	}

	public void toggleTransparentActionBar(boolean toggle) {
		mActionBarWantsToBeTransparent = toggle;
		// true gives alpha 0 and false gives 255.
		mCurrentActionBarAlpha = toggle ? 0 : 255;
		mActionBarBackgroundDrawable.setAlpha(mCurrentActionBarAlpha);
	}

	/**
	 * For a screen with no picture to show under the bar: the bar turns opaque and the content
	 * starts below it.
	 */
	public void keepContentBelowActionBar(View content) {
		toggleTransparentActionBar(false);
		TypedArray actionBarSize = obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
		content.setPadding(0, actionBarSize.getDimensionPixelSize(0, 0), 0, 0);
		actionBarSize.recycle();
	}

	/**
	 * Initializes the transparent action bar, fading in content view etc
	 */
	public void setupForFadingActionbar(View view, final View focusImageView) {
		mActionBarBackgroundDrawable.setAlpha(0);
		AbsListView.OnScrollListener fadingActionBarOnScrollListener = new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Alpha follows the scroll only while the first row is visible. Past it the bar is
				// fully opaque.
				if (firstVisibleItem == 0 && view.getChildCount() > 0) {
					int headerHeight = focusImageView.getHeight() - getActionBar().getHeight();
					int top = view.getChildAt(0).getTop() * -1;

					// The offset is clamped to 0..headerHeight and scaled to 0..255. For example,
					// a 400 px header scrolled 100 px gives a ratio of 0.25 and an alpha of 63.
					float ratio = (float) Math.min(Math.max(top, 0), headerHeight) / headerHeight;

					int newAlpha = ((int) (255 * ratio));
					mCurrentActionBarAlpha = newAlpha;
					mActionBarBackgroundDrawable.setAlpha(newAlpha);


				} else {
					mCurrentActionBarAlpha  =  255;
					mActionBarBackgroundDrawable.setAlpha(mCurrentActionBarAlpha);
				}
			}
		};

		// Parallax lists take the listener through setNonParallaxOnScrollListener. Views of any
		// other type get no listener.
		if(view instanceof ParallaxListView) {
			((ParallaxListView) view).setNonParallaxOnScrollListener(fadingActionBarOnScrollListener);
		} else if(view instanceof AbsListView) {
			((AbsListView) view).setOnScrollListener(fadingActionBarOnScrollListener);
		} else if( view instanceof ObservableScrollView) {
			ObservableScrollView.ScrollViewListener scrollViewListener = new ObservableScrollView.ScrollViewListener() {
				@Override
				public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
					LogWrap.d(TAG, "onScrollChanged " + y);
					// A y below 0 leaves the alpha unchanged, unlike the list case, which sets
					// 255. Back at 0 the bar is transparent again.
					if (y >= 0  ) {
						int headerHeight = focusImageView.getHeight() - getActionBar().getHeight();

						float ratio = (float) Math.min(Math.max(y, 0), headerHeight) / headerHeight;

						int newAlpha = ((int) (255 * ratio));
						mCurrentActionBarAlpha = newAlpha;
						mActionBarBackgroundDrawable.setAlpha(newAlpha);
					}
				}
			};
		((ObservableScrollView) view).setScrollViewListener(scrollViewListener);

		}
	}
}
