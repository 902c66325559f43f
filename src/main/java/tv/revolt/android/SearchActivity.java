/*
 * Receives search queries, saves each one as a recent suggestion and forwards it to the hosted
 * SearchListFragment. A query arrives through onCreate on a fresh launch, or through onNewIntent
 * when an existing instance receives a new one, and both paths go through handleIntent. The
 * fragment can take a term only once the options menu exists, so handleIntent either passes the
 * query at once or parks it in mPendingSearchTerm, and onPrepareOptionsMenu then delivers it.
 * mIsOptionsMenuReady only ever turns true.
 */
package tv.revolt.android;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.view.Menu;
import android.view.Window;

import tv.revolt.android.activity.BaseActivity;
import tv.revolt.android.fragment.SearchListFragment;
import tv.revolt.android.provider.RevoltSearchSuggestionProvider;

/**
 * The searchable activity. It hosts {@link SearchListFragment} and hands it the query of each
 * ACTION_SEARCH, which is also what a picked suggestion arrives as, after saving the query as a
 * recent suggestion.
 */
public class SearchActivity extends BaseActivity {

    private static final String TAG_FRAG_SEARCH = "frag_search";

    private SearchListFragment mSearchListFragment;

    /**
     * The fragment's SearchView exists only once the options menu is created, so a query that
     * arrives before that waits here.
     */
    private String mPendingSearchTerm;
    private boolean mIsOptionsMenuReady;

    public static Intent getIntent(Context context) {
        return new Intent(context, SearchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The fragment shows sync progress in the title bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The window feature must be requested before any content is set, so the request runs
        // ahead of super.onCreate.
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager has already restored the fragment under its tag,
        // so it is looked up first and created only when absent.
        mSearchListFragment = (SearchListFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAG_SEARCH);
        if (mSearchListFragment == null) {
            mSearchListFragment = SearchListFragment.getInstance();
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, mSearchListFragment, TAG_FRAG_SEARCH)
                    .commit();
        }
        // On recreation the launch intent is not handled again, so a rotation doesn't save the
        // query a second time.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest search rather than the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called after the fragments have created their options menus.
        mIsOptionsMenuReady = true;
        if (mPendingSearchTerm != null) {
            mSearchListFragment.setSearchTerm(mPendingSearchTerm);
            // Cleared after delivery, so a later refresh of the menu doesn't send the same term
            // again.
            mPendingSearchTerm = null;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Every ACTION_SEARCH is saved, whether the fragment is ready yet or not.
            new SearchRecentSuggestions(this, RevoltSearchSuggestionProvider.AUTHORITY,
                    RevoltSearchSuggestionProvider.SEARCH_MODE).saveRecentQuery(query, null);
            // For example, a search that launches the activity arrives from onCreate before the
            // menu is built, so it waits; one sent later through onNewIntent goes straight
            // through.
            if (mIsOptionsMenuReady) {
                mSearchListFragment.setSearchTerm(query);
            } else {
                mPendingSearchTerm = query;
            }
        }
    }
}
