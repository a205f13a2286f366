/*
 * Shelf-generation task whose completion first runs the base GenerateShelfTask handling and then
 * calls ShelfActivity.onShelfLoaded.
 */
package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$39 extends ShelfActivity.GenerateShelfTask {
    final ShelfActivity activity;

    ShelfActivity$39(ShelfActivity this$0) {
        this$0.super((byte) 0);
        this.activity = this$0;
    }

    @Override
    protected void onPostExecute(Object x0) {
        onShelfReady((Void) x0);
    }

    @Override
    protected final void onShelfReady(Void result) {
        super.onShelfReady(result);
        ShelfActivity.onShelfLoaded(this.activity);
    }
}
