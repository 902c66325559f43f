/*
 * Collects the projection, selection and sort order, and build() hands them unchanged to a support
 * CursorLoader; limit() works only by appending LIMIT n to the sort order string that the provider
 * receives.
 */
package net.npike.android.cursorloader;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the CursorLoaderBuilder library: builds a support CursorLoader for a content Uri
 * from a projection (all columns unless columns are added), a selection and a sort order.
 */
public class CursorLoaderBuilder {
    private static final String TAG = "CursorLoaderBuilder";

    public enum Sort {
        ASC, DESC
    }

    private final Context mContext;
    private final Uri mUri;
    private final List<String> mProjection = new ArrayList<String>();
    private Selection mSelection;
    private String mSortOrder;
    private boolean mDebug;

    public CursorLoaderBuilder(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    public CursorLoaderBuilder select(SelectPart part) {
        return select(new Selection.Builder().select(part));
    }

    public CursorLoaderBuilder select(Selection.Builder builder) {
        return select(builder.build());
    }

    public CursorLoaderBuilder select(Selection selection) {
        mSelection = selection;
        return this;
    }

    public CursorLoaderBuilder sort(String column, Sort sort) {
        mSortOrder = column + " " + sort.name();
        return this;
    }

    /** Sorts by the column and keeps the first n rows: "column DESC LIMIT n". */
    public CursorLoaderBuilder limit(String column, Sort sort, int n) {
        mSortOrder = column + " " + sort.name() + " LIMIT " + n;
        return this;
    }

    /** Logs the query when the loader is built. */
    public CursorLoaderBuilder debug() {
        mDebug = true;
        return this;
    }

    public CursorLoaderBuilder addProjectionColumn(String column) {
        mProjection.add(column);
        return this;
    }

    public CursorLoader build() {
        String[] projection = mProjection.isEmpty() ? null : mProjection.toArray(new String[mProjection.size()]);
        String selection = mSelection == null ? null : mSelection.mSelection;
        String[] args = mSelection == null || mSelection.mArgs.isEmpty() ? null
                : mSelection.mArgs.toArray(new String[mSelection.mArgs.size()]);
        if (mDebug) {
            Log.d(TAG, mUri + " projection " + Arrays.toString(projection) + " where " + selection
                    + " args " + Arrays.toString(args) + " order " + mSortOrder);
        }
        return new CursorLoader(mContext, mUri, projection, selection, args, mSortOrder);
    }
}
