package jp.welvimex.android.chogazo.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Indicates that the annotated element is used by native code.
 */
@Target({
        // Without @Retention this defaults to CLASS retention, so reflection cannot see it at
        // runtime.
        ElementType.CONSTRUCTOR,
        ElementType.FIELD,
        ElementType.METHOD,
        ElementType.TYPE
})
public @interface UsedByNative {
}
