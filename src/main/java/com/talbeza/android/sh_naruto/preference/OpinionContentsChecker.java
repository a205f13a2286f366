/*
 * Base for input checks: the constructor runs the subclass's validate once and stores the result
 * for getResult; on ERROR, errorMessage holds a string resource id.
 */
package com.talbeza.android.sh_naruto.preference;

abstract class OpinionContentsChecker {
    public enum Result {
        OKAY,
        ERROR
    }
    
    protected Result result;
    int errorMessage;
    private String text;
    
    public OpinionContentsChecker(String text) {
        result = validate(text);
        if (result == Result.OKAY) {
            this.text = text;
        }
    }
    
    protected abstract Result validate(String text);
    
    public final Result getResult() {
        return result;
    }

}
