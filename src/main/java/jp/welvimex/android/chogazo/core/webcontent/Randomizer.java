/*
 * Seeded pseudo-random generator: the same seed string always yields the same sequence, and each
 * value lies in 0..32767.
 */
package jp.welvimex.android.chogazo.core.webcontent;

class Randomizer {
    private int holdrand;

    Randomizer(String seed) {
        holdrand = seedFrom(seed);
    }

    final int next() {
        int val = (int) ((holdrand * 1103515245L + 12345) % 32768);
        holdrand = val;
        return val;
    }

    /**
     * Packs each pair of characters as high<<8|low and sums them; "AB" gives 0x4142 = 16706.
     */
    private static int seedFrom(String keyString) {
        int s = 0;
        if (keyString != null) {
            for (int i = 0; i < keyString.length(); i += 2) {
                int l = keyString.charAt(i) << 8;
                if (i + 1 < keyString.length()) {
                    l = l | keyString.charAt(i + 1);
                }
                s += l;
            }
        }
        return s;
    }
}
