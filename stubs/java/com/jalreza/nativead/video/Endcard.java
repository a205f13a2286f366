// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its video end card. It loads no ads.
package com.jalreza.nativead.video;

public class Endcard {
}
