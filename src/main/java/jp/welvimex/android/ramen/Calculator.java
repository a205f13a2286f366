package jp.welvimex.android.ramen;

import android.graphics.Rect;

/**
 * Size arithmetic for images and tiles.
 */
public final class Calculator {
    private Calculator() {
    }

    /** The largest rectangle at (0, 0) with the aspect ratio of w x h that fits in maxW x maxH. */
    public static Rect fitWithin(int w, int h, int maxW, int maxH) {
        if (w <= 0 || h <= 0) {
            return new Rect(0, 0, 0, 0);
        }
        float scale = Math.min((float) maxW / w, (float) maxH / h);
        return new Rect(0, 0, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
    }

    /** Like {@link #fitWithin}, but never enlarges. */
    public static Rect scaleDownTo(int w, int h, int maxW, int maxH) {
        if (w <= maxW && h <= maxH) {
            return new Rect(0, 0, w, h);
        }
        return fitWithin(w, h, maxW, maxH);
    }

    /** The largest power of two sample size that keeps src at least as large as dst. */
    public static int calculateSampleSize(Rect src, Rect dst) {
        int sampleSize = 1;
        while (src.width() / (sampleSize * 2) >= dst.width() && src.height() / (sampleSize * 2) >= dst.height()) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static boolean isPowerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }
}
