/*
 * Stores recent search queries as suggestions under its own authority, configured in the
 * constructor with DATABASE_MODE_QUERIES.
 */
package com.quararex.in.maiku.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	 public static final String AUTHORITY = "com.quararex.inote.SuggestionProvider";
     public static final int MODE = DATABASE_MODE_QUERIES;

     public SearchSuggestionProvider() {
         setupSuggestions(AUTHORITY, MODE);
     }
}
