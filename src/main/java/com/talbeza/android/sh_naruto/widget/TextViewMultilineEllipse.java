package com.talbeza.android.sh_naruto.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A TextView that ends its last visible line with an ellipsis when the text runs over.
 */
public class TextViewMultilineEllipse extends AppCompatTextView {

    public TextViewMultilineEllipse(Context context) {
        super(context);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public TextViewMultilineEllipse(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }
}
