/*
 * Callbacks that native code calls to report problems in a navigation document. Each returns a
 * boolean.
 */
package jp.welvimex.android.mars.core;

@UsedByNative
public interface NavErrorHandler {

    @UsedByNative
    boolean onAElementWithoutHrefExists();

    @UsedByNative
    boolean onEmptyItemExists();

    @UsedByNative
    boolean onNamelessItemExists();

    @UsedByNative
    boolean onNoListAfterHeading();

    @UsedByNative
    boolean onSpanElementWithoutSublistExists();

    /**
     * One of eight separate conditions, each with its own method.
     */
    @UsedByNative
    boolean onTocNotFound();

    @UsedByNative
    boolean onUnexpectedXhtmlNamespace();

    @UsedByNative
    boolean onUnrecognizedChildElement();
}
