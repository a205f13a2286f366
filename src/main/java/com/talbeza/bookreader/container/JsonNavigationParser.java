/*
 * Turns the nav-lists JSON array into navigation lists, one per array element, keeping each
 * element's items in array order. Missing optional fields take defaults: a null heading, nest
 * level 0, not hidden, and empty type lists. A missing caption, or an entry that is not an object,
 * throws JSONException out of parse.
 */
package com.talbeza.bookreader.container;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the "nav-lists" of a pre-rendered book's package JSON:
 * <pre>[{"heading": "...", "types": ["toc"],
 *   "items": [{"caption": "...", "href": "...", "nest-level": 0, "types": [], "hidden": false}]}]</pre>
 */
final class JsonNavigationParser {
    List<EpubNavigationList> parse(JSONArray navLists) throws JSONException {
        List<EpubNavigationList> lists = new ArrayList<>();
        for (int i = 0; i < navLists.length(); i++) {
            JSONObject navList = navLists.getJSONObject(i);
            List<EpubPublicationJsonImpl.NavigationItemImpl> items = new ArrayList<>();
            JSONArray itemArray = navList.optJSONArray("items");
            if (itemArray != null) {
                for (int j = 0; j < itemArray.length(); j++) {
                    JSONObject item = itemArray.getJSONObject(j);
                    // optString with a null fallback gives null for a missing href. An href that
                    // is not a valid URI, for example one containing a space, also leaves the
                    // item's URI null instead of failing the parse.
                    String href = item.optString("href", null);
                    URI uri = null;
                    if (href != null) {
                        try {
                            uri = new URI(href);
                        } catch (URISyntaxException e) {
                            uri = null;
                        }
                    }
                    items.add(new EpubPublicationJsonImpl.NavigationItemImpl(item.getString("caption"), uri,
                            item.optInt("nest-level", 0), toList(item.optJSONArray("types")),
                            item.optBoolean("hidden", false)));
                }
            }
            lists.add(new EpubPublicationJsonImpl.EpubNavigationListImpl(
                    navList.optString("heading", null), items, toList(navList.optJSONArray("types"))));
        }
        return lists;
    }

    /**
     * A missing types array gives an empty list, so item and list types are never null.
     */
    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }
}
