// Stand-in for play-services-ads 19's PublisherAdRequest: an empty ad request built by its Builder.
package com.google.android.gms.ads.doubleclick;

public class PublisherAdRequest {
    public static class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
