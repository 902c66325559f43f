/*
 * Each part is wrapped in parentheses and its arguments are appended in order; the operator is
 * dropped before the first part.
 */
package net.npike.android.cursorloader;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for a CursorLoaderBuilder selection: SelectParts joined with AND or OR, in order. */
public class Selection {
    final String mSelection;
    final List<String> mArgs;

    private Selection(String selection, List<String> args) {
        mSelection = selection;
        mArgs = args;
    }

    public static class Builder {
        private final StringBuilder mSelection = new StringBuilder();
        private final List<String> mArgs = new ArrayList<String>();

        public Builder select(SelectPart part) {
            return append(null, part);
        }

        public Builder and(SelectPart part) {
            return append(" AND ", part);
        }

        public Builder or(SelectPart part) {
            return append(" OR ", part);
        }

        public Selection build() {
            return new Selection(mSelection.toString(), new ArrayList<String>(mArgs));
        }

        private Builder append(String operator, SelectPart part) {
            if (operator != null && mSelection.length() > 0) {
                mSelection.append(operator);
            }
            mSelection.append('(').append(part.mClause).append(')');
            mArgs.addAll(part.mArgs);
            return this;
        }
    }
}
