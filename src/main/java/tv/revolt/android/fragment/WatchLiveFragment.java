/*
 * A bare support fragment that adds no view or behaviour.
 */
package tv.revolt.android.fragment;

import android.support.v4.app.Fragment;

public class WatchLiveFragment extends Fragment {


    public WatchLiveFragment() {
        
    }
}
