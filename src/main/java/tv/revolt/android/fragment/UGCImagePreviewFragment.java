/*
 * Previews a chosen image. Picasso loads the content URI, scaled to fit a square as wide as the
 * screen, into a Target held in a field, and that Target places the bitmap in a zoomable
 * TouchImageView. onNext overrides the base class hook to blur the shown bitmap and darken the
 * view. onDestroyView cancels any load still pending for the Target.
 */
package tv.revolt.android.fragment;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ortiz.touch.TouchImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import tv.revolt.android.R;
import tv.revolt.android.util.LogWrap;

public class UGCImagePreviewFragment extends AbsUGCPreviewFragment {

    private TouchImageView mImageViewPreview;

    public static UGCImagePreviewFragment getInstance(Uri contentUri) {
        UGCImagePreviewFragment frag = new UGCImagePreviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_URI, contentUri);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_ugc_preview_image, container, false);

        mImageViewPreview = (TouchImageView) v.findViewById(R.id.imageViewPreview);

        // The screen width in pixels bounds both sides of the resize.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        Picasso.with(getActivity())
                .load(getContentUri())
                .resize(displayMetrics.widthPixels, displayMetrics.widthPixels)
                .centerInside()
                .into(mTarget);

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelled with the view, so a load left running while paused still fills the preview.
        Picasso.with(getActivity()).cancelRequest(mTarget);
    }

    @Override
    protected void onNext() {
        LogWrap.l();
        Drawable drawable = mImageViewPreview.getDrawable();
        // Only a bitmap-backed drawable can be blurred; if none has loaded yet, only the dark
        // filter below is applied.
        if (drawable != null && drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                // blur is inherited and gets the bitmap, this view and 25f.
                blur(bitmap, mImageViewPreview, 25f);
            }
        }
        // 0x80000000 is black at about half alpha, and SRC_ATOP tints only the drawn pixels, which
        // darkens the preview.
        mImageViewPreview.setColorFilter(0x80000000, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Kept as a field because Picasso holds Targets weakly, so a local one could be collected
     * before the load finishes; cancelRequest also needs this same reference.
     */
    private Target mTarget = new Target() {
        // A failed load only logs, so the preview stays empty.
        @Override
        public void onBitmapFailed(Drawable drawable) {
            LogWrap.l();
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {
            LogWrap.l();
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            LogWrap.l();
            mImageViewPreview.setImageBitmap(bitmap);
        }
    };
}
