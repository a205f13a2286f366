/*
 * Validates the inquiry email field. The public constructor reads a TextView's text and passes it
 * up, so the superclass constructor runs validate at once; getResult and errorMessageId are ready
 * as soon as construction returns.
 */
package com.talbeza.android.sh_naruto.preference;

import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;

/**
 * メールアドレスチェッカー
 * 
 */
class InquiryEmailChecker extends InquiryContentsChecker {
    /**
     * コンストラクタです
     * @param contents チェック対象テキストを含むテキストビュー
     */
    public InquiryEmailChecker(TextView contents) {
        this(contents.getText().toString());
    }

    /**
     * コンストラクタです
     * @param content チェック対象の文字列
     */
    private InquiryEmailChecker(String content) {
        super(content);
    }

    /**
     * Null and empty input get the same "nothing" message id. Otherwise the only format rule is
     * the presence of "@": "a@b" passes, "ab" fails with the not-valid message id.
     */
    @Override
    protected final InquiryContentsChecker.Result validate(final String content) {
        if (content == null) {
            errorMessageId = R.string.inquiry_form_content_error_nothing_email;
            return Result.ERROR;
        } else if (content.length() == 0) {
            errorMessageId = R.string.inquiry_form_content_error_nothing_email;
            return Result.ERROR;
        } else if (!content.contains("@")) {
            errorMessageId = R.string.inquiry_form_content_error_not_validate_email;
            return Result.ERROR;
        } else {
            return Result.OKAY;
        }
    }

}
