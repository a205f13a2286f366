// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its video tracking event. It loads no ads.
package com.jalreza.nativead.video;

public class AdstirMediaEvent {
    String name;

    public AdstirMediaEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
