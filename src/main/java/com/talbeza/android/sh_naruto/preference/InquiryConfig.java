/*
 * Empty public class with no fields or methods.
 */
package com.talbeza.android.sh_naruto.preference;

public class InquiryConfig {

}
