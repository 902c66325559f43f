/*
 * Shares a remote picture to the Instagram app in three steps. getInstance builds the launching
 * intent with the URL, and onCreate registers a local broadcast receiver and then starts
 * ImageDownloadIntentService with that URL. mDownloadReceiver takes the service's answer: on
 * success it sends an ACTION_SEND limited to the Instagram package with the returned URI, and on
 * failure it shows a toast. Either way the activity finishes, and onDestroy drops the receiver if
 * no answer came.
 */
package com.dorvofen.sharecustom.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.dorvofen.sharecustom.android.R;
import com.dorvofen.sharecustom.android.service.ImageDownloadIntentService;

/**
 * Shares a picture to Instagram: shows a spinner while {@link ImageDownloadIntentService} caches
 * the picture, then hands the cached file to Instagram, or says why it can't, and finishes.
 */
public class ShareToInstagramActivity extends Activity {

    /**
     * One key shared by getInstance, which writes it, and onCreate, which reads it.
     */
    private static final String EXTRA_IMAGE_URL = "image_url";
    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";

    /**
     * @param imageUrl Remote URL of the picture to share.
     */
    public static Intent getInstance(Context context, String imageUrl) {
        Intent intent = new Intent(context, ShareToInstagramActivity.class);
        intent.putExtra(EXTRA_IMAGE_URL, imageUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a loading layout is shown; no view is updated afterwards.
        setContentView(R.layout.activity_loading);

        // Only the first answer is used, so a download restarted by recreation is harmless.
        LocalBroadcastManager.getInstance(this).registerReceiver(mDownloadReceiver,
                new IntentFilter(ImageDownloadIntentService.INTENT_EVENT));
        Intent downloadIntent = new Intent(this, ImageDownloadIntentService.class);
        // The URL from getInstance is forwarded under the service's own extra key.
        downloadIntent.putExtra(ImageDownloadIntentService.EXTRA_IMAGE_URL, getIntent().getStringExtra(EXTRA_IMAGE_URL));
        startService(downloadIntent);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDownloadReceiver);
        super.onDestroy();
    }

    private void shareToInstagram(Uri imageUri) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        // The wildcard type lets the receiving app accept any image format.
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        // Limiting the intent to one package skips the chooser; if that app is absent,
        // startActivity throws ActivityNotFoundException, which is caught below.
        shareIntent.setPackage(INSTAGRAM_PACKAGE);
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.instagram_not_installed, Toast.LENGTH_LONG).show();
        }
    }

    private final BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistered first, so a later broadcast from the service reaches nothing after this
            // answer.
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            // A missing state extra reads as 0, and any value other than STATE_SUCCESS goes to the
            // failure toast.
            if (intent.getIntExtra(ImageDownloadIntentService.EXTRA_STATE, 0) == ImageDownloadIntentService.STATE_SUCCESS) {
                shareToInstagram((Uri) intent.getParcelableExtra(ImageDownloadIntentService.EXTRA_URI));
            } else {
                Toast.makeText(context, R.string.unable_to_share_picture, Toast.LENGTH_LONG).show();
            }
            // finish also runs after a successful startActivity, so this screen never stays behind
            // the share target.
            finish();
        }
    };
}
