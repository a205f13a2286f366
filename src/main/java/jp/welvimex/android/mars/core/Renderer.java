/*
 * Contract for a drawing component: set it up, draw into a GraphicsContext, and release it.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

interface Renderer {

    void initialize();

    void render(@NonNull GraphicsContext graphicscontext);

    void release();
}
