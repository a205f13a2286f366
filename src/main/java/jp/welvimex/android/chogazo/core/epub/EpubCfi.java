/*
 * Converts between a zero-based page index and an EPUB CFI whose step after /6 is the even number
 * (index+1)*2. matches parses the leading steps of any CFI string back to an index and compares it
 * with this instance's index.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.welvimex.android.chogazo.core.Cfi;

public class EpubCfi implements Cfi
{
    // 先頭の epubcfi(/6/n の n だけを取り出す
    private static final Pattern pattern = Pattern.compile("^epubcfi\\(/6/([1-9]\\d*)");

    /**
     * Shared by all instances and keyed by the full CFI string; entries are never removed.
     */
    private static final HashMap<String,Integer> cache = new HashMap<>();

    private final int index;
    private final String cfi;

    public EpubCfi(int index)
    {
        this.index = index;
        // Example: index 0 gives "epubcfi(/6/2)", and index 3 gives "epubcfi(/6/8)".
        cfi = "epubcfi(/6/" + (((index + 1) * 2)) + ")";
    }

    @Override
    @NonNull
    public final String getLocation()
    {
        return cfi;
    }

    @Override
    public final boolean matches(@NonNull String cfi)
    {
        // Strings that fail to parse are cached as -1 as well.
        Integer cacheIndex = cache.get(cfi);
        if (cacheIndex == null) {
            cacheIndex = parseIndex(cfi);
            cache.put(cfi, cacheIndex);
        }

        return (index == cacheIndex.intValue());
    }

    private static int parseIndex(@NonNull String cfi)
    {
        // Only the prefix is matched, so trailing steps are allowed. Example: "epubcfi(/6/8!/4)"
        // gives 8, which maps to index 3.
        Matcher matcher = pattern.matcher(cfi);
        if (!matcher.find()) {
            return -1;
        }
        try {
            int n = Integer.parseInt(matcher.group(1));
            // Odd steps are rejected.
            if (n < 2 || n % 2 == 1) {
                return -1;
            }
            return n / 2 - 1;
        }
        catch (NumberFormatException e) {
            return -1;
        }
    }
}
