/*
 * Shows a two-page ViewPager, with sign-up at page 0 and sign-in at page 1, over a muted looping
 * video from a raw resource. Tabs and pager stay in sync both ways: a label click moves the pager,
 * and each page change enables the other tab's label while disabling the current one. The guest
 * entry appears only when the argument allows it and opens the main activity. Activity results go
 * to each child page.
 */
package tv.revolt.android.fragment;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

import tv.revolt.android.R;
import tv.revolt.android.activity.MainActivity;
import tv.revolt.android.util.LogWrap;

public class LoginPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static final String TAG = "LoginPagerFragment";

    private static final String ARG_ALLOW_GUEST_LOGIN = "allow_guest_login";

	private LoginPagerAdapter mLoginpagerAdapter;
    private ViewPager mViewPager;
    private TextView mTextViewSignUp, mTextViewSignIn, mTextViewEnterAsGuest;
    private boolean mAllowGuestLogin;

    public static LoginPagerFragment getInstance(boolean allowGuestLogin) {
        LoginPagerFragment frag = new LoginPagerFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_GUEST_LOGIN, allowGuestLogin);
        frag.setArguments(args);
        return frag;
    }

    private VideoView mSplashVideo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read without a null check, so the fragment must come from getInstance.
        mAllowGuestLogin = getArguments().getBoolean(ARG_ALLOW_GUEST_LOGIN);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.frag_login_pager, container, false);

        mViewPager = (ViewPager) v.findViewById(R.id.viewPager);
        mTextViewSignUp = (TextView) v.findViewById(R.id.textViewSignUp);
        mTextViewSignIn = (TextView) v.findViewById(R.id.textViewSignIn);
        mSplashVideo = (VideoView) v.findViewById(R.id.videoView);
        mTextViewEnterAsGuest = (TextView) v.findViewById(R.id.textViewEnterAsGuest);

        mLoginpagerAdapter = new LoginPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mLoginpagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        // Matches the pager's starting page, 0, which is sign-up.
        toggleTabsText(true); // init with signup selected

        mTextViewSignUp.setOnClickListener(this);
        mTextViewSignIn.setOnClickListener(this);
        mTextViewEnterAsGuest.setOnClickListener(this);

        if (!mAllowGuestLogin) {
            mTextViewEnterAsGuest.setVisibility(View.GONE);
        }

        return v;
	}

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is hidden again on every resume.
        getActivity().getActionBar().hide();

        // Builds an android.resource Uri from the package name and the raw resource id.
        String uri = "android.resource://" + getActivity().getPackageName() + "/" + R.raw.revolt_android_login_screen_video;
        mSplashVideo.setVideoURI(Uri.parse(uri));
        mSplashVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                        // Returning false leaves errors from the background video unhandled.
                        return false;
                    }
                });
                // Muting and looping can only be set on the MediaPlayer, which becomes available
                // once it is prepared.
                mediaPlayer.setVolume(0f, 0f);
                mediaPlayer.setLooping(true);
            }
        });

        mSplashVideo.start();
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int page) {
        // Only pages 0 and 1 exist; any other value changes nothing.
        switch (page) {
            case 0:
                toggleTabsText(true);
                break;
            case 1:
                toggleTabsText(false);
                break;
        }
    }

    private void toggleTabsText(boolean signUp) {
        // The selected tab's label is disabled and the other is enabled. For example, signUp true
        // disables sign-up and enables sign-in.
        mTextViewSignUp.setEnabled(!(signUp));
        mTextViewSignIn.setEnabled(signUp);
    }

    private void toggleTabs(boolean signUp) {
        // Changing the page fires onPageSelected, which updates the labels.
        mViewPager.setCurrentItem(signUp ? 0 : 1);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.textViewSignUp:
                toggleTabs(true);
                break;
            case R.id.textViewSignIn:
                toggleTabs(false);
                break;
            case R.id.textViewEnterAsGuest:
                // Opens the main activity with the feed title; this activity stays on the back
                // stack.
                startActivity(MainActivity.getIntent(getActivity(), getString(R.string.title_the_feed)));
                break;
        }
	}

	/**
	 * FragmentPagerAdapter calls getItem only when a page's fragment is not already held by the
	 * child fragment manager.
	 */
	public class LoginPagerAdapter extends FragmentPagerAdapter {

        private static final String TAG = "LoginPagerAdapter";

		public LoginPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment instance;

			switch (position) {
			// Any position other than 1 yields the sign-up page.
			case 1:
				instance = LoginSelectFragment.getInstance();
				break;
			default:
				instance = SignupFragment.getInstance();
				break;

			}

			return instance;
		}

	}

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogWrap.d(TAG, "onActivityResult");
        FragmentManager fm = getChildFragmentManager();
        List<Fragment> frags = fm.getFragments();
        // The child manager's list can hold null entries, which are skipped.
        for (Fragment frag : frags) {
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

}
