/*
 * Backs the search box's recent-query suggestions; the authority string must match the one every
 * content resolver query uses.
 */
package me.quavato;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries, saved by X1.doSearch and cleared by Setting.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	public SearchSuggestionProvider() {
		setupSuggestions("me.quavato.keywords", DATABASE_MODE_QUERIES);
	}
}
