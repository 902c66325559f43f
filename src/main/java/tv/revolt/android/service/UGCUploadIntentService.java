/*
 * Uploads a user-chosen media item. getIntent packs the title, caption and content Uri.
 * onHandleIntent reads the item's file path and MIME type from its provider and copies its bytes
 * into a temp file in the external cache directory. It then sends the file with the authenticated
 * user id through the app's REST client and deletes the temp file. Network-call logging is
 * switched off for the upload and restored in a finally block. Copy and upload errors are only
 * logged, with a RestError parsed from the response body when there is one.
 */
package tv.revolt.android.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

import tv.revolt.android.RevoltApplication;
import tv.revolt.android.util.LogWrap;

public class UGCUploadIntentService extends IntentService {
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_CAPTION = "caption";
    private static final String EXTRA_URI_CONTENT = "uri_content";

    /**
     * Builds the intent for startService. It sets exactly the three extras that onHandleIntent
     * requires.
     */
    public static Intent getIntent(Context context, String title, String caption, Uri rootDocumentUri) {
        final Intent sendIntent = new Intent(context, UGCUploadIntentService.class);
        sendIntent.putExtra(EXTRA_TITLE, title);
        sendIntent.putExtra(EXTRA_URI_CONTENT, rootDocumentUri);
        sendIntent.putExtra(EXTRA_CAPTION, caption);
        return sendIntent;
    }

    public UGCUploadIntentService() {
        super("UGCUploadIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // All three extras are required, otherwise the intent is ignored.
        if (intent.hasExtra(EXTRA_TITLE) && intent.hasExtra(EXTRA_CAPTION) && intent.hasExtra(EXTRA_URI_CONTENT)) {
            final String title = intent.getExtras().getString(EXTRA_TITLE);
            final String caption = intent.getExtras().getString(EXTRA_CAPTION);
            final Uri uploadUri = intent.getExtras().getParcelable(EXTRA_URI_CONTENT);
            String path = null;
            // DATA supplies the file path, used only in the log line, and MIME_TYPE supplies the
            // upload type and the temp file extension.
            final String[] filePathColumn = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.MIME_TYPE };

            // Get the cursor
            final Cursor cursor = getContentResolver().query(uploadUri, filePathColumn, null, null, null);
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                path = cursor.getString(columnIndex);

                final int mimeTypeColumnIndex = cursor.getColumnIndex(filePathColumn[1]);
                final String mimeType = cursor.getString(mimeTypeColumnIndex);
                cursor.close();

                // The name comes from the current millis plus the extension mapped from the MIME
                // type, so "video/mp4" gives a name like temp1400000000000.mp4.
                final File tempFile = new File(getExternalCacheDir(), "temp" + System.currentTimeMillis() + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType));
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                LogWrap.l("Preparing to copy inputstream to temp file " + tempFile.getAbsolutePath());
                InputStream in = null;
                FileOutputStream out = null;
                try {
                    in = getContentResolver().openInputStream(uploadUri);
                    out = new FileOutputStream(tempFile);
                    // Copies in 1 KB chunks; read returns −1 at end of stream, and only len bytes
                    // are written, so the last short chunk is not padded.
                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // a partial copy is not uploaded
                    tempFile.delete();
                } finally {
                    // Each stream is closed in its own try, so a failure closing the input still
                    // lets the output close.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // The file is absent after a failed open or a failed copy, so only a complete copy
                // is uploaded.
                if (tempFile.exists()) {
                    final TypedFile typedFile = new TypedFile(mimeType, tempFile);
                    LogWrap.l("Starting upload of " + path + " with mimeType " + mimeType + " with filename " + typedFile.fileName());
                    try {
                        // Logging stays off only for this call; the finally block turns it back on
                        // whether the upload succeeds or throws.
                        RevoltApplication.getInstance().setShouldLogNetworkCalls(false);
                        // Synchronous call that blocks the worker thread until the server answers
                        // or the request fails.
                        RevoltApplication.getInstance().getRevoltClient().uploadUserGeneratedContent(RevoltApplication.getInstance().getAuthenticatedUserId(), title, caption, typedFile);
                        LogWrap.l("Finished.");
                    } catch (RetrofitError e) {
                        // Only a RetrofitError that carries an HTTP response has a body to parse.
                        // Network failures have none. An empty body parses to null.
                        if (e.getResponse() != null) {
                            RestError error = null;
                            try {
                                error = (RestError) e.getBodyAs(RestError.class);
                            } catch (RuntimeException notJson) {
                                // a body that isn't JSON leaves error null
                            }
                            if (error != null) {
                                LogWrap.l(error.code + " " + error.errorDetails);
                            }
                        }

                        LogWrap.l("error: " + e.getMessage());
                    } finally {
                        RevoltApplication.getInstance().setShouldLogNetworkCalls(true);
                    }

                    // The temp file is deleted after every attempt, because a RetrofitError is
                    // caught above rather than escaping.
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
            } else {
                LogWrap.l("Unable to grab meta for this URI: " + uploadUri);
            }
        }
    }

    /**
     * Gson target for an error body: {"code":400,"error":"..."} sets code to 400 and errorDetails
     * to the "error" text.
     */
    class RestError {
        @SerializedName("code")
        public int code;
        @SerializedName("error")
        public String errorDetails;
    }
}
