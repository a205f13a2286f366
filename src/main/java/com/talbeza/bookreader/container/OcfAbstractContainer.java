package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An OCF (EPUB zip) container: its publications are named by the root files of
 * META-INF/container.xml.
 */
public interface OcfAbstractContainer extends EpubPublicationContainer {
    @Nullable
    EpubPublication getPublication(@NonNull String id);

    @NonNull
    EpubPublication[] getPublications();

    @NonNull
    String[] getIdList();
}
