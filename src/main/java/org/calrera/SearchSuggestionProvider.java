/*
 * Provides recent-query suggestions; the authority given to setupSuggestions must match the one
 * this provider declares in the manifest.
 */
package org.calrera;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {


    public SearchSuggestionProvider() {
        setupSuggestions("org.calrera.london.bus.SuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
