/*
 * Shelf-generation task like the others, but on completion it also posts refreshRunnable to
 * handler2 before calling onShelfLoaded.
 */
package com.talbeza.android.sh_naruto.bookshelf;

class ShelfActivity$5 extends ShelfActivity.GenerateShelfTask {
    final ShelfActivity activity;

    ShelfActivity$5(ShelfActivity this$0) {
        this$0.super((byte) 0);
        this.activity = this$0;
    }

    @Override
    protected void onPostExecute(Object x0) {
        onShelfReady((Void) x0);
    }

    @Override
    protected final void onShelfReady(Void result) {
        // The base handling runs before the refresh is queued and before the load callback fires.
        super.onShelfReady(result);
        this.activity.handler2.post(this.activity.refreshRunnable);
        ShelfActivity.onShelfLoaded(this.activity);
    }
}
