package tv.revolt.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import tv.revolt.android.R;
import tv.revolt.android.activity.OverlayActionbarBaseActivity;
import tv.revolt.android.adapter.OnTVDayPagerAdapter;
import tv.revolt.android.service.RevoltSyncService;
import tv.revolt.android.util.analytics.AnalyticsManager;
import tv.revolt.android.util.analytics.PageBuilder;

/**
 * Hosts a ViewPager that pages through the schedule day by day.
 */
public class OnTVFragment extends Fragment implements ViewPager.OnPageChangeListener {
    private static final String TAG = "OnTVFragment";
    private ViewPager mViewPager;
    private OnTVDayPagerAdapter mPagerAdapter;
    /**
     * This is today's page index, with integer division picking the middle page. onPageSelected
     * keeps it in step with the pager, and it is read whenever the menu is prepared.
     */
    private int mCurrentPage = OnTVDayPagerAdapter.MAX_DAY_ALLOWED / 2;

    public static OnTVFragment getInstance() {
        OnTVFragment frag = new OnTVFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be an OverlayActionbarBaseActivity, or the cast after this
        // tracking call throws.
        AnalyticsManager.getInstance()
                .trackPage(new PageBuilder(AnalyticsManager.Category.SCHEDULE)
                        .withType(AnalyticsManager.PageType.INDEX));

        ((OverlayActionbarBaseActivity) getActivity()).toggleTransparentActionBar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_ontv, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.pager);
        mPagerAdapter = new OnTVDayPagerAdapter(this.getChildFragmentManager());

        mViewPager.setAdapter(mPagerAdapter);

        // Start on the middle page, which is today
        mViewPager.setCurrentItem(OnTVDayPagerAdapter.MAX_DAY_ALLOWED / 2);
        mCurrentPage = OnTVDayPagerAdapter.MAX_DAY_ALLOWED / 2;
        // The listener is attached after the initial setCurrentItem, so the jump to today fires no
        // onPageSelected and logs no page-change event. mCurrentPage is set to that same index,
        // also when the view is created again.
        mViewPager.setOnPageChangeListener(this);

        // This starts a schedule sync with no start date each time the view is created.
        // OnTVListFragment requests a sync for its own day separately.
        Intent serviceIntent = new Intent(getActivity(), RevoltSyncService.class);
        serviceIntent.setAction("sync_schedule");
        getActivity().startService(serviceIntent);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_frag_ontv, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItemToday = menu.findItem(R.id.menu_item_backtonow);

        // Only show the back to today button when they've scrolled away from today
        if (mCurrentPage != (OnTVDayPagerAdapter.MAX_DAY_ALLOWED / 2)) {
            menuItemToday.setVisible(true);
        } else {
            menuItemToday.setVisible(false);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_item_backtonow:
                // When the page actually changes, this fires onPageSelected, which updates
                // mCurrentPage and invalidates the menu so this item hides again.
                mViewPager.setCurrentItem(OnTVDayPagerAdapter.MAX_DAY_ALLOWED / 2);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
    }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // Set the new current page
        mCurrentPage = position;
        AnalyticsManager.getInstance()
                .trackPage(new PageBuilder(AnalyticsManager.Category.SCHEDULE)
                        .withType(AnalyticsManager.PageType.INDEX)
                        .withLabel("rtv_action", "update")
                        .withLabel("rtv_value", mPagerAdapter.getDateForPosition(mCurrentPage)));

        // Force the action bar to be redrawn so we know if we should display the
        // back to 'now' button or not
        getActivity().invalidateOptionsMenu();
    }
}
