/*
 * Accepts any non-empty text and rejects null or empty text, storing the "nothing written" string
 * id as errorMessage. The public constructor reads the text from a TextView, and whitespace-only
 * text counts as non-empty.
 */
package com.talbeza.android.sh_naruto.preference;

import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

class OpinionSentenceChecker extends OpinionContentsChecker {
    
    public OpinionSentenceChecker(TextView textView) {
        this(textView.getText().toString());
    }
    
    private OpinionSentenceChecker(String text) {
        super(text);
    }

    @Override
    protected final Result validate(String text) {
        if (text == null || text.length() == 0) {
            errorMessage = R.string.opinion_box_content_error_nothing_sentence;
            return Result.ERROR;
        } else {
            return Result.OKAY;
        }
    }

}
