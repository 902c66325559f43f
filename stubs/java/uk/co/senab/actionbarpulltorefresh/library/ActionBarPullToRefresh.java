/*
 * options() must be set before setup(), which passes them on unchecked; unlike the library, no
 * default Options are made.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/** Stand-in for ActionBar-PullToRefresh's setup entry point: collects the options, then sets up a layout. */
public class ActionBarPullToRefresh {

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static class SetupWizard {
        private final Activity mActivity;
        private Options mOptions;
        private OnRefreshListener mListener;

        SetupWizard(Activity activity) {
            mActivity = activity;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        /** Every child of the layout can be pulled; that is the only mode here. */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mActivity, mOptions, mListener);
        }
    }
}
