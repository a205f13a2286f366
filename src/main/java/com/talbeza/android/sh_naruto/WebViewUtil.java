/*
 * Holds only a private constructor, so it cannot be instantiated from outside.
 */
package com.talbeza.android.sh_naruto;

/**
 * WebView用のユーティリティクラス
 */
public class WebViewUtil {
    private WebViewUtil() {
        // 非インスタンスのためのクラス
    }
    
}
