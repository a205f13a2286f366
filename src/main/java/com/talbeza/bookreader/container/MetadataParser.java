/*
 * Reads a whole JSON stream and builds one rich navigation item per entry of its items array, in
 * order. Thumbnail and href are resolved through the filter given at construction, and an entry is
 * dropped when either resolves to null. A missing items array, title, identifier, thumbnail or
 * href throws JSONException.
 */
package com.talbeza.bookreader.container;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a rich navigation document (JSON):
 * <pre>{"items": [{"title": "...", "creators": ["..."], "identifier": "...",
 *   "thumbnail": "img/t1.jpg", "href": "xhtml/p1.xhtml"}]}</pre>
 * Links are passed through the given filter; an item whose link does not resolve is left out.
 */
final class MetadataParser {
    private final UriFilter mUriFilter;

    MetadataParser(UriFilter uriFilter) {
        mUriFilter = uriFilter;
    }

    List<RichNavigationItem> parse(InputStream in) throws IOException, JSONException {
        // The whole stream is read into memory and decoded as UTF-8 before JSON parsing.
        JSONObject root = new JSONObject(new String(ByteStreams.toByteArray(in), "UTF-8"));
        JSONArray items = root.getJSONArray("items");
        List<RichNavigationItem> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A missing creators array leaves the item with an empty creator list.
            List<String> creators = new ArrayList<>();
            JSONArray creatorArray = item.optJSONArray("creators");
            if (creatorArray != null) {
                for (int j = 0; j < creatorArray.length(); j++) {
                    creators.add(creatorArray.getString(j));
                }
            }
            URI thumbnail = mUriFilter.filter(item.getString("thumbnail"));
            URI uri = mUriFilter.filter(item.getString("href"));
            // Both links must resolve; otherwise the entry is skipped rather than failing the
            // whole parse.
            if (thumbnail == null || uri == null) {
                continue;
            }
            list.add(new EpubPublicationImpl.RichNavigationItemImpl(item.getString("title"), creators,
                    item.getString("identifier"), thumbnail, uri));
        }
        return list;
    }
}
