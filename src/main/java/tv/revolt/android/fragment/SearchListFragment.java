/*
 * Lets the user enter a search term and shows the matching feed items. A term from the SearchView
 * or a chosen suggestion goes to setSearchTerm. That method resets paging and calls loadTheFeed,
 * which uses buildFeedIntent to ask the sync service for a "search_feed" with that term. Results
 * land in the "Search" feed content URI, which the cursor loader watches. onLoadFinished shows
 * each result set, sliding the list in from above once per run of non-empty results. Old search
 * rows are deleted whenever the view is created.
 */
package tv.revolt.android.fragment;

import android.animation.Animator;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import net.npike.android.cursorloader.CursorLoaderBuilder;

import tv.revolt.android.R;
import tv.revolt.android.adapter.FeedAdapter;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.provider.RevoltSearchSuggestionProvider;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.SimpleAnimationListener;

public class SearchListFragment extends AbsFeedListFragment {
    private TextView mTextViewSearch;
    private ProgressBar mProgressBarSearch;
    private SearchView mSearchView;
    /**
     * Null or empty makes buildFeedIntent return null.
     */
    private String mCurrentSearchTerm;
    private FeedAdapter mAdapter;
    /**
     * The slide-in runs once per run of non-empty loads and resets when a load comes back empty.
     */
    private boolean mHasAnimated;
    /**
     * While true, onLoadFinished ignores the cursor entirely, so old results do not reappear after
     * the term is cleared.
     */
    private boolean mSearchTermCleared;

    public static SearchListFragment getInstance() {
	SearchListFragment frag = new SearchListFragment();
	return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Required for onCreateOptionsMenu to run, and that method creates the mSearchView used by
	// setSearchTerm.
	setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	LogWrap.l("onCreateView");
	View v = inflater.inflate(R.layout.frag_search, container, false);

	mListView = (ListView) v.findViewById(R.id.listView);
	mProgressBarSearch = (ProgressBar) v.findViewById(R.id.progressBarSearch);
	mViewStubEmpty = (ViewStub) v.findViewById(android.R.id.empty);
	mTextViewSearch = (TextView) v.findViewById(R.id.textViewSearch);
	// The list and spinner stay hidden until a search starts.
	mProgressBarSearch.setVisibility(View.GONE);
	mListView.setVisibility(View.GONE);

	mListView.setDivider(null);
	mProgressFooter = new ProgressBar(getActivity());
	((ListView) getListView()).addFooterView(mProgressFooter);

	mListView.setOnScrollListener(this);
	mListView.setOnItemClickListener(this);

	// Clears the previous search's rows before the loader starts, so the screen opens empty.
	getActivity().getContentResolver().delete(RevoltContract.Feed.getContentUri("Search"), null, null);
	getLoaderManager().initLoader(0, null, this);

	return v;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
	// When the term is cleared the superclass is not called either, so the adapter keeps its old
	// cursor.
	if (!mSearchTermCleared) {
	    super.onLoadFinished(loader, data);
	    if (!mHasAnimated) {
		if (data.getCount() > 0) {
		    // Starts one view-height above its place: with an 800px view, translationY goes from
		    // -800 to 0, and the spinner hides when the slide finishes.
		    mListView.setTranslationY(getView().getHeight() * -1);
		    mListView.animate().translationY(0).setListener(new SimpleAnimationListener() {
			@Override
			public void onAnimationEnd(Animator animation) {
			    mProgressBarSearch.setVisibility(View.GONE);
			}
		    });
		    mHasAnimated = true;
		}
	    } else {
		mProgressBarSearch.setVisibility(View.GONE);
	    }
	    // An empty result re-arms the animation for the next non-empty one.
	    if (data.getCount() == 0) {
		mHasAnimated = false;
	    }
	}
    }

    @Override
    protected void onShowEmptyView() {
	super.onShowEmptyView();
	mProgressBarSearch.setVisibility(View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	// The loader watches the same Search URI that the sync results are written to and that
	// onCreateView clears.
	return new CursorLoaderBuilder(getActivity(), RevoltContract.Feed.getContentUri("Search")).debug().build();
    }

    public void setSearchTerm(String searchTerm) {
	LogWrap.l(searchTerm);
	// Needs mSearchView, so the options menu must already be created.
	mSearchView.clearFocus();
	// A new term starts again at the first page and scrolls to the top.
	setShouldScrollToTopAfterNextReload(true);
	resetPaginationOffset();

	mCurrentSearchTerm = searchTerm;
	hideEmptyView();

	// An empty term switches to the prompt text and marks the search as cleared. loadTheFeed still
	// runs, with buildFeedIntent returning null.
	if (TextUtils.isEmpty(searchTerm)) {
	    mSearchTermCleared = true;
	    mListView.setVisibility(View.GONE);
	    mTextViewSearch.setVisibility(View.VISIBLE);
	    mProgressBarSearch.setVisibility(View.GONE);
	} else {
	    mSearchTermCleared = false;
	    mProgressBarSearch.setVisibility(View.VISIBLE);
	    mTextViewSearch.setVisibility(View.GONE);
	    mTextViewSearch.setVisibility(View.GONE);
	}
	loadTheFeed();
    }

    @Override
    public Intent buildFeedIntent() {
	LogWrap.l();
	Intent feedIntent = null;
	// Builds an intent only for a non-empty term.
	if (!TextUtils.isEmpty(mCurrentSearchTerm)) {
	    feedIntent = new Intent(getActivity(), RevoltSyncService.class);
	    feedIntent.setAction("search_feed");
	    feedIntent.putExtra("search_term", mCurrentSearchTerm);
	}
	return feedIntent;
    }

    @Override
    public CursorAdapter getAdapter() {
	if (mAdapter == null) {
	    mAdapter = new FeedAdapter(getActivity(), false);
	}
	return mAdapter;
    }

    @Override
    protected void onShouldAttemptForceLoad() {
    }

    @Override
    public String getSyncKeyForFeed() {
	return null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	inflater.inflate(R.menu.menu_search, menu);
	MenuItem searchItem = menu.findItem(R.id.menu_search);
	mSearchView = (SearchView) searchItem.getActionView();
	// Expands the SearchView at once, with searchable settings taken from the hosting activity.
	mSearchView.setIconified(false);
	SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
	SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
	mSearchView.setSearchableInfo(info);
	mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {

	    @Override
	    public boolean onSuggestionSelect(int position) {
		// Returning false leaves selection to the default behavior.
		return false;
	    }

	    @Override
	    public boolean onSuggestionClick(int position) {
		// Reads the suggestion's SUGGEST_COLUMN_TEXT_1 value. The query is set without submitting,
		// and the search is started only through setSearchTerm.
		Cursor cursor = (Cursor) mSearchView.getSuggestionsAdapter().getItem(position);
		int indexColumnSuggestion = cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
		String term = cursor.getString(indexColumnSuggestion);
		mSearchView.setQuery(term, false);
		setSearchTerm(term);
		return true;
	    }
	});
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;

	switch (item.getItemId()) {
	case R.id.menu_clear_search_history:
	    // Clears the recent-query history held under the suggestion provider's authority and mode.
	    SearchRecentSuggestions suggetions = new SearchRecentSuggestions(getActivity(), RevoltSearchSuggestionProvider.AUTHORITY,
		    RevoltSearchSuggestionProvider.SEARCH_MODE);
	    suggetions.clearHistory();
	    break;
	default:
	    handled = super.onOptionsItemSelected(item);
	    break;
	}
	return handled;
    }

    @Override
    public Uri buildLoaderURI(long id) {
	// Appends the row ID to the Search URI: ID 42 gives the Search URI followed by /42.
	return ContentUris.withAppendedId(RevoltContract.Feed.getContentUri("Search"), id);
    }
}
