/*
 * Declares a package-private class that has no fields or methods.
 */
package com.talbeza.android.sh_naruto;

class UriActionFactory {
    
}
