/*
 * Declares a final class that has no fields or methods.
 */
package com.talbeza.android.sh_naruto.preference;

public final class AccountAuthConfig
{
}
