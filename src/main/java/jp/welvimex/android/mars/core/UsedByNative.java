/*
 * Marker annotation for fields, methods and types that native code reaches.
 */
package jp.welvimex.android.mars.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.FIELD, ElementType.METHOD, ElementType.TYPE})
@interface UsedByNative {
}
