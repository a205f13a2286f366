/*
 * Immutable highlight value made of an id, a CFI range normalized through CfiParser at
 * construction, a type and an ARGB color, with format always set to FORMAT_NUMBER. equals and
 * hashCode compare id, range, type and color, so highlights compare by their normalized range
 * strings rather than the text passed in.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.cfi.CfiParser;

public class TextHighlight {
    public static final String TYPE_NORMAL = "normal";
    public static final String TYPE_EXTRA = "extra";

    public static final int FORMAT_NUMBER = 1;

    public final String id;
    /**
     * removeAssertion()とrearrangeCfiRange()を適用済み
     */
    public final String range;
    public final String type;
    /**
     *合成済み      alpha * 255     alpha: 0f - 1f     argb: 各color成分 8bit の0-255
     */
    public final int  color;
    public final int format;

    @SuppressWarnings("WeakerAccess")
    public TextHighlight(@NonNull String id, @NonNull String range, @NonNull String type, int color) {
        this.format = FORMAT_NUMBER;

        // Null arguments throw NullPointerException at once, so equals and hashCode can
        // dereference the fields without checks.
        if (id == null || range == null || type == null) {
            throw new NullPointerException();
        }

        this.id = id;
        this.range = CfiParser.rearrangeCfiRange(CfiParser.removeAssertion(range));
        this.type = type;
        this.color = color;
    }

    @Override
    public int hashCode() {
        // The usual 17 and 31 combination over the same four fields that equals compares; format
        // is left out of both.
        int result = 17;

        result = 31 * result + id.hashCode();
        result = 31 * result + range.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + color;

        return result;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TextHighlight)) {
            return false;
        }

        TextHighlight target = (TextHighlight)o;

        return this.id.equals(target.id)
            && this.range.equals(target.range)
            && this.type.equals(target.type)
            && this.color == target.color;
    }
}
