/*
 * Declares an empty package-private class that DidUtils.generateDid instantiates for DID_EXTEND.
 */
package com.talbeza.android.sh_naruto.util;

class ExtendDidGenerator {
}
