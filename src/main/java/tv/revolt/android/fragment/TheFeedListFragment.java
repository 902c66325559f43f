/*
 * Shows the main feed as a list topped by a hero header, using two cursor loaders: LOADER_HERO
 * fetches the newest hero row into the header, and any other id queries the feed filtered by the
 * current mFilter. A filter dialog, opened from the options menu, reports back through
 * onTheFeedFilterChanged, which stores the new filter and restarts the feed loader so that
 * onCreateLoader rebuilds the query. buildFeedIntent sends the same filter to the sync service.
 * Because the header takes list position 0, scroll and click handling shift positions down by one
 * to reach cursor rows, and scrolling drives the timestamp and clock views from the first visible
 * row's date.
 */
package tv.revolt.android.fragment;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;

import java.util.Locale;

import net.npike.android.cursorloader.CursorLoaderBuilder;
import net.npike.android.cursorloader.SelectPart;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.adapter.FeedAdapter;
import tv.revolt.android.exp.HorizontalScrollViewBehaviorTransformer;
import tv.revolt.android.exp.YTranslationBehaviorTransformer;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.PageBuilder;
import tv.revolt.android.view.ClockView;
import tv.revolt.android.view.TimestampTagView;

import uk.co.chrisjenx.paralloid.Parallaxor;

public class TheFeedListFragment extends AbsFeedListFragment implements LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, FilterTheFeedDialogFragment.FilterListener {

    private static final String TAG = "FeedListFragment";

    /**
     * Loader id for the hero query; onCreateLoader and onLoadFinished treat every other id as the
     * main feed.
     */
    private static final int LOADER_HERO = 1;

    private static final String TAG_FILTER_FRAG = "foo";

    /**
     * Current content-type filter, starting at ALL; read by onCreateLoader, buildFeedIntent and
     * showFilterDialog, and replaced only in onTheFeedFilterChanged.
     */
    private FilterTheFeedDialogFragment.Filter mFilter = FilterTheFeedDialogFragment.Filter.ALL;
    /**
     * Created lazily by getAdapter; onScroll reads this field directly, so getAdapter must have
     * run before scroll events arrive.
     */
    private FeedAdapter mListAdapter;

    private TimestampTagView mTheFeedTimeView;

    private ClockView mClockView;
    /**
     * Inflated in onViewCreated and added as the list's first row when the list is a ListView; it
     * is bound from the hero cursor and hidden whenever the main feed query returns no rows.
     */
    private View mHeroHeader;

    /**
     * List position last used to update the time views; it starts at 0, and while it is 0 the
     * clock update gets false as its second argument.
     */
    private int mLastMovementItem;

    /**
     * Takes no arguments, so every instance starts with the ALL filter.
     */
    public static TheFeedListFragment getInstance() {
        TheFeedListFragment frag = new TheFeedListFragment();
        return frag;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTheFeedTimeView = (TimestampTagView) view.findViewById(R.id.theFeedTimeView);
        mClockView = (ClockView) view.findViewById(R.id.clockView);
        getListView().setOnScrollListener(mTheFeedTimeView);

        // Inflated with the list as parent for layout params but not attached (false);
        // addHeaderView does the attaching.
        mHeroHeader = LayoutInflater.from(getActivity()).inflate(R.layout.view_thefeed_hero, getListView(), false);

        if (getListView() instanceof ListView) {
            ((ListView) getListView()).addHeaderView(mHeroHeader, null, true);
        }

        // Parallax wiring runs before the hero loader starts, so it does not wait for hero data.
        onHeaderViewReady(mHeroHeader);
        getLoaderManager().initLoader(LOADER_HERO, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        LogWrap.d(TAG, "onCreateLoader");
        CursorLoader loader;
        switch(id) {
            // Newest hero only: sorted by Hero._id descending and limited to one row.
            case LOADER_HERO:
                loader = new CursorLoaderBuilder(getActivity(),
                        RevoltContract.Feed.getContentUri("Hero"))
                        .limit("Hero._id", CursorLoaderBuilder.Sort.DESC, 1)
                        .debug()
                        .build();
                break;
            default:
                switch(mFilter) {
                    // ALL keeps a content_type condition rather than querying every row.
                    case ALL:
                        loader = new CursorLoaderBuilder(getActivity(),
                                RevoltContract.Feed.getContentUri("Feed")).debug()
                                .select(new SelectPart.Builder()
                                        .column("content_type")
                                        .isIn(new String[] { "'video', 'news', 'shows', 'advertisement'" }))
                                .debug()
                                .build();
                        break;
                    default:
                        // Matches one content type, the filter constant's name lower-cased with
                        // Locale.US so device locale cannot change the casing; a constant named
                        // NEWS would match "news".
                        loader = new CursorLoaderBuilder(getActivity(),
                                RevoltContract.Feed.getContentUri("Feed"))
                                .select(new SelectPart.Builder()
                                        .column("content_type")
                                        .isEqualTo(mFilter.name().toLowerCase(Locale.US)))
                                .debug()
                                .build();
                        break;
                }
                break;

        }

        return loader;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Logs a home index page view on every resume, not only on first display.
        AnalyticsManager.getInstance()
                .trackPage(new PageBuilder(AnalyticsManager.Category.HOME)
                        .withType(AnalyticsManager.PageType.INDEX));
    }

    @Override
    public Intent buildFeedIntent() {
        Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
        serviceIntent.setAction("sync_feed");
        // ALL adds no extra, so the service gets no content type; any other filter travels as the
        // enum value itself, which works because enums are Serializable.
        if (mFilter != FilterTheFeedDialogFragment.Filter.ALL) {
            serviceIntent.putExtra("feed_content_type", mFilter);
        }

        return serviceIntent;
    }

    @Override
    public CursorAdapter getAdapter() {
        if (mListAdapter == null) {
            mListAdapter = new FeedAdapter(getActivity(), false);
        }

        return mListAdapter;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (loader.getId() == LOADER_HERO) {
            // Only the first row is used; a null or empty cursor leaves the header as it was.
            if (cursor != null && cursor.moveToFirst()) {
                // Values are copied into finals before binding so the click listener below uses
                // them instead of the cursor.
                final String heroContentType = cursor.getString(cursor.getColumnIndex("content_type"));
                final long heroId = cursor.getLong(cursor.getColumnIndex("_id"));
                final String heroVideo = cursor.getString(cursor.getColumnIndex("media_video"));
                ((FeedAdapter) getAdapter()).bindViewForHero(mHeroHeader, getActivity(), cursor);
                mHeroHeader.findViewById(R.id.imageViewFeedImage).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The hero's item URI is the Hero base URI with its _id appended, e.g. id
                        // 42 becomes the last path segment.
                        onFeedItemClick(mHeroHeader, ContentUris.withAppendedId(RevoltContract.Feed.getContentUriBase("Hero"), heroId), heroContentType, heroVideo);
                    }
                });
            }
        } else {
            super.onLoadFinished(loader, cursor);
            // The header's visibility follows only the main feed count, so a filter with no
            // matches hides it even when a hero row exists.
            if (cursor.getCount() == 0) {
                mHeroHeader.setVisibility(View.GONE);
            } else {
                mHeroHeader.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // The time views update only when the first visible position changes. The hero header
        // occupies the first list position, so the row is one less. If moveToPosition fails,
        // mLastMovementItem keeps its old value and the next scroll tries again.
        if (mLastMovementItem != firstVisibleItem) {
            Cursor c = mListAdapter.getCursor();
            if (c.moveToPosition(firstVisibleItem - 1)) {
                long publishDate = c.getLong(c.getColumnIndex("date"));
                mTheFeedTimeView.setTime(publishDate);
                // getTimeAsFloat converts the publish date for the clock; the second argument is
                // false when the previous position was 0, as on the first move from 0 to 3.
                mClockView.setTime(RevoltApplication.getInstance().getTimeAsFloat(publishDate), mLastMovementItem != 0);

                mLastMovementItem = firstVisibleItem;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The hero header occupies the first list position
        super.onItemClick(parent, view, position - 1, id);
    }

    @Override
    public void onHeaderViewReady(View header) {
        super.onHeaderViewReady(header);

        if (header != null) {
            // Parallax is added only when the list view implements Parallaxor: the background
            // scroll view moves at factor 0.024 through a horizontal-scroll transformer, and the
            // text block at 0.3 through a Y-translation transformer.
            if (getListView() instanceof Parallaxor) {
                View heroImage = header.findViewById(R.id.imageViewBackgroundHorizontalScrollView);
                if (heroImage != null && heroImage instanceof HorizontalScrollView) {
                    ((Parallaxor) getListView()).parallaxViewBy(heroImage, new HorizontalScrollViewBehaviorTransformer(), 0.024f);
                }

                View heroText = header.findViewById(R.id.linearLayoutContent);
                if (heroText != null) {
                    ((Parallaxor) getListView()).parallaxViewBy(heroText, new YTranslationBehaviorTransformer(), 0.3f);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates this fragment's menu before super adds its own items.
        inflater.inflate(R.menu.menu_frag_thefeed, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.itemFilterFeed:
                // The action bar stays hidden while the filter dialog is up; both dialog callbacks
                // below show it again.
                getActivity().getActionBar().hide();
                showFilterDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onTheFeedFilterChanged(FilterTheFeedDialogFragment.Filter filter) {
        getActivity().getActionBar().show();
        mFilter = filter;
        // Clears the inherited mAttempedForceSync flag and asks for a scroll to top after the next
        // reload.
        mAttempedForceSync = false;
        setShouldScrollToTopAfterNextReload(true);
        // Restarting id 0 reaches onCreateLoader's default branch, which rebuilds the query from
        // the new mFilter.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onTheFeedFilterCanceled() {
        LogWrap.l();
        getActivity().getActionBar().show();
    }

    @Override
    public String getSyncKeyForFeed() {
        // Fixed key for this feed's sync; it does not vary with mFilter.
        return "thefeed_sync";
    }

    private void showFilterDialog() {
        // Passes the current filter to the dialog and registers this fragment for its filter
        // callbacks.
        FilterTheFeedDialogFragment frag = FilterTheFeedDialogFragment.getInstance(mFilter);
        frag.setListener(this);
        frag.show(getFragmentManager(), TAG_FILTER_FRAG);
    }

    @Override
    public Uri buildLoaderURI(long id) {
        // Row URI for a feed item: the Feed content URI with the id appended.
        return ContentUris.withAppendedId(
                RevoltContract.Feed.getContentUri(
                        "Feed"),
                        id);
    }
}
