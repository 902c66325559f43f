/*
 * Shows one day's schedule as a list, reading rows from the schedules content provider through a
 * loader and asking the sync service to fetch that day. onCreateView hides the list behind a
 * progress bar, restarts the loader and starts the sync. Each end-state broadcast received while
 * resumed restarts the loader, so onLoadFinished runs again. onLoadFinished chooses between the
 * empty view and the list, then scrolls to the first show on air or still to come, or restores a
 * saved position. Row popups store the tapped show in the pending fields, which the menu handler
 * uses to remind, watch or share.
 */
package tv.revolt.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import net.npike.android.cursorloader.CursorLoaderBuilder;
import net.npike.android.cursorloader.SelectPart;
import net.npike.android.cursorloader.Selection;

import tv.revolt.android.R;
import tv.revolt.android.activity.WatchNowActivity;
import tv.revolt.android.adapter.OnTVAdapter;
import tv.revolt.android.model.Schedule;
import tv.revolt.android.provider.RevoltContract;
import tv.revolt.android.service.ReminderService;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.LogWrap;

public class OnTVListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        OnTVAdapter.ScheduleMenuListener, PopupMenu.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "ScheduleListFragment";
    private static final String ARG_AIR_DATE = "air_date";
    private static final String ARG_AIR_DATE_MILLI = "air_date_milli";
    private static final String STATE_LIST_INDEX = "index";
    private static final String STATE_LIST_TOP = "top";
    private ListView mListView;
    private ProgressBar mProgressBar;
    private TextView mTextViewAirDate;
    private OnTVAdapter mListAdapter;
    // Start of the day this list shows, in milliseconds since January 1, 1970. The list covers
    // the following 24 hours.
    private long mAirDate;
    /**
     * These hold the title, schedule id and air time of the row whose popup opened last.
     * onPopupMenuClicked sets them and onMenuItemClick reads them, since a menu item alone does
     * not carry the row.
     */
    private String mPendingMenuTitle;
    private long mPendingShowId;
    private long mPendingAirtime;
    /**
     * This is the saved first visible row, or -1 when there is nothing to restore.
     */
    private int mSavedListViewIndex = -1;
    private int mSavedListViewTopPosition;
    private View mViewGroupInflatedEmpty;
    private SimpleDateFormat mFormatScheduleTimeSharing;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final int DAY = 86400000;
    private ViewStub mViewStubEmpty;

    /**
     * onCreateView sets this to false, and the first load sets it back to true. An empty first
     * result therefore leaves the empty view hidden; only a later empty result, such as one after
     * a sync restarts the loader, shows it.
     */
    protected boolean mCompletedFirstLoadAttempt = true;

    public static OnTVListFragment getInstance(String airDate) {
        OnTVListFragment frag = new OnTVListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_AIR_DATE, airDate);
        frag.setArguments(args);
        return frag;

    }

    public static OnTVListFragment getInstance(long airDate) {
        OnTVListFragment frag = new OnTVListFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_AIR_DATE_MILLI, airDate);
        frag.setArguments(args);
        return frag;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong gives 0 when the key is absent, so with only the string argument mAirDate is 0
        // until the parse below replaces it.
        mAirDate = getArguments().getLong(ARG_AIR_DATE_MILLI);
        // The string factory gives the day as yyyy-MM-dd, the form of the schedule's sync dates,
        // read in the device's time zone like the pager's days.
        if (getArguments().containsKey(ARG_AIR_DATE)) {
            try {
                mAirDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(getArguments().getString(ARG_AIR_DATE)).getTime();
            } catch (ParseException e) {
                // On a parse failure the trace is printed and mAirDate keeps the value set above.
                e.printStackTrace();
            }
        }
        // The share text time shows an abbreviated month, the day, a literal @, then 12-hour time
        // with an AM/PM marker, in the device's time zone.
        mFormatScheduleTimeSharing = new SimpleDateFormat("MMM d '@' hh:mm a", Locale.US);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed and removed in onPause, so broadcasts sent
        // while paused restart no loader.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mRevoltSyncServiceReceiver, new IntentFilter("tv.revolt.android.revoltsyncservice"));
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRevoltSyncServiceReceiver);
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_schedule_list, container, false);
        mListView = (ListView) v.findViewById(R.id.listView);
        mTextViewAirDate = (TextView) v.findViewById(R.id.textViewAirDate);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mViewStubEmpty = (ViewStub) v.findViewById(android.R.id.empty);

        // The list stays hidden behind the progress bar until onLoadFinished has rows to show.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        ColorDrawable listDivider = new ColorDrawable(getResources().getColor(R.color.ontv_list_divider));
        mListView.setDivider(listDivider);
        mListView.setDividerHeight(5);

        mTextViewAirDate.setText(Schedule.getScheduleHeaderDateFromMilli(mAirDate));

        mListView.setOnItemClickListener(this);
        // This is reset before the loader starts, so the first result for this view counts as the
        // first load attempt.
        mCompletedFirstLoadAttempt = false;
        // restartLoader, unlike initLoader, discards any loader 0 left from an earlier view and
        // queries again with the current mAirDate.
        getLoaderManager().restartLoader(0, null, this);
        // The sync runs in the service. When it broadcasts an end state, the receiver below
        // restarts the loader so the table is read again.
        refreshSchedule();
        return v;
    }

    protected void refreshSchedule() {
        Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
        serviceIntent.setAction("sync_schedule");
        serviceIntent.putExtra("startDate", Schedule.getYYYYMMDDFromMilli(mAirDate));
        getActivity().startService(serviceIntent);
    }

    protected void onShowEmptyView() {
        LogWrap.l();
        // A ViewStub can be inflated only once, so the inflated view is kept and reused on later
        // empty results.
        if (mViewGroupInflatedEmpty == null) {
            mViewGroupInflatedEmpty = mViewStubEmpty.inflate();
            mViewGroupInflatedEmpty.findViewById(R.id.buttonEmptyRefresh).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    refreshSchedule();
                }
            });
        }
        mViewGroupInflatedEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // This saves the adapter position of the first visible row and the pixel offset of its top
        // edge. getChildAt(0) is null when the list has no rows, so the offset falls back to 0.
        final int index = mListView.getFirstVisiblePosition();
        final View v = mListView.getChildAt(0);
        final int top = (v == null) ? 0 : v.getTop();

        outState.putInt(STATE_LIST_INDEX, index);
        outState.putInt(STATE_LIST_TOP, top);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogWrap.d(TAG, "onActivityCreated " + Schedule.getScheduleHeaderDateFromMilli(mAirDate));
        // Only a recreated fragment has a bundle here; onLoadFinished applies the values.
        if (savedInstanceState != null) {
            mSavedListViewIndex = savedInstanceState.getInt(STATE_LIST_INDEX, -1);
            mSavedListViewTopPosition = savedInstanceState.getInt(STATE_LIST_TOP, 0);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        LogWrap.d(TAG, "onCreateLoader");
        // The query selects rows whose air_time lies between mAirDate and mAirDate + DAY, both
        // ends included, sorted ascending. A show starting exactly at the next midnight is
        // therefore included.
        return new CursorLoaderBuilder(getActivity(), RevoltContract.Schedules.CONTENT_URI).debug()
                .select(new Selection.Builder()
                        .select(new SelectPart.Builder().column("air_time").isGreaterThanOrEqual(mAirDate))
                        .and(new SelectPart.Builder().column("air_time").isLessThanOrEqual(mAirDate + DAY))
                        .build())
                .sort("air_time", CursorLoaderBuilder.Sort.ASC)
                .build();
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        LogWrap.d(TAG, "onLoadFinished " + Schedule.getScheduleHeaderDateFromMilli(mAirDate) + " " + cursor.getCount());
        // An empty first result also goes to the else branch below. There the list stays GONE
        // because the adapter has no rows, so only the progress bar disappears.
        mProgressBar.setVisibility(View.GONE);
        if (cursor.getCount() == 0 && mCompletedFirstLoadAttempt) {
            // Clearing the adapter means the next non-empty result builds a new OnTVAdapter below.
            mListView.setAdapter(null);
            onShowEmptyView();
        } else {
            // An empty first result reaches this line too: it marks the attempt done and swaps in
            // an empty cursor.
            mCompletedFirstLoadAttempt = true;

            if (mViewGroupInflatedEmpty != null) {
                mViewGroupInflatedEmpty.setVisibility(View.GONE);
            }


            // This is also true after the empty branch set the list's adapter to null, in which
            // case a new adapter replaces the old one.
            if (mListAdapter == null || mListView.getAdapter() == null) {
                // We don't have an adapter yet
                LogWrap.d(TAG, Schedule.getScheduleHeaderDateFromMilli(mAirDate) + " adapter is null");
                mListAdapter = new OnTVAdapter(getActivity());
                mListView.setAdapter(mListAdapter);
                mListAdapter.setListener(this);
            }

            boolean foundOnAirShow = false;
            int position = 0;
            final long currentTime = System.currentTimeMillis();

            // Find the current On-Air show when the list is at the top and no saved position
            // is waiting to be restored
            if (mListView.getFirstVisiblePosition() == 0 && mSavedListViewIndex == -1) {
                // position counts the rows before the first one flagged on air or airing at or
                // after now. With rows at 18:00, 19:00 and 20:00, none flagged on air, and now
                // 19:30, the loop stops at 20:00 with position 2. If no row matches,
                // foundOnAirShow stays false and nothing scrolls.
                while (cursor.moveToNext()) {
                    final long airTime = cursor.getLong(cursor.getColumnIndex("air_time"));
                    // View type 1 is the on-air row
                    if (mListAdapter.getItemViewType(cursor) == OnTVAdapter.ITEM_TYPE_ON_AIR || airTime >= currentTime) {
                        foundOnAirShow = true;
                        break;
                    }
                    ++position;
                }
            }


            // Swap the cursor in only after it has been traversed above
            mListAdapter.swapCursor(cursor);

            if (mListAdapter.getCount() > 0) {
                mProgressBar.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }


            // The scroll to the found row and the saved-position restore never both apply, because
            // the search runs only when no position was saved.
            if (foundOnAirShow) {
                // If we found a current show, scroll to it
                LogWrap.d(TAG, Schedule.getScheduleHeaderDateFromMilli(mAirDate) + " scrolling to onair");
                mListView.setSelection(position);
            }
            if (mSavedListViewIndex != -1) {
                LogWrap.d(TAG, "Restoring list position " + Schedule.getScheduleHeaderDateFromMilli(mAirDate));
                mListView.setSelectionFromTop(mSavedListViewIndex, mSavedListViewTopPosition);
                // Resetting the index keeps reloads after a sync from jumping back to the restored
                // position.
                mSavedListViewIndex = -1;
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // This releases the cursor when the loader is reset, so the adapter no longer reads from
        // it.
        mListAdapter.swapCursor(null);
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_remind:
                // Setup the intent to start the reminder service for this item
                Intent serviceIntent = new Intent(getActivity(), ReminderService.class);
                // The same action and id are sent whether the item reads remind me or don't remind
                // me.
                serviceIntent.setAction(ReminderService.ACTION_SCHEDULE);
                // Pass in the schedule ID to populate the Intent
                serviceIntent.putExtra("tv.revolt.android.extra.SCHEDULE_ID", mPendingShowId);
                getActivity().startService(serviceIntent);
                break;
            case R.id.menu_watch_now:
                Intent watchNowIntent = WatchNowActivity.getIntent(getActivity());
                startActivity(watchNowIntent);
                break;
            // Case order does not affect matching in a Java switch, so menu_share below is still
            // reached.
            default:
                handled = false;
                break;
            case R.id.menu_share:
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(mPendingAirtime);
                Date d = c.getTime();
                String formattedAirtime = mFormatScheduleTimeSharing.format(d);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ontv_share_title));
                // The title and the formatted air time fill the string resource's two
                // placeholders.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ontv_share_message, mPendingMenuTitle, formattedAirtime));
                startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_with)));
                break;
        }
        return handled;
    }

    @Override
    public void onPopupMenuClicked(final View anchor, final long id, final String title, final String teaser, final long airtime, final boolean reminderSet, final boolean isOnAir) {
        mPendingMenuTitle = title;
        mPendingShowId = id;
        mPendingAirtime = airtime;

        PopupMenu popupMenu = new PopupMenu(getActivity(), anchor);
        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.menu_ontv_item_menu, popupMenu.getMenu());

        if (isOnAir) {
            popupMenu.getMenu().findItem(R.id.menu_watch_now).setVisible(true);
            popupMenu.getMenu().findItem(R.id.menu_remind).setVisible(false);
        } else if (airtime < System.currentTimeMillis()) {
            popupMenu.getMenu().findItem(R.id.menu_remind).setVisible(false);
        } else {
            popupMenu.getMenu().findItem(R.id.menu_watch_now).setVisible(false);
            popupMenu.getMenu().findItem(R.id.menu_remind).setVisible(true);
            popupMenu.getMenu().findItem(R.id.menu_remind).setTitle(reminderSet ? R.string.dont_remind_me : R.string.remind_me);
        }
        popupMenu.setOnMenuItemClickListener(this);

        popupMenu.show();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // View type 1 is the on-air row
        boolean onAirClicked = (mListAdapter.getItemViewType(position) == OnTVAdapter.ITEM_TYPE_ON_AIR);
        if (onAirClicked) {
            Intent watchNowIntent = WatchNowActivity.getIntent(getActivity());
            startActivity(watchNowIntent);
        }
    }

    /**
     * A start state shows the activity's indeterminate progress. Stop, no network and parse error
     * hide that progress and restart the loader, and no network also shows a toast. Broadcasts
     * without extras or with other states are ignored.
     */
    private BroadcastReceiver mRevoltSyncServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String state = extras.getString("service_state");
                if ("sync_feed_start".equalsIgnoreCase(state)) {
                    // getActivity() is null once the fragment is detached, so the update is
                    // skipped then.
                    if (getActivity() != null) {
                        getActivity().setProgressBarIndeterminateVisibility(Boolean.TRUE);
                    }
                } else if ("sync_feed_stop".equalsIgnoreCase(state) ||
                        "sync_no_network".equalsIgnoreCase(state) ||
                        "sync_parse_error".equalsIgnoreCase(state)) {
                    if (getActivity() != null) {
                        LogWrap.d(TAG, "sync finished");
                        getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
                        if ("sync_no_network".equalsIgnoreCase(state)) {
                            Toast.makeText(getActivity(), R.string.no_internet_connection_available, Toast.LENGTH_SHORT).show();
                        }

                        // Reload the list now that the sync has finished
                        getLoaderManager().restartLoader(0, null, OnTVListFragment.this);
                    }
                }
            }
        }
    };

}
