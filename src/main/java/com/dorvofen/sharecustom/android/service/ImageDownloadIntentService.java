package com.dorvofen.sharecustom.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * IntentService handles intents one at a time on a worker thread. Each intent ends in exactly one
 * local broadcast on INTENT_EVENT, carrying EXTRA_STATE and, on success, EXTRA_URI.
 */
public class ImageDownloadIntentService extends IntentService {

    /* ********************** */
    /* Binding Fields & Flags */
    /* ********************** */
    public static final String INTENT_EVENT = "om.dorvofen.sharecustom.android.service.ImageDownloadIntentService";
    public static final String EXTRA_IMAGE_URL = "image_url";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_URI = "cached_image_uri";
    private static final String TAG = "ImageDownloadIntentService";

    // Flags for service state
    public static final int STATE_SUCCESS = 1;
    private static final int STATE_FAILED = 0;


    public ImageDownloadIntentService() {
        // IntentService uses this name for its worker thread.
        super("ImageDownloadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Check intent
        Uri cachedImageUri = null;
        // Without an image URL extra nothing is downloaded, cachedImageUri stays null, and a
        // failed state is broadcast.
        if (intent.hasExtra(EXTRA_IMAGE_URL)) {
            try {
                // Open the connection
                URL remoteImageURL = new URL(intent.getStringExtra(EXTRA_IMAGE_URL));
                remoteImageURL.openConnection();
                InputStream inputStream = new BufferedInputStream(remoteImageURL.openStream(), 10240);

                // Cache file name is the hash of the image URL.
                File cacheDir = this.getExternalCacheDir();
                // The file name is the decimal String hashCode of the URL, which may be negative,
                // such as "-1234". The same URL rewrites the same file, and URLs with equal hashes
                // share one file.
                String hashedImageFIlename = String.valueOf(intent.getStringExtra(EXTRA_IMAGE_URL).hashCode());
                File cacheFile = new File(cacheDir, hashedImageFIlename);
                
                // Open file for write
                FileOutputStream outputStream = new FileOutputStream(cacheFile);
                
                // Write file to disk
                byte[] buffer = new byte[1024];
                int dataSize = 0;
                // read returns -1 at end of stream. Only the bytes actually read into the buffer
                // are written.
                while ((dataSize = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, dataSize);
                }
                
                // Close out the streams.
                outputStream.close();
                inputStream.close();
                
                File cachedImage = new File(cacheDir, hashedImageFIlename);
                cachedImageUri = Uri.parse("file:///" + cachedImage.getAbsolutePath());
            } catch (MalformedURLException e) {
                // Errors are only printed. cachedImageUri stays null, so receivers get the failed
                // state.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Broadcast the status to notify activity to continue next step.
        broadcastStatus(cachedImageUri);
    }

    /* **************************************************************** */
    /* Intent Broadcasting to send state to androidreceiver/activities. */
    /* **************************************************************** */
    protected void broadcastStatus(Uri cachedImageUri) {
        // Only receivers registered with LocalBroadcastManager for INTENT_EVENT see this
        // broadcast.
        Intent broadcastIntent = new Intent(INTENT_EVENT);
        if (cachedImageUri != null) {
            // Set the location (our cached image us) and set success.
            broadcastIntent.putExtra(EXTRA_URI, cachedImageUri);
            // Success is 1 and failure is 0. STATE_FAILED is private, so callers compare against
            // STATE_SUCCESS.
            broadcastIntent.putExtra(EXTRA_STATE, STATE_SUCCESS);
        } else {
            // Inform Activity that loading failed.
            broadcastIntent.putExtra(EXTRA_STATE, STATE_FAILED);
        }

        // Broadcast our results
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }

}
