// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its error code interface. It loads no ads.
package com.jalreza.common;

public interface AdstirErrorCode {
    String getMessage();

    int getIntCode();
}
