// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its native-ad answer. It loads no ads.
package com.jalreza.nativead;

public class AdstirNativeAdResponse {
    private final String title;
    private final String description;
    private final String icon;
    private final String image;

    public AdstirNativeAdResponse(String title, String description, String icon, String image) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.image = image;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public void impression() {
    }

    public void click() {
    }
}
