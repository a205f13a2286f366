/*
 * Keeps text highlights as JSON objects in insertion order, serialized as a JSON array by
 * toString. addHighlight first drops any entry with the same id, then turns a TextHighlight plus
 * its matched text into an object with format, id, type, text, a CSS rgba color and a one-element
 * ranges array. toTextHighlights turns the stored objects back into TextHighlight values, skipping
 * entries whose id, color or first range is missing or whose color cannot be parsed.
 */
package com.talbeza.bookreader;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TextHighlightSet {
    private List<JSONObject> mHighlights = new ArrayList<>();
    private static final String KEY_NAME_FORMAT = "format";
    private static final String KEY_NAME_ID = "id";
    private static final String KEY_NAME_TYPE = "type";
    private static final String KEY_NAME_TEXT = "text";
    private static final String KEY_NAME_COLOR = "color";
    private static final String KEY_NAME_RANGES = "ranges";
    private static final String TYPE_NAME_NORMAL = "normal";


    TextHighlightSet() {
    }

    @SuppressWarnings("unused")
    TextHighlightSet(@NonNull JSONArray jsonArray) {
        // Elements that are not JSON objects are skipped; the rest are appended as they are,
        // without the duplicate-id removal that the public addHighlight applies.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = jsonArray.optJSONObject(i);

            if (json != null) {
                addHighlight(json);
            }
        }
    }

    final void addHighlight(@NonNull TextHighlight textHighlight, @NonNull String matchText) {
        // 追加されるものは常に最新のハイライトなので既存IDと重複する場合は明示的に除去
        removeHighlight(textHighlight.id);

        JSONObject highlight = new JSONObject();
        JSONArray ranges = new JSONArray();

        try {
            highlight.put(KEY_NAME_FORMAT, textHighlight.format);
            highlight.put(KEY_NAME_ID, textHighlight.id);
            highlight.put(KEY_NAME_TYPE, textHighlight.type);
            highlight.put(KEY_NAME_TEXT, matchText);
            // The color is stored as CSS text, e.g. 0x80FF0000 becomes "rgba(255,0,0,0.501961)".
            highlight.put(KEY_NAME_COLOR, toCssColor(textHighlight.color));
            ranges.put(textHighlight.range);
            highlight.put(KEY_NAME_RANGES, ranges);
        } catch (JSONException e) {
            // JSONException is rethrown unchecked, so callers need no catch.
            throw new RuntimeException(e);
        }

        addHighlight(highlight);
    }

    private void addHighlight(@NonNull JSONObject jsonObject) {
        mHighlights.add(jsonObject);
    }

    final void removeHighlight(@NonNull String taskId) {
        // Every entry whose id equals taskId is removed, going through the iterator so the list
        // can shrink during the loop.
        Iterator<JSONObject> iterator = mHighlights.iterator();
        while (iterator.hasNext()) {
            JSONObject jsonObject = iterator.next();
            String highlightId = jsonObject.optString(KEY_NAME_ID, null);
            if (taskId.contentEquals(highlightId)) {
                iterator.remove();
            }
        }
    }

    @NonNull
    public final ArrayList<TextHighlight> toTextHighlights() {
        ArrayList<TextHighlight> textHighlightList = new ArrayList<>();

        for (JSONObject jsonObject : mHighlights) {
            String id    = jsonObject.optString(KEY_NAME_ID, null);
            // A missing type falls back to "normal"; only the first element of ranges is read.
            String type  = jsonObject.optString(KEY_NAME_TYPE, TYPE_NAME_NORMAL);
            String color = jsonObject.optString(KEY_NAME_COLOR, null);
            String range = jsonObject.optJSONArray(KEY_NAME_RANGES).optString(0, null);

            if (id == null || color == null || range == null) {
                // JSON値が不正な場合は無視
                continue;
            }

            Integer argbColor = toArgbColor(color);
            if (argbColor == null) {
                continue; // JSON値が不正な場合は無視
            }

            // The TextHighlight constructor normalizes the range again through CfiParser.
            TextHighlight textHighlight = new TextHighlight(id, range, type, argbColor);
            textHighlightList.add(textHighlight);
        }

        return textHighlightList;
    }

    @NonNull
    private JSONArray toJsonArray() {
        JSONArray rootJsonArray = new JSONArray();

        for (JSONObject jsonObject : mHighlights) {
            rootJsonArray.put(jsonObject);
        }

        return rootJsonArray;
    }

    @Override @NonNull
    public final String toString() {
        return this.toJsonArray().toString();
    }

    @Nullable
    private static Integer toArgbColor(@NonNull String cssColor) {
        try {
            // Takes the text between the parentheses with spaces removed and splits it on commas,
            // e.g. "rgba(255,0,0,0.501961)" gives 255, 0, 0 and 0.501961.
            String rgba = cssColor.replaceAll(" ", "").substring(cssColor.indexOf("(") + 1, cssColor.indexOf(")"));
            String[] colors = rgba.split(",");

            int r = Integer.valueOf(colors[0]);
            int g = Integer.valueOf(colors[1]);
            int b = Integer.valueOf(colors[2]);

            double alpha = Double.parseDouble(colors[3]);

            // Rounds, so the six decimals toCssColor writes give back the same alpha. For example,
            // 0.501961 gives 128 and 0.996078 gives 254.
            int a = (int)Math.round(alpha * 255);

            return Color.argb(a, r, g, b);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return null;
        }
    }

    @NonNull
    private static String toCssColor(int argbColor) {
        // Locale.US keeps the decimal separator a period, so the alpha never adds a comma that
        // toArgbColor would split on; %f writes six decimals, e.g. alpha 128 gives 128/255 as
        // 0.501961.
        return String.format(
            Locale.US, "rgba(%d,%d,%d,%f)",
            Color.red(argbColor), Color.green(argbColor), Color.blue(argbColor), Color.alpha(argbColor) / 255f
        );
    }
}
