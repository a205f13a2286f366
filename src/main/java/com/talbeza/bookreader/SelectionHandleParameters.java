/*
 * Holds the rectangle of the character a selection handle attaches to, and a text direction
 * derived from it once in the constructor.
 */
package com.talbeza.bookreader;

import android.graphics.RectF;

import androidx.annotation.NonNull;

public class SelectionHandleParameters {
    private final TextDirection mTextDirection;
    private RectF mCharPos;
    SelectionHandleParameters(@NonNull RectF charPosition) {
        mTextDirection = convertToTextDirection(charPosition);
        mCharPos = charPosition;
    }

    @NonNull 
    public TextDirection getTextDirection() {
        return mTextDirection;
    }

    @NonNull
    public RectF getCharacterPosition() {
        return mCharPos;
    }

    @NonNull
    private TextDirection convertToTextDirection(@NonNull RectF charPosition) {
        // Wider than tall gives TOP_TO_BOTTOM; square or taller gives LEFT_TO_RIGHT, e.g. 20x10
        // versus 10x10.
        if (charPosition.width() > charPosition.height()) {
            return TextDirection.TOP_TO_BOTTOM;
        } else {
            return TextDirection.LEFT_TO_RIGHT;
        }
    }
}
