package com.talbeza.bookreader.container;

/**
 * A navigation point of an NCX table of contents.
 */
public interface NavPoint {
}
