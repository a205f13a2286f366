// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its video media file entry. It loads no ads.
package com.jalreza.nativead.video;

public class AdstirNativeMedia {
    private final int width;
    private final int height;

    public AdstirNativeMedia(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
