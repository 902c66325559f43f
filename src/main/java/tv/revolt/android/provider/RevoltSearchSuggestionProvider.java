/*
 * Records the user's past search query strings (DATABASE_MODE_QUERIES) and offers them as
 * suggestions; setupSuggestions runs in the constructor with this provider's authority.
 */
package tv.revolt.android.provider;

import android.content.SearchRecentSuggestionsProvider;

public class RevoltSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    public static final String AUTHORITY = "tv.revolt.android.SearchSuggestionProvider";
    public static final int SEARCH_MODE = DATABASE_MODE_QUERIES;

    public RevoltSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, SEARCH_MODE);
    }
}
