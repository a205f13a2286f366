/*
 * Holds the current and reflowable scale factors, the fitting scale factor with its width and
 * height, and a packed flags word. set replaces all six values together. The getters read bit
 * fields out of flags: scroll from bits 4–6 (0–7) and orientation from bits 7–8 (0–3). toString
 * prints every value except flags.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

class SpreadMetrics {

    private float currentScaleFactor = 1.0F;
    /**
     * Defaults to 0 while the other scale factors default to 1, until set is called.
     */
    private float currentReflowableScaleFactor = 0.0F;
    float fittingScaleFactor = 1.0F;
    private int fittingWidth = 0;
    private int fittingHeight = 0;
    int flags = 0;

    SpreadMetrics() {
    }

    @Override
    @NonNull
    public String toString() {
        return (new StringBuilder()).append("SpreadMetrics(currentScaleFactor=").append(currentScaleFactor).append(", currentReflowableScaleFactor=").append(currentReflowableScaleFactor).append(", fittingScaleFactor=").append(fittingScaleFactor).append(", fittingWidth=").append(fittingWidth).append(", fittingHeight=").append(fittingHeight).append(")").toString();
    }

    final void set(float currentScaleFactor, float currentReflowableScaleFactor, float fittingScaleFactor, int fittingWidth, int fittingHeight, int flags) {
        this.currentScaleFactor = currentScaleFactor;
        this.currentReflowableScaleFactor = currentReflowableScaleFactor;
        this.fittingScaleFactor = fittingScaleFactor;
        this.fittingWidth = fittingWidth;
        this.fittingHeight = fittingHeight;
        this.flags = flags;
    }

    // Bits 4-6 of flags.
    final int getAcsScroll() {
        // Example: flags 416 (bits 5, 7 and 8 set) shifts to 26, and 26 & 7 gives 2.
        return flags >> 4 & 7;
    }

    // Bits 7-8 of flags.
    final int getAcsOrientation() {
        // Example: flags 416 shifts to 3, and 3 & 3 gives 3. Bits 0–3 are read by neither getter.
        return flags >> 7 & 3;
    }

    /**
     * Has source retention only, so it does not exist at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsOrientation {

    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface AcsScroll {

    }
}
