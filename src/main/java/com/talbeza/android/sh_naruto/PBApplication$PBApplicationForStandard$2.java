package com.talbeza.android.sh_naruto;

import com.talbeza.android.sh_naruto.bookshelf.BookshelfDB;

/**
 * Only keeps the application it was created for and declares no builder methods.
 */
class PBApplication$PBApplicationForStandard$2 implements BookshelfDB.PresetShelfBuilder {

    final PBApplication.PBApplicationForStandard this$1;

    PBApplication$PBApplicationForStandard$2(
            PBApplication.PBApplicationForStandard application) {
        this.this$1 = application;
    }
}
