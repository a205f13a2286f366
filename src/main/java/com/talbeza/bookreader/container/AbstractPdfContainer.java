/*
 * Base for PDF containers whose subclasses supply a PdfLoader through open; close does nothing and
 * getPublication always returns null.
 */
package com.talbeza.bookreader.container;

import java.io.IOException;

/**
 * PDFのBook作成と管理を受け持つ{@link Container}クラス。
 */
abstract class AbstractPdfContainer extends AbstractArrangeableContainer {
    protected abstract PdfLoader open() throws IOException;

    @Override
    public void close() {
    }

    @Override
    public PdfPublication getPublication() {
        return null;
    }
}
