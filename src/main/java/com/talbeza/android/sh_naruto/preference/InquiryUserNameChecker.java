/*
 * Validates the user name field. The public constructor takes the TextView's text, and the
 * superclass constructor runs validate right away, filling in the result and, on failure,
 * errorMessageId.
 */
package com.talbeza.android.sh_naruto.preference;

import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

/**
 * ユーザー名チェッカー
 * 
 */
class InquiryUserNameChecker extends InquiryContentsChecker {
    /**
     * コンストラクタです
     * @param contents チェック対象テキストを含むテキストビュー
     */
    public InquiryUserNameChecker(TextView contents) {
        this(contents.getText().toString());
    }

    /**
     * コンストラクタです
     * @param content チェック対象の文字列
     */
    private InquiryUserNameChecker(String content) {
        super(content);
    }

    @Override
    protected final InquiryContentsChecker.Result validate(final String content) {
        // Null and empty text both fail with the same message id. Any non-empty name, including
        // one made only of spaces, passes.
        if (content == null) {
            errorMessageId = R.string.inquiry_form_content_error_nothing_name;
            return Result.ERROR;
        } else if (content.length() == 0) {
            errorMessageId = R.string.inquiry_form_content_error_nothing_name;
            return Result.ERROR;
        } else {
            return Result.OKAY;
        }
    }

}
