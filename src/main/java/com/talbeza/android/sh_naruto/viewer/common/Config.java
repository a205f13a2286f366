/*
 * Key/value settings store that adds nothing to Hashtable, so it inherits its synchronized methods
 * and its refusal of null keys and values.
 */
package com.talbeza.android.sh_naruto.viewer.common;

import java.util.Hashtable;

public class Config extends Hashtable<Object, Object> {
    private static final long serialVersionUID = 1L;
}
