/*
 * Holds one takeover code string, public and mutable after construction.
 */
package com.talbeza.android.sh_naruto.takeover.model;

public class TakeoverCodeData {
    public String code;

    public TakeoverCodeData(String code) {
        this.code = code;
    }

}
