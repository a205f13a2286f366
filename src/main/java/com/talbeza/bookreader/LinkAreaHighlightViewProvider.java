package com.talbeza.bookreader;

/**
 * Supplies the view that highlights a tapped link area. Declares no members.
 */
public interface LinkAreaHighlightViewProvider {
}
