/*
 * Removes the last path segment from a content URI and tests the result's suffix. endsWith builds
 * on withoutAppendedId, so both drop the final segment and keep only the scheme, authority and
 * remaining path.
 */
package tv.revolt.android.util;

import android.content.ContentUris;
import android.net.Uri;

import java.util.List;

public class CompatContentUris extends ContentUris {
    public static Uri withoutAppendedId(Uri contentUri) {
        Uri.Builder builder = new Uri.Builder();

        builder.scheme(contentUri.getScheme());
        builder.authority(contentUri.getAuthority());

        List<String> pathSegments = contentUri.getPathSegments();

        for (int i = 0; i < pathSegments.size() - 1; i++) {
            builder.appendPath(pathSegments.get(i));
        }

        return builder.build();
    }

    public static boolean endsWith(Uri contentURI, String suffix) {
        contentURI = withoutAppendedId(contentURI);

        return contentURI.toString().endsWith(suffix);
    }
}
