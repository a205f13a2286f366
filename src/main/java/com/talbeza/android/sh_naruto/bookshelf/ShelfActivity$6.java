/*
 * Shelf-generation task whose completion runs the base GenerateShelfTask handling and then
 * onShelfLoadedNoRefresh rather than onShelfLoaded.
 */
package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$6 extends ShelfActivity.GenerateShelfTask {
    final ShelfActivity activity;

    ShelfActivity$6(ShelfActivity this$0) {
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
        ShelfActivity.onShelfLoadedNoRefresh(this.activity);
    }
}
