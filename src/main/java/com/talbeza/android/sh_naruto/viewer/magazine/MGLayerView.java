package com.talbeza.android.sh_naruto.viewer.magazine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import com.talbeza.android.sh_naruto.common.MGContentsManager;
import com.talbeza.android.sh_naruto.common.MGFileManager;
import com.talbeza.android.sh_naruto.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_naruto.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_naruto.viewer.common.EndFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The layer over the image viewer's pages: link, sound, video and text areas of the current
 * page, plus the parsing of the content's layer files ("top" and "end" layers, JSON).
 */
public class MGLayerView extends View {
    /** The areas of the shown page; drawn as outlines while the menu is up. */
    final ArrayList<MGLayerItem> items = new ArrayList<MGLayerItem>();
    private final Paint paint = new Paint();

    /** One area of a layer: its kind, its rectangle and what it leads to. */
    public static class MGLayerItem {
        public int layerMode;
        public String type;
        public int page;
        public int x, y, width, height;
        public String target;
        public String url;
        public String message;
        public String imageUrl;
    }

    public MGLayerView(Context context) {
        super(context);
        init();
    }

    public MGLayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.argb(160, 255, 128, 0));
        paint.setStrokeWidth(3f);
    }

    public final void refresh() {
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (MGLayerItem item : items) {
            canvas.drawRect(item.x, item.y, item.x + item.width, item.y + item.height, paint);
        }
    }

    /**
     * Parses a layer file: a JSON array of items, or an object holding them under "items".
     * mode 0 is the top layer and 1 the end layer.
     */
    public static ArrayList<MGLayerItem> parseLayerItems(byte[] data, int mode) throws JSONException {
        String text = new String(data, java.nio.charset.Charset.forName("UTF-8")).trim();
        JSONArray array = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("items");
        ArrayList<MGLayerItem> list = new ArrayList<MGLayerItem>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            MGLayerItem item = new MGLayerItem();
            item.layerMode = mode;
            item.type = o.getString("type");
            item.page = o.optInt("page", -1);
            item.x = o.optInt("x");
            item.y = o.optInt("y");
            item.width = o.optInt("width");
            item.height = o.optInt("height");
            item.target = o.optString("target", null);
            item.url = o.optString("url", null);
            item.message = o.optString("message", null);
            item.imageUrl = o.optString("image", null);
            list.add(item);
        }
        return list;
    }

    /** The end layer's "end_function" item names what is offered next; false when it has none. */
    public static boolean fillEndFunctionDlgInfo(List<MGLayerItem> list, EndFunction.EndFunctionDlgInfo dlgInfo, EndFunction.EnqueteDlgInfo enqueteInfo) {
        boolean found = false;
        for (MGLayerItem item : list) {
            if ("end_function".equals(item.type)) {
                dlgInfo.target = item.target;
                dlgInfo.message = item.message;
                dlgInfo.imageUrl = item.imageUrl;
                found = true;
            }
        }
        fillEnqueteDlgInfo(list, enqueteInfo);
        return found;
    }

    /** The "enquete" item links to a questionnaire; false when the layer has none. */
    public static boolean fillEnqueteDlgInfo(List<MGLayerItem> list, EndFunction.EnqueteDlgInfo dlgInfo) {
        for (MGLayerItem item : list) {
            if ("enquete".equals(item.type) && item.url != null) {
                dlgInfo.url = item.url;
                dlgInfo.message = item.message;
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the next volume of the content's work among the listed contents and checks that it
     * can be opened. The result is 0 with preparedContentId set, or -1.
     */
    public static class PrepareNextContentTask extends AsyncTask<String, Void, Long> {
        protected final Context context;
        protected final MGPurchaseContentsManager purchaseManager;
        private final OnResultListener listener;
        protected String preparedContentId = null;

        public interface OnResultListener {
            void onResult(int result, String nextContentId);
        }

        public PrepareNextContentTask(Context context, MGPurchaseContentsManager purchaseManager, OnResultListener listener) {
            this.context = context;
            this.purchaseManager = purchaseManager;
            this.listener = listener;
        }

        @Override
        protected Long doInBackground(String... args) {
            final MGOnlineContentsListItem current = MGContentsManager.getOnlineItem(args[0]);
            if (current == null || current.getDetailText() == null) {
                return (long) -1;
            }
            final String[] next = new String[1];
            MGContentsManager.runContentsListOperation(new MGContentsManager.ContentsListOperationRunner() {
                @Override
                public int run(List<MGOnlineContentsListItem> cl) {
                    for (MGOnlineContentsListItem item : cl) {
                        if (current.getDetailText().equals(item.getDetailText()) && item.serialVolume == current.serialVolume + 1) {
                            next[0] = item.getContentsId();
                            return 0;
                        }
                    }
                    return -1;
                }
            });
            if (next[0] == null || prepareAndCheck(next[0]) == null) {
                return (long) -1;
            }
            preparedContentId = next[0];
            return (long) 0;
        }

        /** The listed item of contentId, or null when it is not listed or its files are damaged. */
        protected final MGOnlineContentsListItem prepareAndCheck(String contentId) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
            if (item == null) {
                return null;
            }
            String info = contentId + File.separatorChar + "info_1_0_0.json";
            if (MGFileManager.existsFile(info) && MGContentsManager.readLicenseFile(contentId) == null) {
                return null;
            }
            return item;
        }

        @Override
        protected void onPostExecute(Long result) {
            if (listener != null) {
                listener.onResult(result.intValue(), preparedContentId);
            }
        }
    }
}
