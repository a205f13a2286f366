/*
 * Callbacks from native code for package-document problems: metadata, items, itemrefs and the
 * unique identifier. Each returns a boolean.
 */
package jp.welvimex.android.mars.core;

@UsedByNative
public interface OpfErrorHandler {

    @UsedByNative
    boolean onInvalidMetadataViewportValue();

    @UsedByNative
    boolean onItemMediaTypeNotSpecified();

    @UsedByNative
    boolean onItemResourceNotFound();

    @UsedByNative
    boolean onItemrefToNonExistentItem();

    @UsedByNative
    boolean onUniqueIdentifierNotFound();

    @UsedByNative
    boolean onUniqueIdentifierNotSpecified();
}
