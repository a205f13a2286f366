// Stand-in for the AdStir (com.jalreza) mediation SDK core, which is not served: replaces its error numbers. It loads no ads.
package com.jalreza.common;

public enum AdstirErrorNumber {
    UnKnown, NoFill, Internal, InvalidSpot, Timeout, FailedToPlayback, DidNotInitialize
}
