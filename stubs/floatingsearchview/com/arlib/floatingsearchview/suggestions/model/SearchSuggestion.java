// Stand-in for FloatingSearchView's SearchSuggestion, because the library (android.support based) is not served.
package com.arlib.floatingsearchview.suggestions.model;

public interface SearchSuggestion {
}
