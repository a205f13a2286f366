package jp.welvimex.android.chogazo.core;

class SheetSizeStore$4 implements Runnable {
    final SheetSizeStore store;

    SheetSizeStore$4(SheetSizeStore store) {
        this.store = store;
    }

    @Override
    public void run() {
        // Marks every pending size request cancelled and forgets them.
        this.store.cancelPendingRequests();
    }
}
