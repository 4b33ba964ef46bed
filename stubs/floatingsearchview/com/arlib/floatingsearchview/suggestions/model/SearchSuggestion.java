// Stand-in for FloatingSearchView's SearchSuggestion, because the library needs android.support libraries, which are not served.
package com.arlib.floatingsearchview.suggestions.model;

/**
 * Declares no members, unlike the library's, which extends Parcelable and asks for getBody().
 */
public interface SearchSuggestion {
}
