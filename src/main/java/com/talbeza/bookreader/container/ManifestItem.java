package com.talbeza.bookreader.container;

/**
 * An item of the OPF manifest.
 */
public interface ManifestItem {
    String getId();

    /** Path from the container root. */
    String getPath();

    /** href as written in the OPF. */
    String getHref();

    String getMediaType();

    /** Link areas of a pre-rendered page, or null. */
    Object getFileLinkInfo();
}
