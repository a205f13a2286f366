/*
 * Adds the keys of source to output, skipping keys that already have an entry in the online item
 * cache unless includeCached is set, and ignores the list it is given.
 */
package com.talbeza.android.sh_naruto.common;

import java.util.List;
import java.util.Map;

class ContentIdCollector implements MGContentsManager.ContentsListOperationRunner {
    List<String> output;
    Map<String, ?> source;
    boolean includeCached;

    @Override
    public final int run(final List<MGOnlineContentsListItem> list) {
        for (final String s : this.source.keySet()) {
            if (!this.includeCached && MGContentsManager.onlineItemCache.get(s) != null) {
                continue;
            }
            this.output.add(s);
        }
        // The count includes anything output already held before the call.
        return this.output.size();
    }
}
