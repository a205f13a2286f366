package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A container whose publication is an EPUB publication; the preview id selects which one.
 */
public interface EpubPublicationContainer extends Container {
    @Nullable
    @Override
    EpubPublication getPublication();

    void setPreviewId(@Nullable String previewId);

    @Nullable
    String getPreviewId();

    void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode mode);

    @NonNull
    NonLinearSpineItemMode getNonLinearSpineItemMode();
}
