/*
 * Downloads or reads the store top-screen XML on a background thread and turns it into a list of
 * sections that hold contents, works, hens and mono or color products. parseXml walks the
 * pull-parser events and keeps the indices i, j and k on the current section, work and hen, so
 * nested tags attach to the right parent. Works and hens with blank names are dropped when their
 * end tag arrives. On the main thread, a successful download saves the raw XML and the time,
 * deletes the locally saved files, stores a new key, and then hands the result to listener, or
 * null if it failed.
 */
package com.talbeza.android.sh_naruto.store.screen;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.store.topscreen.ContentItem;
import com.talbeza.android.sh_naruto.store.topscreen.HenItem;
import com.talbeza.android.sh_naruto.store.topscreen.ProductItem;
import com.talbeza.android.sh_naruto.store.topscreen.SectionItem;
import com.talbeza.android.sh_naruto.store.topscreen.TopUtils;
import com.talbeza.android.sh_naruto.store.topscreen.WorkItem;
import com.talbeza.android.sh_naruto.util.DebugUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XMLパーサーです。あわせてトップ画面のコンテンツデータの取得も行います。
 */
public class StoreTopContentXmlParser extends AsyncTask<Object, Void, ArrayList<SectionItem>> {
    /** このクラスがイベント発生時に通知する先のインターフェースです。 */
    public interface XmlParserListener extends EventListener {
        /**
         * パース結果を渡します。
         * @param sectionlist データが読み込めた場合は ArrayList<SectionItem>、読み込めなかった場合は null
         */
        void onParsed(ArrayList<SectionItem> sectionlist);
    }
    /**
     * Must be set before the task is executed, because onPostExecute calls it without a null
     * check.
     */
    public XmlParserListener listener;
    private Context context;
    /**
     * When null, parseXml downloads the XML. Otherwise this stream is parsed and xmlText stays
     * null, so nothing gets saved.
     */
    private InputStream inputStream = null;
    /**
     * Raw downloaded text, kept so that onPostExecute can save it. It is set only on the download
     * path.
     */
    private String xmlText = null;

    @Override
    protected void onPreExecute() {
    }

    /*
     * このメソッドはAsyncTaskで呼び出されるため、このメソッドで直接UIスレッドに影響を与える処理をしないでください。
     */
    protected ArrayList<SectionItem> doInBackground(Object... args) {
        // The execute arguments are ignored; all input comes from the constructor fields.
        ArrayList<SectionItem> sectionlist = parseXml();
        return sectionlist;
    }

    protected void onPostExecute(ArrayList<SectionItem> sectionlist) {
        super.onPostExecute(sectionlist);

        // Data is saved only when parsing succeeded and the text came from the network. Parsing a
        // given stream, or a failed parse, leaves stored data unchanged.
        if(sectionlist != null && xmlText != null){
            TopUtils.saveTopXmlData(context, xmlText);
            TopUtils.saveUpdateTime(context, System.currentTimeMillis()); // ダウンロード日時を保存
            String[] fileNames = TopUtils.loadLocalSaveFileList(context);
            if(fileNames != null){
                for(String filename : fileNames){
                    context.deleteFile(filename);
                }
            }
            TopUtils.clearLocalSaveFileList(context);

            // New key made from the first 16 characters of a random UUID. For example,
            // 123e4567-e89b-12d3-a456-426614174000 gives 123e4567-e89b-12.
            String key = UUID.randomUUID().toString().substring(0, 16);
            TopUtils.saveSecretKey(context, key);
        }

        // Receives null whenever parsing failed.
        listener.onParsed(sectionlist);
    }

    /**
     * StoreTopContentXmlParserクラスのコンストラクタです。
     * @param context コンテキスト
     * @param inputStream InputStreamオブジェクト
     */
    public StoreTopContentXmlParser(Context context, InputStream inputStream) {
        this.context = context;
        this.inputStream = inputStream;
    }

    /** XmlPullParserを使い、XMLをパースします。 */
    private ArrayList<SectionItem> parseXml() {
        try {
            XmlPullParser xpp = Xml.newPullParser();
            if(xpp == null){
                Log.e("PUBLIS", "StoreTopContentXmlParser::parseXml getXml is : null");
                return null;
            }

            if (inputStream == null) {
                // The URL is built from the scheme constant, a host read from a system property
                // with a fallback default, and a fixed path.
                URL url = new URL(com.talbeza.android.sh_naruto.common.SLIM_CONFIG.scheme + "://" + System.getProperty("www.store.example", "www.store.example") + "/009/top.xml");
                // デバッグ用URL上書きフラグが立っている場合はそのURLを使う
                if(DebugUtils.overrideUrlFlag){
                    try {
                        url = new URL(DebugUtils.defaultUrl);
                    } catch (MalformedURLException e) {
                        // A malformed debug URL makes the parse return null with nothing logged.
                        return null;
                    }
                }

                URLConnection urlConnection = url.openConnection();
                // User info in the URL, such as user:pass, is sent as Basic authorization: its
                // bytes are Base64-encoded with NO_WRAP, so the header value contains no line
                // break.
                String basicInfo = url.getUserInfo();
                if (!TextUtils.isEmpty(basicInfo)) {
                    urlConnection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(basicInfo.getBytes(), Base64.NO_WRAP)));
                }
                InputStream is = urlConnection.getInputStream();
                // The whole response is read into a string first, so the same text can be parsed
                // here and saved later in onPostExecute.
                xmlText =  TopUtils.readStreamAsString(is);

                // The text is encoded back to UTF-8 bytes, which matches the encoding given to the
                // parser.
                InputStream stream = new ByteArrayInputStream(xmlText.getBytes("UTF-8"));
                xpp.setInput(stream, "UTF-8");
            } else {
                xpp.setInput(inputStream, "UTF-8");
            }

            ArrayList<SectionItem> sectionlist = new ArrayList<SectionItem>();
            // i moves forward on each section end tag, so after a section closes it points at the
            // slot the next section start will fill. j is reset on each section start and k on
            // each work start.
            int i = 0; // sectionlist.size()-1
            int j = 0; // sectionlist.get(i).works.size()-1
            int k = 0; // sectionlist.get(i).works.get(j).henItems.size()-1
            // These flags are true between the opening and closing mono or color tags. A product
            // found outside both is parsed and then discarded.
            boolean mono = false;
            boolean color = false;
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                } else if (eventType == XmlPullParser.START_TAG) {
                    // Only the navigation start tag itself is skipped; its child elements still
                    // reach the branches below.
                    if (xpp.getName() == null || xpp.getName().equals("navigation")) {
                        // navigation要素は読み飛ばす
                    } else if (xpp.getName() != null && xpp.getName().equals("section")) {
                        sectionlist.add(parseSection(xpp));
                        j = 0;
                    } else if (xpp.getName() != null && xpp.getName().equals("work")) {
                        // The new work is added to the current section, and k is reset because the
                        // work starts with no hens.
                        sectionlist.get(i).works.add(parseWork(xpp));
                        k = 0;
                    } else if (xpp.getName() != null && xpp.getName().equals("hen")) {
                        // The hen is appended at index k, which stays unchanged until the hen's
                        // end tag, so products inside the hen find it with get(k).
                        HenItem hen = parseHen(xpp);
                        // WorkItemのtitleをHenItemのsubtitleにも設定
                        hen.subtitle = sectionlist.get(i).works.get(j).title;
                        sectionlist.get(i).works.get(j).henItems.add(hen);
                    } else if (xpp.getName() != null && xpp.getName().equals("mono")) {
                        mono = true;
                    } else if (xpp.getName() != null && xpp.getName().equals("color")) {
                        color = true;
                    } else if (xpp.getName() != null && xpp.getName().equals("product")) {
                        // The product is attached to the hen that is currently open, and its id
                        // goes into the matching id list as well, so the product list and the id
                        // list grow together.
                        ProductItem product = parseProduct(xpp);
                        if (mono) {
                            HenItem hen = sectionlist.get(i).works.get(j).henItems.get(k);
                            // HenItemのtitleをProductItemのproductNameにも設定
                            product.productName = hen.title;
                            hen.monoProducts.add(product);
                            hen.monoProductIds.add(product.productId);
                        } else if (color) {
                            HenItem hen = sectionlist.get(i).works.get(j).henItems.get(k);
                            // HenItemのtitleをProductItemのproductNameにも設定
                            product.productName = hen.title;
                            hen.colorProducts.add(product);
                            hen.colorProductIds.add(product.productId);
                        }
                    } else {
                        // Any other tag becomes a content item of the current section.
                        sectionlist.get(i).contents.add(parseContent(xpp));
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if (xpp.getName() != null && xpp.getName().equals("section")) {
                        i++;
                    } else if(xpp.getName() != null && xpp.getName().equals("work")) {
                        // titleが無い、またはlabelとaltLabelが共に無いworkは削除する
                        boolean isValidateName = false;
                        // A work is kept only if it has a non-blank title and at least one of
                        // label or altLabel.
                        isValidateName = WorkItem.isNotBlank(sectionlist.get(i).works.get(j).title)
                                && (WorkItem.isNotBlank(sectionlist.get(i).works.get(j).label) || WorkItem.isNotBlank(sectionlist.get(i).works.get(j).altLabel));
                        if(isValidateName) {
                            // j advances only for a work that is kept. After a removal, the next
                            // work takes over index j.
                            j++;
                        } else {
                            // The work is removed by object, not by index.
                            sectionlist.get(i).works.remove(sectionlist.get(i).works.get(j));
                        }
                    } else if(xpp.getName() != null && xpp.getName().equals("hen")) {
                        // titleが空のhenは削除する
                        WorkItem w = sectionlist.get(i).works.get(j);
                        // A hen is kept if its title is not empty after trimming. As with works, k
                        // advances only for a hen that is kept.
                        HenItem h = w.henItems.get(k);
                        if(h.title != null && !h.title.trim().isEmpty()){
                            k++;
                        } else {
                            w.henItems.remove(h);
                        }
                    } else if (xpp.getName() != null && xpp.getName().equals("mono")) {
                        mono = false;
                    } else if (xpp.getName() != null && xpp.getName().equals("color")) {
                        color = false;
                    }
                }
                eventType = xpp.next();
            }

            return sectionlist;
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "StoreTopContentXmlParser::HttpURLConnection catch : " + e.getMessage());
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "StoreTopContentXmlParser::XmlPullParserException catch : " + e.getMessage());
        }
        return null;
    }

    /**
     * Attributes not named in R.array.section are skipped. Each remaining name is mapped to a
     * field by its position in that array.
     */
    private SectionItem parseSection(XmlPullParser xpp) {
        SectionItem item = new SectionItem(this.context);
        String[] values = this.context.getResources().getStringArray(R.array.section);
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attribute = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if (!Arrays.asList(values).contains(attribute)) {
                continue;
            }
            String[] strings = item.context.getResources().getStringArray(R.array.section);
            if (attribute.equals(strings[0])) {
                item.sectionId = value;
            } else if (attribute.equals(strings[1])) {
                item.title = value;
            } else if (attribute.equals(strings[2])) {
                item.subtitle = value;
            } else if (attribute.equals(strings[3])) {
                item.moreUrl = value;
            } else if (attribute.equals(strings[4])) {
                item.bannerUrl = value;
            } else if (attribute.equals(strings[5])) {
                item.type = value;
            } else if (attribute.equals(strings[6])) {
                item.scrollSpeedText = value;
            } else if (attribute.equals(strings[7])) {
                // Any case of ON, such as "on" or "On", counts as visible; every other value
                // counts as hidden.
                item.visible = (value.compareToIgnoreCase("ON") == 0);
            } else if (attribute.equals(strings[8])) {
                item.displayOrder = SectionItem.parseNonNegativeInt(value);
            }
        }
        return item;
    }

    private ContentItem parseContent(XmlPullParser xpp) {
        ContentItem item = new ContentItem(this.context);
        // The filter uses R.array.content, but fields are matched against the item's contentArray,
        // so only names found in both are stored.
        String[] values = this.context.getResources().getStringArray(R.array.content);
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attribute = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if (!Arrays.asList(values).contains(attribute)) {
                continue;
            }
            String[] strings = item.contentArray;
            if (attribute.equals(strings[0])) {
                item.imageUrl = ContentItem.resolveUrl(value);
            } else if (attribute.equals(strings[1])) {
                // Integer.valueOf throws NumberFormatException on a non-numeric size, and parseXml
                // does not catch that exception.
                item.imageWidth = Integer.valueOf(value);
            } else if (attribute.equals(strings[2])) {
                item.imageHeight = Integer.valueOf(value);
            } else if (attribute.equals(strings[3])) {
                item.type = value;
            } else if (attribute.equals(strings[4])) {
                item.title = value;
            } else if (attribute.equals(strings[5])) {
                item.linkUrl = ContentItem.resolveUrl(value);
            }
        }
        return item;
    }

    private WorkItem parseWork(XmlPullParser xpp) {
        WorkItem item = new WorkItem(this.context);
        String[] values = this.context.getResources().getStringArray(R.array.work);
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attribute = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if (!Arrays.asList(values).contains(attribute)) {
                continue;
            }
            // Names are matched against the item's workNames after the R.array.work filter.
            String[] strings = item.workNames;
            if(attribute.equals(strings[0])){
                item.title = value;
            } else if(attribute.equals(strings[1])){
                item.label = value;
            } else if(attribute.equals(strings[2])){
                item.altLabel = value;
            }
        }
        return item;
    }

    private HenItem parseHen(XmlPullParser xpp) {
        HenItem item = new HenItem(this.context);
        // Unlike the section, content and work parsers, this one has no filter array and compares
        // names with henNames directly. The label value is also passed through
        // ContentItem.resolveUrl.
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attribute = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            if(attribute.equals(item.henNames[0])){
                item.title = value;
            } else if(attribute.equals(item.henNames[1])){
                item.imageUrl = ContentItem.resolveUrl(value);
            } else if(attribute.equals(item.henNames[2])){
                item.linkUrl = ContentItem.resolveUrl(value);
            } else if(attribute.equals(item.henNames[3])){
                item.label = ContentItem.resolveUrl(value);
            }
        }
        return item;
    }

    private ProductItem parseProduct(XmlPullParser xpp) {
        ProductItem item = new ProductItem(this.context);
        for (int i = 0, len = xpp.getAttributeCount(); i < len; i++) {
            String attribute = xpp.getAttributeName(i);
            String value = xpp.getAttributeValue(i);
            // Only the id attribute is read here; parseXml fills productName afterward from the
            // title of the enclosing hen.
            if(attribute.equals(item.productValues[0])){
                item.productId = value;
            }
        }
        return item;
    }
}
