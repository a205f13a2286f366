package jp.welvimex.android.chogazo.core;

class SheetSizeStore$1 implements Runnable {

    final SheetSizeStore store;
    final int width;
    final int height;

    SheetSizeStore$1(
            SheetSizeStore store,
            int w,
            int h
    ) {
        this.store = store;
        this.width = w;
        this.height = h;
    }

    @Override
    public void run() {
        SheetSizeStore store = this.store;
        int w = this.width;
        int h = this.height;
        this.store.viewWidth = w;
        store.viewHeight = h;
        // Fill sizes of empty items.
        if (this.store.fillEmptySizes()) {
            // fillEmptySizes already ran updateLoadProgress, which prepares the sheet when all
            // sizes are loaded. Returning avoids computing and notifying twice.
            return;
        }
        // If all sizes have been loaded already...
        if (this.store.allSizesLoaded) {
            // Update "prepared" status.
            this.store.computeSizeLists();
            this.store.notifyPrepared();
        }
    }
}
