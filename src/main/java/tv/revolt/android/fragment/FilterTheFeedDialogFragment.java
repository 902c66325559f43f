/*
 * Lets the user pick the category that The Feed is filtered by, shown as a full dialog that fades
 * in and out. The current filter arrives as a serializable argument, and its option is disabled so
 * it cannot be picked again. A chosen option is passed to the FilterListener before the dialog
 * fades out and is dismissed. The listener's cancel callback runs in onDismiss, so it fires on
 * every dismissal, including one that follows a choice. The fade-out in dismiss needs the
 * fragment's view to exist, and the real dismissal waits for the animation to end.
 */
package tv.revolt.android.fragment;

import android.animation.Animator;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import tv.revolt.android.R;
import tv.revolt.android.util.SimpleAnimationListener;
import tv.revolt.android.view.FontTextView;

public class FilterTheFeedDialogFragment extends DialogFragment implements View.OnClickListener {

    protected static final String TAG = "FilterTheFeedDialogFragment";

    /**
     * Milliseconds, used for both the fade-in in onCreateView and the fade-out in dismiss.
     */
    public static final int ANIMATION_DURATION = 500;

    /**
     * Order and names matter beyond this class, because the value travels through the Bundle as a
     * Serializable.
     */
    public static enum Filter {
        ALL,
        MUSIC,
        NEWS,
        VIDEO,
        SOCIAL,
        CAMPAIGN,
        SHOWS
    }

    private static final String ARG_FILTER = "filter";

    private ImageView mImageViewClose;
    /**
     * Optional. Without it, filter taps do nothing and dismissals report nothing.
     */
    private FilterListener mListener;
    private Filter mFilter;

    private FontTextView mTextViewFilterAll;
    private FontTextView mTextViewFilterMusic;
    private FontTextView mTextViewFilterNews;
    private FontTextView mTextViewFilterVideos;
    private FontTextView mTextViewFilterSocial;
    private FontTextView mTextViewFilterCampaigns;
    private FontTextView mTextViewFilterShows;

    public static FilterTheFeedDialogFragment getInstance(Filter currentFilter) {
        FilterTheFeedDialogFragment frag = new FilterTheFeedDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILTER, currentFilter);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Dialog);
        // Arguments must be present, so the fragment has to come from getInstance. The filter must
        // also be non-null, since the switch in onCreateView throws NullPointerException on a null
        // enum.
        mFilter = (Filter) getArguments().getSerializable(ARG_FILTER);
    }

    public void setListener(FilterListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v;
        v = inflater.inflate(R.layout.frag_filter_the_feed, container, false);
        // Starts fully transparent so the animate call below can fade the content in over
        // ANIMATION_DURATION.
        v.setAlpha(0f);
        mImageViewClose = (ImageView) v.findViewById(R.id.imageViewClose);

        mTextViewFilterAll = (FontTextView) v.findViewById(R.id.textViewFilterAll);
        mTextViewFilterNews = (FontTextView) v.findViewById(R.id.textViewFilterNews);
        mTextViewFilterVideos = (FontTextView) v.findViewById(R.id.textViewFilterVideos);
        mTextViewFilterSocial = (FontTextView) v.findViewById(R.id.textViewFilterSocial);
        mTextViewFilterCampaigns = (FontTextView) v.findViewById(R.id.textViewFilterCampaigns);
        mTextViewFilterShows = (FontTextView) v.findViewById(R.id.textViewFilterShows);

        mImageViewClose.setOnClickListener(this);
        mTextViewFilterAll.setOnClickListener(this);
        mTextViewFilterNews.setOnClickListener(this);
        mTextViewFilterVideos.setOnClickListener(this);
        mTextViewFilterSocial.setOnClickListener(this);
        mTextViewFilterCampaigns.setOnClickListener(this);
        mTextViewFilterShows.setOnClickListener(this);

        // Disables the option that matches the filter already in use. For example, an instance
        // made with Filter.NEWS greys out the News option, and every other option stays clickable.
        switch (mFilter) {
            case ALL:
                mTextViewFilterAll.setEnabled(false);
                break;
            case MUSIC:
                // The music filter view is never bound from the layout
                if (mTextViewFilterMusic != null) {
                    mTextViewFilterMusic.setEnabled(false);
                }
                break;
            case NEWS:
                mTextViewFilterNews.setEnabled(false);
                break;
            case VIDEO:
                mTextViewFilterVideos.setEnabled(false);
                break;
            case SOCIAL:
                mTextViewFilterSocial.setEnabled(false);
                break;
            case CAMPAIGN:
                mTextViewFilterCampaigns.setEnabled(false);
                break;
            case SHOWS:
                mTextViewFilterShows.setEnabled(false);
                break;
        }

        // No explicit start is needed; the view animator begins on the next frame.
        v.animate()
                .alpha(1f)
                .setDuration(ANIMATION_DURATION);

        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs after the framework dismissal, including the one reached from the fade-out below.
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onTheFeedFilterCanceled();
        }
    }

    @Override
    public void dismiss() {
        // Fades the view out first and calls the framework dismiss only in onAnimationEnd. getView
        // must be non-null here, so calling this before onCreateView or after the view is gone
        // throws.
        getView().animate()
                .alpha(0f)
                .setDuration(ANIMATION_DURATION)
                .setListener(new SimpleAnimationListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The qualified super call reaches DialogFragment.dismiss rather than this
                        // override, which would only start another fade.
                        FilterTheFeedDialogFragment.super.dismiss();
                    }
                });
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id, so each clickable view in onCreateView needs a matching case
        // here.
        switch (v.getId()) {
            case R.id.imageViewClose:
                // Close only dismisses; the listener learns of it through onDismiss.
                dismiss();
                break;
            case R.id.textViewFilterAll:
                // The listener is told of the choice before the fade starts, and onDismiss then
                // follows with the cancel callback.
                if (mListener != null) {
                    mListener.onTheFeedFilterChanged(Filter.ALL);
                    dismiss();
                }
                break;
            case R.id.textViewFilterNews:
                if (mListener != null) {
                    mListener.onTheFeedFilterChanged(Filter.NEWS);
                    dismiss();
                }
                break;
            case R.id.textViewFilterVideos:
                if (mListener != null) {
                    mListener.onTheFeedFilterChanged(Filter.VIDEO);
                    dismiss();
                }
                break;
            case R.id.textViewFilterSocial:
                if (mListener != null) {
                    mListener.onTheFeedFilterChanged(Filter.SOCIAL);
                    dismiss();
                }
                break;
            case R.id.textViewFilterCampaigns:
                if (mListener != null) {
                    mListener.onTheFeedFilterChanged(Filter.CAMPAIGN);
                    dismiss();
                }
                break;
            case R.id.textViewFilterShows:
                if (mListener != null) {
                    mListener.onTheFeedFilterChanged(Filter.SHOWS);
                    dismiss();
                }
                break;
        }
    }

    /**
     * Implemented by whoever shows the dialog and registered with setListener before it appears.
     */
    public interface FilterListener {
        void onTheFeedFilterChanged(Filter filter);
        void onTheFeedFilterCanceled();
    }
}
