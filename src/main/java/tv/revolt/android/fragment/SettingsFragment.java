/*
 * Builds the settings screen, whose two switches drive login and logout through the shared
 * AccessEnablerClient and the push-alert opt-out flag, and whose text rows open a feedback email
 * or push the attribution, terms and privacy screens. It also embeds a YouTube player that is cued
 * to one fixed video once it initializes. The fragment registers itself as the activity's auth
 * status listener, so each auth change calls updateTVE, which sets the TVE switch and the mvpd
 * logo from the client's state. Whenever code sets a switch directly, its listener is detached
 * first, so no login, logout or opt-out is triggered by accident. The views bound in onCreateView
 * are used by every later callback, and the delayed refresh posted on the handler is cancelled in
 * onDestroyView.
 */
package tv.revolt.android.fragment;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.dorvofen.attribution.AttributionFragment;
import com.squareup.picasso.Picasso;

import tv.revolt.android.R;
import tv.revolt.android.RevoltApplication;
import tv.revolt.android.accessenabler.AccessEnablerClient;
import tv.revolt.android.accessenabler.AuthFlowDelegate;
import tv.revolt.android.activity.BaseActivity;
import tv.revolt.android.gcm.GCMHelper;
import tv.revolt.android.util.LogWrap;
import tv.revolt.android.view.FontTextView;

/**
 * Display the settings of the app
 * <p/>
 * Can toggle authentication and push notifications
 */
public class SettingsFragment extends Fragment implements
        CompoundButton.OnCheckedChangeListener,
        View.OnClickListener,
        YouTubePlayer.OnInitializedListener,
        AuthFlowDelegate.AuthStatusListener {

    private static final String TAG = "SettingsFragment";

    /**
     * Tags for fragments added by this screen; the attribution tag is also given to the terms and
     * privacy pages.
     */
    private static final String TAG_FRAG_YOUTUBE = "frag_youtube";
    private static final String TAG_FRAG_ATTRIBUTION = "frag_attribution";

    private Switch mSwitchTVE;
    private Switch mSwitchAlerts;
    private ImageView mImageViewTVEMVPD;

    /**
     * Holds "versionName.versionCode", which is shown in the version row and put into the feedback
     * email; it stays null if the package lookup fails.
     */
    private String mVersion;
    private FontTextView mTextViewSendFeedback;
    private FontTextView mTextViewAttribution;
    private FontTextView mTextViewTermsOfUse;
    private FontTextView mTextViewPrivacyPolicy;
    private FontTextView mTextViewVersion;

    /**
     * Set only when the YouTube player initializes successfully.
     */
    private YouTubePlayer mYouTubePlayer;
    /**
     * Bound to the looper of the thread that constructs the fragment; it carries the delayed TVE
     * refresh that follows an auth status change.
     */
    private Handler mHandler = new Handler();

    public SettingsFragment() {
    }

    /**
     * No arguments are set, so the screen needs no per-instance configuration.
     */
    public static Fragment getInstance() {
        SettingsFragment frag = new SettingsFragment();
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.frag_settings, container, false);

        mImageViewTVEMVPD = (ImageView)v.findViewById(R.id.imageViewTVEMVPD);
        mSwitchTVE = (Switch)v.findViewById(R.id.switchTVE);
        mSwitchAlerts = (Switch) v.findViewById(R.id.switchAlerts);
        mTextViewSendFeedback = (FontTextView)v.findViewById(R.id.textViewSendFeedback);
        mTextViewAttribution = (FontTextView)v.findViewById(R.id.textViewAttribution);
        mTextViewTermsOfUse = (FontTextView)v.findViewById(R.id.textViewTermsOfUse);
        mTextViewPrivacyPolicy = (FontTextView)v.findViewById(R.id.textViewPrivacyPolicy);
        mTextViewVersion = (FontTextView)v.findViewById(R.id.textViewVersion);

        // Set to the opted out state because the default state
        // is to receive push notifications
        mSwitchAlerts.setChecked(!RevoltApplication.getInstance().hasOptedOutOfAlerts());

        mSwitchTVE.setOnCheckedChangeListener(this);
        mSwitchAlerts.setOnCheckedChangeListener(this);

        mTextViewSendFeedback.setOnClickListener(this);
        mTextViewAttribution.setOnClickListener(this);
        mTextViewTermsOfUse.setOnClickListener(this);
        mTextViewPrivacyPolicy.setOnClickListener(this);

        // A new player fragment is created each time the view is built and replaces whatever is in
        // youtube_fragment; the result comes back through onInitializationSuccess or
        // onInitializationFailure.
        YouTubePlayerSupportFragment youtubeFrag = YouTubePlayerSupportFragment.newInstance();
        youtubeFrag.initialize(getActivity().getString(R.string.youtube_api_key), this);
        getFragmentManager().beginTransaction().replace(R.id.youtube_fragment, youtubeFrag, TAG_FRAG_YOUTUBE).commit();

        try {
            // For example, versionName "2.1" with versionCode 34 gives "2.1.34".
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            mVersion = info.versionName + "." + info.versionCode;
            mTextViewVersion.setText(getString(R.string.settings_version, mVersion));
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info, the row is hidden rather than showing an empty version.
            e.printStackTrace();
            mTextViewVersion.setVisibility(View.GONE);
        }

        ((BaseActivity)getActivity()).getAuthFlowDelegate().setAuthStatusListener(this);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start gives the shared AccessEnablerClient the current activity's auth flow
        // delegate and registers this fragment again, so auth results reach onUpdateAuthStatus
        // after the user returns from another screen.
        RevoltApplication.getInstance().getAccessEnablerClient().setAuthFlowDelegate(((BaseActivity)getActivity()).getAuthFlowDelegate());
        ((BaseActivity)getActivity()).getAuthFlowDelegate().setAuthStatusListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        LogWrap.d(TAG, "onResume");

        // Without play services push alerts can't work, so the alerts switch
        // is turned off and disabled. Its listener is detached meanwhile, so this records no
        // opt-out.
        if (!GCMHelper.checkPlayServices(getActivity())) {
            mSwitchAlerts.setOnCheckedChangeListener(null);
            mSwitchAlerts.setChecked(false);
            mSwitchAlerts.setOnCheckedChangeListener(this);
            mSwitchAlerts.setEnabled(false);
        } else {
            mSwitchAlerts.setEnabled(true);
        }

        // Syncs the switch and logo with the current auth state on every resume, for example after
        // a login flow finishes elsewhere.
        if (mSwitchTVE != null)
            updateTVE();

    }

    @Override
    public void onDestroyView() {
        // The delayed refresh goes with the view it would update.
        mHandler.removeCallbacks(mUpdateTVERunnable);
        super.onDestroyView();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Switches are matched by identity. Changes made in code don't arrive here, because the
        // listener is detached during them.
        if (buttonView == mSwitchTVE) {
            if (isChecked) {
                // Toggling only starts login or logout; the switch position is later corrected by
                // updateTVE through onUpdateAuthStatus.
                RevoltApplication.getInstance().getAccessEnablerClient().login();
            } else {
                RevoltApplication.getInstance().getAccessEnablerClient().logout();
            }
        } else if (buttonView == mSwitchAlerts) {
            if (isChecked) {
                // Turning alerts on registers for push and then clears the opt-out flag; turning
                // them off only records the opt-out.
                GCMHelper.checkAndRegister(getActivity());
                RevoltApplication.getInstance().setAlertsOptOut(false);
            } else {
                RevoltApplication.getInstance().setAlertsOptOut(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.textViewSendFeedback:
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                // Uses a mailto URI built from the feedback address resource, so only email apps
                // handle the intent.
                emailIntent.setData(Uri.fromParts("mailto", getString(R.string.feedback_email), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject));
                // Formats the body with the app name, the version (null if the lookup failed), a
                // device string of manufacturer, product and model joined with no separators, and
                // the Android release.
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(
                        R.string.feedback_text,
                        getString(R.string.app_name),
                        mVersion,
                        Build.MANUFACTURER + Build.PRODUCT + Build.MODEL,
                        Build.VERSION.RELEASE)
                );

                // A chooser lets the user pick the mail app.
                startActivity(Intent.createChooser(emailIntent, getActivity().getString(R.string.feedback_sharedialog_title)));
                break;
            case R.id.textViewAttribution:
                // Display attribution info
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, new AttributionFragment(), TAG_FRAG_ATTRIBUTION)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewTermsOfUse:
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, SettingsWebViewFragment.getInstance(SettingsWebViewFragment.TYPE_TERMS_OF_USE), TAG_FRAG_ATTRIBUTION)
                        .addToBackStack(null)
                        .commit();
                break;
            case R.id.textViewPrivacyPolicy:
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_placeholder, SettingsWebViewFragment.getInstance(SettingsWebViewFragment.TYPE_PRIVACY), TAG_FRAG_ATTRIBUTION)
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Failure is only logged, and the player area stays without a player.
        LogWrap.d(TAG, "onInitializationFailure " + errorReason.name());
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        LogWrap.d(TAG, "onInitializationSuccess");

        mYouTubePlayer = player;
        // The player hands the system UI over to fullscreen mode and shows minimal controls.
        mYouTubePlayer.setFullscreenControlFlags(YouTubePlayer.FULLSCREEN_FLAG_CONTROL_SYSTEM_UI);
        mYouTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        // cueVideo prepares the fixed video without starting playback.
        mYouTubePlayer.cueVideo("oAMgl3HQY1A");
        mYouTubePlayer.pause();
    }

    private void updateTVE() {
        LogWrap.d(TAG, "updateTVE");

        AccessEnablerClient accessEnablerClient = RevoltApplication.getInstance().getAccessEnablerClient();

        // The listener is detached so that setting the state in code does not call login or
        // logout.
        mSwitchTVE.setOnCheckedChangeListener(null);
        mSwitchTVE.setChecked(RevoltApplication.getInstance().getAccessEnablerClient().getIsAuthenticated());
        mSwitchTVE.setOnCheckedChangeListener(this);

        LogWrap.d(TAG, "isAuth? " + accessEnablerClient.getIsAuthenticated());
        LogWrap.d(TAG, "mvpd: " + accessEnablerClient.getCurrentMvpd());

        // The logo is loaded only when the user is authenticated and a current mvpd exists. When
        // authenticated without an mvpd, the image keeps its visibility. When not authenticated,
        // the image is hidden.
        if (accessEnablerClient.getIsAuthenticated()) {
            if (accessEnablerClient.getCurrentMvpd() != null) {
                String mvpdLogo = RevoltApplication.getInstance().getAccessEnablerClient().getCurrentMvpd().getLogoUrl();
                // Picasso loads the logo URL asynchronously into the image view.
                Picasso.with(getActivity()).load(mvpdLogo).into(mImageViewTVEMVPD);
                mImageViewTVEMVPD.setVisibility(View.VISIBLE);
            }
        } else {
            mImageViewTVEMVPD.setVisibility(View.GONE);
        }
    }

    /**
     * One shared instance, so that removeCallbacks in onDestroyView cancels exactly the refresh
     * that was posted.
     */
    private Runnable mUpdateTVERunnable = new Runnable() {
        @Override
        public void run() {
            updateTVE();
        }
    };

    @Override
    public void onUpdateAuthStatus(boolean isAuthenticated) {
        LogWrap.d(TAG, "onUpdateAuthStatus " + isAuthenticated);

        // The switch refreshes now and again 2000 ms later, unless its view is destroyed first.
        mHandler.postDelayed(mUpdateTVERunnable, 2000);
        updateTVE();
    }
}
