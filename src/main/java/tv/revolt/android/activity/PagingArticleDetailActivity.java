/*
 * Shows news articles in a horizontal pager. Each page is one ArticleDetailFragment built from a
 * row of a cursor, loaded from the launching URI with its id removed and filtered to content_type
 * equal to news. onCreate wires the pager to the inner adapter and starts the loader.
 * onLoadFinished finds the launching article's row and jumps there, while the adapter builds the
 * fragments, tracking and share intents from the cursor. When launched with a screen location,
 * back or Up first asks the launching article's fragment to play its exit animation, and the
 * activity finishes afterwards through onDetailExitAnimationComplete.
 */
package tv.revolt.android.activity;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.dorvofen.sharecustom.android.ShareCustom;

import net.npike.android.cursorloader.CursorLoaderBuilder;
import net.npike.android.cursorloader.SelectPart;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.fragment.ArticleDetailFragment;
import tv.revolt.android.util.CompatContentUris;
import tv.revolt.android.util.LogWrap;

public class PagingArticleDetailActivity extends OverlayActionbarBaseActivity implements
		FragmentManager.OnBackStackChangedListener, ArticleDetailFragment.DetailAnimationListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	private static final String TAG = "ArticleDetailActivity";
	private static final String EXTRA_SCREEN_LOCATION = "screen_location";
	private static final String EXTRA_WIDTH = "width";
	private static final String EXTRA_HEIGHT = "height";
	private static final String EXTRA_NEWS_URI = "news_uri";

	private boolean mShouldAnimate;
	private ArticleDetailPagerAdapter mPagerAdapter;
	private ProgressBar mProgressBar;

	/**
	 * Pager position last reported by onPageSelected; startExitAnimation, trackShare and the share
	 * menu read it. Starts at 0, matching the page shown before any selection.
	 */
	private int mCurrentPage = 0;
    /**
     * Image column of the row last passed to refreshShareIntent; null leaves the Instagram image
     * off the share.
     */
    public String mCurrentImageURL;

    /**
     * Builds the intent that opens this pager with animation. The presence of the screen location
     * extra is what turns on the entry and exit animation in onCreate.
     */
    public static Intent getIntent(Context caller, int[] screenLocation, int width,
            int height, Uri newsUri) {
        Intent i = new Intent(caller, PagingArticleDetailActivity.class);
        i.putExtra(EXTRA_SCREEN_LOCATION, screenLocation);
        i.putExtra(EXTRA_WIDTH, width);
        i.putExtra(EXTRA_HEIGHT, height);
        i.putExtra(EXTRA_NEWS_URI, newsUri);
        return i;
    }

    /**
     * Builds an intent for SingleArticleDetailActivity carrying only the news URI, under the same
     * key this activity reads.
     */
    public static Intent getIntent(Context caller, Uri newsUri) {
        Intent i = new Intent(caller, SingleArticleDetailActivity.class);
        i.putExtra(EXTRA_NEWS_URI, newsUri);
        return i;
    }

	private Uri mNewsUri;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        setupActionBar();
        toggleTransparentActionBar(true);

		// The URI's trailing id picks the starting article, and the URI without that id is the
		// query URI for the loader.
		mNewsUri = getIntent().getParcelableExtra(EXTRA_NEWS_URI);

        mViewPager = (ViewPager) findViewById(R.id.pager);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mPagerAdapter = new ArticleDetailPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
		// The adapter is also the page listener, so selecting a page updates mCurrentPage, the
		// share intent and tracking.
		mViewPager.setOnPageChangeListener(mPagerAdapter);

		// Only the animated launch registers the back stack listener, so onBackStackChanged can
		// finish this activity only in that mode.
		mShouldAnimate = getIntent().hasExtra(EXTRA_SCREEN_LOCATION);
		if (mShouldAnimate) {
			mPagerAdapter.setAnimationInfo(mNewsUri, getIntent().getExtras());
			getSupportFragmentManager().addOnBackStackChangedListener(this);
        }
		// Loader id 0 is the only loader here; its results arrive in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
    }

    private void setupActionBar() {
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowTitleEnabled(false);
    }

	@Override
	public void onBackPressed() {
		LogWrap.d(TAG, "onBackPressed");
		// Try to do the animation first; if we can't for some reason, then back up normally.
		if (!mPagerAdapter.startExitAnimation()) {
			super.onBackPressed();
		}
	}

	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
				// Up follows the same rule as back, but calls finish directly instead of the
				// default back handling.
				if (!mPagerAdapter.startExitAnimation()) {
					finish();
				}
				return true;
            case R.id.menu_item_share:
                // Until an article is loaded there is nothing to share.
                if (mPagerAdapter.getCount() == 0) {
                    return true;
                }
                mPagerAdapter.refreshShareIntent(mCurrentPage); //make sure our page is correct
                // Tracking reads the title of the row at mCurrentPage, the same row the share
                // intent was just built from.
                mPagerAdapter.trackShare();
                ShareCustom shareIntentCustom = new ShareCustom(this, mCurrentShareIntent, getString(R.string.share_with));
                LogWrap.l(mCurrentImageURL);

				if (mCurrentImageURL != null) {
				    shareIntentCustom.withInstagramImage(RevoltApplication.getInstance().getImageUrl(mCurrentImageURL));
                }
				startActivity(shareIntentCustom.build());
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition(0, 0) removes the system close transition, leaving only the
		// fragment's own exit animation.
		if (mShouldAnimate) {
			overridePendingTransition(0, 0);
		}
	}

	@Override
	public void onBackStackChanged() {
		LogWrap.d(TAG, "onBackStackChanged " + getSupportFragmentManager().getBackStackEntryCount());
		// An empty back stack finishes the activity; this listener is added only in the animated
		// mode.
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finish();
		}
	}

	/**
	 * Set once onLoadFinished sees the launching article's id. Until then the pager gets no cursor
	 * and the progress bar stays visible.
	 */
	private boolean mFoundNewsArticle;

	/**
	 * -1 means no load has been handled yet. onLoadFinished sets it on the first result, and later
	 * loads only swap the cursor.
	 */
	private int mArticlePosition = -1;

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The launching URI without its id addresses the whole collection, and the select keeps
		// only rows whose content_type is news.
		Uri contentTypeFilterUri = CompatContentUris.withoutAppendedId(mNewsUri);
		CursorLoaderBuilder cursorLoaderBuilder = new CursorLoaderBuilder(this, contentTypeFilterUri);
		SelectPart innerSelectPart = new SelectPart.Builder().column("content_type")
				.isEqualTo("news");
		cursorLoaderBuilder.select(innerSelectPart);
		return cursorLoaderBuilder.build();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (mArticlePosition == -1) {
			mArticlePosition = 0;
			// Scans rows in cursor order, counting rows before the match; for ids 5, 9, 12 and a
			// desired id of 9 the scan stops at position 1. A null cursor or no match leaves
			// mFoundNewsArticle false.
			long desiredArticleId = CompatContentUris.parseId(mNewsUri);
			if (data != null) {
				while (data.moveToNext()) {
					long articleId = data.getLong(data.getColumnIndex("_id"));
					LogWrap.l(String.valueOf(articleId));
					if (articleId == desiredArticleId) {
						mFoundNewsArticle = true;
						break;
					}
					mArticlePosition++;
				}
			}
			// Without a match, the first cursor is not handed to the adapter. Because
			// mArticlePosition is no longer -1, the next load goes straight to the swap below.
			if (mFoundNewsArticle) {
				mProgressBar.setVisibility(View.GONE);
				mPagerAdapter.swapCursor(data);
				// Passing false jumps straight to the article without scrolling past the pages
				// before it.
				mViewPager.setCurrentItem(mArticlePosition, false);
			}
		} else {
			// Just change the cursor.
			mPagerAdapter.swapCursor(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Do nothing.
	}

    @Override
    public void onDetailExitAnimationComplete() {
        finish();
    }

    /**
	 * An adapter for the screen which allows switching between articles.
	 */
	private class ArticleDetailPagerAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

		/**
		 * Cursor behind every page; it is null until the first swap, which getCount reports as
		 * zero pages.
		 */
		private Cursor mData = null;
		/**
		 * Fragment created with the animation extras. It is cleared when that row is rebuilt
		 * without them, so startExitAnimation then falls back to normal back handling.
		 */
		private ArticleDetailFragment mAnimatedFragment;

		private Uri mTargetNewsUri;
		private Bundle mArgs;
		/**
		 * Makes sure the animation extras go only to the first fragment built for the launching
		 * article.
		 */
		private boolean mDidFireAnimation = false;
		/** Pager position of the animated fragment. */
		public int mAnimatedPage;

		public ArticleDetailPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Called from onCreate before any page is built, storing the launch URI and the extras
		 * that hold screen location, width and height.
		 */
		public void setAnimationInfo(Uri targetNewsUri, Bundle args) {
			mTargetNewsUri = targetNewsUri;
			mArgs = args;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment result;
			// Moves the shared cursor to the requested row; a position outside the cursor yields a
			// null fragment.
			if (!mData.moveToPosition(position)) {
				result = null;
			} else {
				// Page 0 shows up without a page change, so onPageSelected never runs for it. Its
				// tracking and share intent are set here instead, when it is the page shown.
				if (position == 0 && mViewPager.getCurrentItem() == 0) {
					// Kind of hacky, but this gets around fragmentpagerview's limitations for
					// trackableFragments.
					trackArticleView();
					refreshShareIntent(position);
				}
				long id = mData.getLong(mData.getColumnIndex("_id"));
				// The first time the launching article's row is built, its fragment gets the
				// stored screen location, size and animate flag. Later builds of that row, after
				// the state adapter drops and recreates it, get a plain fragment.
				if (!mDidFireAnimation && id == ContentUris.parseId(mTargetNewsUri)) {
					mDidFireAnimation = true;
					mAnimatedPage = position;
					mAnimatedFragment = ArticleDetailFragment.getInstance(mArgs.getIntArray(EXTRA_SCREEN_LOCATION),
                            mArgs.getInt(EXTRA_WIDTH, 0), mArgs.getInt(EXTRA_HEIGHT, 0),
                            mTargetNewsUri, true);
					result = mAnimatedFragment;
				} else {
					// Other rows get a URI made from the launching URI's base plus their own _id.
					Uri newsUri = ContentUris.withAppendedId(
							CompatContentUris.withoutAppendedId(mTargetNewsUri), id);
					result = ArticleDetailFragment.getInstance(newsUri);
					if (id == ContentUris.parseId(mTargetNewsUri)) {
						// The animated fragment may be unmounted after instantiation by the
						// FragmentManager, so don't keep a reference to it in that case.
						mAnimatedFragment = null;
					}
				}
			}
			return result;
		}

		/**
		 * Returns true only when the current page is the animated one and its fragment is still
		 * held; the fragment then animates and onDetailExitAnimationComplete finishes. False lets
		 * the caller back out normally.
		 */
		public boolean startExitAnimation() {
			boolean result = false;
			LogWrap.d(TAG, "expected animated page " + mAnimatedPage + " and "
					+ "we are on " + mCurrentPage);
			if (mAnimatedPage == mCurrentPage) {
				if (mAnimatedFragment != null) {
					mAnimatedFragment.startExitAnimation();
					result = true;
				} else {
					LogWrap.l("Fragment to animate not available.");
				}
			} else {
				// The current fragment isn't necessarily the one we animated out of.
			}
			return result;
		}

		@Override
		public int getCount() {
			// Zero pages until a cursor arrives, which the share menu uses to tell that nothing is
			// loaded yet.
			return mData == null ? 0 : mData.getCount();
		}

		/**
		 * Swaps in a new Cursor and closes the old one.
		 */
		void swapCursor(Cursor newCursor) {
			// Swapping in the same cursor does nothing, so the cursor in use is not closed under
			// the adapter.
			if (mData != newCursor) {
				if (mData != null) {
					mData.close();
				}
				mData = newCursor;
				notifyDataSetChanged();
			}
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Do nothing
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Do nothing
		}

		@Override
		public void onPageSelected(int position) {
            // mCurrentPage is set first because refreshShareIntent and the tracking after it read
            // the row at that position.
            PagingArticleDetailActivity.this.mCurrentPage = position;
            refreshShareIntent(PagingArticleDetailActivity.this.mCurrentPage);
            if (!mData.moveToPosition(PagingArticleDetailActivity.this.mCurrentPage)) {
                LogWrap.l("Can't move cursor to position " + PagingArticleDetailActivity.this.mCurrentPage + ", aborting.");
            } else {
                trackArticleView();
            }
		}

		/** Helper method to track the current article view with its title. */
		private void trackArticleView() {
			// Reads the title at the cursor's current row, so callers must position the cursor
			// first.
			String title = mData.getString(mData.getColumnIndex("title"));
			ArticleDetailFragment.trackView(title);
		}

		public void trackShare() {
			if (!mData.moveToPosition(PagingArticleDetailActivity.this.mCurrentPage)) {
				LogWrap.l("Can't move cursor to position " + PagingArticleDetailActivity.this.mCurrentPage + ", aborting.");
			} else {
				String title = mData.getString(mData.getColumnIndex("title"));
				ArticleDetailFragment.trackShare(title);
			}
		}

        public void refreshShareIntent(int dataPosition) {
			LogWrap.l();
            // Builds the share intent from the row's title, slug and feed_id and keeps its
            // media_alternate image, both on the activity. An unreachable row leaves the previous
            // values in place.
            if (!mData.moveToPosition(dataPosition)) {
                LogWrap.l("Can't move cursor to position " + dataPosition + ", aborting.");
            } else {
                String title = mData.getString(mData.getColumnIndex("title"));
                String slug = mData.getString(mData.getColumnIndex("slug"));
                String feedId = mData.getString(mData.getColumnIndex("feed_id"));
                PagingArticleDetailActivity.this.mCurrentImageURL = mData.getString(mData.getColumnIndex("media_alternate"));
                PagingArticleDetailActivity.this.mCurrentShareIntent = ArticleDetailFragment.buildShareIntentForNews(
						PagingArticleDetailActivity.this, title, slug, feedId);
            }
        }
	}

    private ViewPager mViewPager;
    /**
     * Share intent built by refreshShareIntent for the current page and wrapped by the share menu.
     */
    public Intent mCurrentShareIntent;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_frag_article_details, menu);
        return true;
    }

}
