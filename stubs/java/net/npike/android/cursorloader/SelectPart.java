/*
 * Each factory turns the column into a clause with one ? placeholder per argument, except isIn,
 * which puts its values straight into the SQL and has none.
 */
package net.npike.android.cursorloader;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Stand-in for one condition of a CursorLoaderBuilder selection: an SQL clause and its arguments. */
public class SelectPart {
    final String mClause;
    final List<String> mArgs;

    private SelectPart(String clause, String... args) {
        mClause = clause;
        mArgs = new ArrayList<String>();
        Collections.addAll(mArgs, args);
    }

    /** Column names are used as given, so they may be table-qualified ("FeedContent.feed_id"). */
    public static class Builder {
        private String mColumn;

        public Builder column(String column) {
            mColumn = column;
            return this;
        }

        public SelectPart isEqualTo(String value) {
            return new SelectPart(mColumn + " = ?", value);
        }

        public SelectPart isGreaterThanOrEqual(long value) {
            return new SelectPart(mColumn + " >= ?", String.valueOf(value));
        }

        public SelectPart isLessThanOrEqual(long value) {
            return new SelectPart(mColumn + " <= ?", String.valueOf(value));
        }

        /** The pattern comes with its wildcards, e.g. "%.m3u8%". */
        public SelectPart isLike(String pattern) {
            return new SelectPart(mColumn + " LIKE ?", pattern);
        }

        /** The values are spliced into the SQL as given (already quoted), joined with ", ". */
        public SelectPart isIn(String[] values) {
            return new SelectPart(mColumn + " IN (" + TextUtils.join(", ", values) + ")");
        }
    }
}
