/*
 * Called once per refresh, on release past the threshold.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/** Stand-in for ActionBar-PullToRefresh's refresh listener: told when a pull starts a refresh. */
public interface OnRefreshListener {
    void onRefreshStarted(View view);
}
