/*
 * Declares an empty class with no fields or methods.
 */
package com.talbeza.android.sh_naruto.common.connect;

public class ContentsAssessmentsConnect {
}
