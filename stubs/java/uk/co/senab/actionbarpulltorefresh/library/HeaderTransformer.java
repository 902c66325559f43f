/*
 * The layout in these stubs never calls onRefreshMinimized, and it ignores what showHeaderView and
 * hideHeaderView return.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

/** Stand-in for ActionBar-PullToRefresh's HeaderTransformer: shows the pull's states on the header view. */
public abstract class HeaderTransformer {

    /** The header has been inflated and added to the layout. */
    public abstract void onViewCreated(Activity activity, View headerView);

    public abstract void onReset();

    /** The pull's progress towards the refresh threshold, from 0 to 1. */
    public abstract void onPulled(float percentagePulled);

    public abstract void onRefreshStarted();

    /** The pull has passed the threshold; releasing now refreshes. */
    public abstract void onReleaseToRefresh();

    public abstract void onRefreshMinimized();

    /** Returns whether the header's visibility changed. */
    public abstract boolean showHeaderView();

    /** Returns whether the header's visibility changed. */
    public abstract boolean hideHeaderView();
}
