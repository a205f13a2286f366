/*
 * Callback pair: one delivers requested text, the other reports that getting it failed.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

interface TextReceiver {

    void onGotText(@NonNull String s);

    void onFailGettingText();
}
