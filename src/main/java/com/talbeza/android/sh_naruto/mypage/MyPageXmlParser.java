/*
 * Builds the list of MyPage grid items from the mypage_item XML resource by walking it with a pull
 * parser. parseItems steps through events and hands the first start tag to addItemsToList, which
 * consumes everything up to the matching end tag. There, each MenuCategory becomes one CATEGORY
 * item, and each MenuItem goes to addItemTagItemsToList, which turns every nested process tag into
 * one item via createProcessItemData. All of them share one parser and one list, so each step must
 * leave the parser on the end tag it consumed. readTitle and readIcon read attributes of whatever
 * tag the parser currently sits on.
 */
package com.talbeza.android.sh_naruto.mypage;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.episode.DailyEpisodeSelectActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * MyPageのアイテムのリストを生成するためのXMLを解析するクラス
 */
public class MyPageXmlParser {
    /**
     * Returns an empty list if the resource cannot be opened. On a parse or I/O error it logs and
     * returns the items added before the failure, and once past the null check the finally block
     * closes the parser on every path, including the early return.
     */
    static List<MyPageGridViewAdapter.MyPageGridViewItemData> parseItems(Context _context) {
        List<MyPageGridViewAdapter.MyPageGridViewItemData> items = new ArrayList<>();

        XmlResourceParser parser = null;
        try {
            parser = _context.getResources().getXml(R.xml.mypage_item);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        if (parser == null) {
            Log.e("PUBLIS", "MyPageXmlParser:parseXml fail to create adapter");
            return items;
        }

        try {
            while (true) {
                // Normally only the root tag reaches the START_TAG branch, because addItemsToList
                // advances the parser through to the root's end tag before control comes back
                // here.
                int xmlEventType = parser.next();
                // ドキュメントの終端まで続ける
                if (xmlEventType == XmlPullParser.END_DOCUMENT) {
                    return items;
                }
                // 開始タグのみ検出する
                if (xmlEventType == XmlPullParser.START_TAG) {
                    addItemsToList(_context, parser, items);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:parseXml catch XmlPullParserException : " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:parseXml catch IOException : " + e.getMessage());
        } finally {
            parser.close();
        }
        return items;
    }

    /**
     * 引数の{@link XmlResourceParser}のタグに基づき、引数の{@link List}にタグの属性から生成した
     * {@link MyPageGridViewAdapter.MyPageGridViewItemData}を追加する
     * パース対象のファイルの構造は以下の通りになっている。
     * <pre>
     * {@code
     * <MyPage>
     *     <MenuCategory />
     *     <MenuItem>
     *         <process />
     *             .
     *             .
     *             .
     *         <process />
     *     </MenuItem>
     *     .
     *     .
     *     .
     *     <MenuItem>
     *         <process />
     *             .
     *             .
     *             .
     *         <process />
     *     </MenuItem>
     * </MyPage>
     * }
     * </pre>
     * 開始タグはこのメソッドの呼び出し前に検出されており、同じ名前の終了タグを検出するまで以下の処理を続ける。
     * <ul>
     * <li>{@code <MenuCategory />}を検出したら{@link MyPageGridViewAdapter.ItemType#CATEGORY}の
     * {@link MyPageGridViewAdapter.MyPageGridViewItemData}を生成して引数の{@link List}に追加する</li>
     * <li>{@code <MenuItem>}を検出したら{@link #addItemTagItemsToList(Context, XmlResourceParser, List)}
     * で{@code <MenuItem>、</MenuItem>}に囲まれた範囲の処理を行う。</li>
     * <li>終了タグを検出したら処理を終える</li>
     * <li>それ以外のタグを検出した場合は何もしない</li>
     * </ul>
     */
    private static void addItemsToList(Context _context, XmlResourceParser _parser,
                                       List<MyPageGridViewAdapter.MyPageGridViewItemData> _itemDataList) {
        try {
            // Precondition: the caller has just seen a start tag and has not advanced, so getName
            // below gives the tag whose end tag stops the loop.
            int xmlEventType = _parser.getEventType();
            if (xmlEventType != XmlPullParser.START_TAG) {
                throw new IllegalStateException("MyPageXmlParser:addMyPageGridViewItemDataToList event type of parser is invalid : "
                        + xmlEventType);
            }

            String startingItemTagName = _parser.getName();
            while (true) {
                xmlEventType = _parser.next();
                // getName is null for text events, so the check below calls equals on the non-null
                // start name, never on this value.
                String parsingTagName = _parser.getName();
                if (xmlEventType == XmlPullParser.END_TAG && startingItemTagName.equals(parsingTagName)) {
                    // startingItemTagNameと同じ終了タグが見つかったら終了
                    return;
                }
                // Tags other than MenuCategory and MenuItem, and their children, are stepped over
                // one event at a time without building anything.
                if (xmlEventType == XmlPullParser.START_TAG) {
                    // 開始タグを検出した
                    // 該当するタグ名をparsingTagNameから取得し、検出したタグに応じた処理へ分岐する
                    if (parsingTagName.equals("MenuCategory")) {
                        // MenuCategoryタグを検出

                        MyPageGridViewAdapter.MyPageGridViewItemData dataToAdd = new MyPageGridViewAdapter.MyPageGridViewItemData(
                                MyPageGridViewAdapter.ItemType.CATEGORY, readTitle(_context, _parser), null, null, readIcon(_context, _parser));
                        // A category carries only its title and icon, read from the MenuCategory
                        // tag itself; its class and data slots are null.
                        _itemDataList.add(dataToAdd);
                    } else if (parsingTagName.equals("MenuItem")) {
                        // MenuItemタグを検出
                        addItemTagItemsToList(_context, _parser, _itemDataList);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            // Errors are logged and not rethrown, so control returns to parseItems with the items
            // added so far still in the list.
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataToList catch XmlPullParserException : " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataToList catch IOException : " + e.getMessage());
        }
    }

    /**
     * 引数の{@link XmlResourceParser}のタグに基づき、引数の{@link List}に{@code <process ... />}タグの属性から生成した
     * {@link MyPageGridViewAdapter.MyPageGridViewItemData}を追加する
     * 以下のような{@code <MenuItem>}タグを検出する前提で処理を行う。
     * <pre>
     * {@code
     *     <MenuItem>
     *         <process ... />
     *         <process ... />
     *         .
     *         .
     *         .
     *         <process ... />
     *     </MenuItem>}
     * </pre>
     * この処理を以下の順で行う。
     * <ol>
     * <li>XMLから「title」属性から{@link java.lang.String}の値を取得する</li>
     * <li>XMLから「icon」属性から{@code int}の値を取得する</li>
     * <li>タグが{@code <process ... />}だったら{@link #createProcessItemData(String, Context, AttributeSet, int)}で
     * {@link MyPageGridViewAdapter.MyPageGridViewItemData}を生成して{@code _itemDataList}に追加する</li>
     * <li>それ以外はnextする</li>
     * <li>対応する終了タグを検出したら処理を終了する</li>
     * </ol>
     */
    private static void addItemTagItemsToList(Context _context, XmlResourceParser _parser,
                                              List<MyPageGridViewAdapter.MyPageGridViewItemData> _itemDataList) {

        try {
            int xmlEventType = _parser.getEventType();
            if (xmlEventType != XmlPullParser.START_TAG) {
                throw new IllegalStateException(
                        "MyPageXmlParser:addMyPageGridViewItemDataFromItemTagToList event type of parser is invalid : "
                        + xmlEventType);
            }

            // Title and icon come from the MenuItem tag itself and must be read now, before next()
            // moves the parser away; every process child shares them. For example, a MenuItem with
            // three process children adds three items with the same title and icon but each with
            // its own type and data.
            String title = readTitle(_context, _parser);
            int icon = readIcon(_context, _parser);

            // 以下では<MenuItem>内のXMLを読み込む

            // 終了タグの確認のためにタグ名を取得する
            String startingItemTagName = _parser.getName();
            while (true) {
                xmlEventType = _parser.next();
                String parsingTagName = _parser.getName();
                if (xmlEventType == XmlPullParser.END_TAG && startingItemTagName.equals(parsingTagName)) {
                    // startingItemTagNameと同じ終了タグが見つかったので終了
                    break;
                }

                // Only process start tags build items; a process tag with none of the requested
                // attributes still yields an item, with type NONE, a null class and an empty data
                // map.
                if (xmlEventType == XmlPullParser.START_TAG && parsingTagName.equals("process")) {
                    // <process ... /> を検出
                    MyPageGridViewAdapter.MyPageGridViewItemData processItemToAdd =
                            createProcessItemData(title, _context, Xml.asAttributeSet(_parser), icon);
                    _itemDataList.add(processItemToAdd);
                    continue;
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataFromItemTagToList catch XmlPullParserException : " +
                    e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataFromItemTagToList catch IOException : " +
                    e.getMessage());
        }
    }

    /**
     * 引数から返り値である{@link MyPageGridViewAdapter.MyPageGridViewItemData}のインスタンスを生成する
     */
    private static MyPageGridViewAdapter.MyPageGridViewItemData createProcessItemData(String _title, Context _context, AttributeSet _attributeSet,
                                                                                      int _icon) {
        // These constants are positions in androidStyleableArray, not attribute ids:
        // TypedArray.getIndex returns the position of the requested attribute, which is what the
        // switch matches, so the constants and the array must stay in the same order.
        final int ANDROID_NS_PROCESS_INDEX = 0;
        final int ANDROID_NS_DATA_INDEX = 1;
        final int ANDROID_NS_TARGETCLASS_INDEX = 2;
        final int ANDROID_TITLE_INDEX = 3;
        final int ANDROID_NS_ICON_INDEX = 4;
        final int NAMESPACE_AUTO_NS_INDEX = 5;
        final int[] androidStyleableArray = {
                android.R.attr.process,
                android.R.attr.data,
                android.R.attr.targetClass,
                android.R.attr.title,
                android.R.attr.icon,
                R.attr.offline};

        TypedArray ta = _context.obtainStyledAttributes(_attributeSet, androidStyleableArray);
        MyPageGridViewAdapter.ItemType type = MyPageGridViewAdapter.ItemType.NONE;
        Map<String, Object> data = new HashMap<>();
        Class<?> clazz = null;

        // getIndexCount counts only attributes actually present on the tag, so absent ones are
        // never visited and keep their defaults: type NONE, clazz null, no map entry.
        final int length = ta.getIndexCount();
        for (int i = 0; i < length; i++) {
            final int attr = ta.getIndex(i);
            // Every attribute is first read as a string; the data case may replace it with a
            // resource id.
            Object dataObject = ta.getString(attr);
            switch (attr) {
                case ANDROID_NS_PROCESS_INDEX: {
                    if (dataObject == null) {
                        Log.e("PUBLIS", "MyPageXmlParser:convertProcessAttrToItemType process attribute is null");
                        type = MyPageGridViewAdapter.ItemType.NONE;
                    } else {
                        String process = (String) dataObject;
                        // For example process="get_version_number" gives SHOW_VERSION and "intent"
                        // gives START_ACTIVITY; any other value is logged and gives NONE.
                        if (process.equals("intent")) {
                            // 遷移のみ
                            type = MyPageGridViewAdapter.ItemType.START_ACTIVITY;
                        } else if (process.equals("initializeSetting")) {
                            // 設定の初期化処理
                            type = MyPageGridViewAdapter.ItemType.INITIALIZE_PREFERENCE;
                        } else if (process.equals("get_version_number")) {
                            // バージョン表示
                            type = MyPageGridViewAdapter.ItemType.SHOW_VERSION;
                        } else {
                            Log.e("PUBLIS", "MyPageXmlParser:convertProcessAttrToItemType non-supported process attribute : "
                                    + dataObject);
                            type = MyPageGridViewAdapter.ItemType.NONE;
                        }
                    }
                    break;
                }
                case ANDROID_NS_TARGETCLASS_INDEX:
                    try {
                        // A name that cannot be loaded is logged and leaves clazz null, so the
                        // item has no target class.
                        clazz = Class.forName((String) dataObject);
                        // Compared by canonical name; only DailyEpisodeSelectActivity gets the
                        // extra KEY_ADD_FRAGMENT entry, set to SERIES_CHANGE.
                        if (clazz.getCanonicalName().equals(DailyEpisodeSelectActivity.class.getCanonicalName())) {
                            data.put("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
                        }
                    } catch (ClassNotFoundException e) {
                        // 該当する名前のクラスが存在しない場合はスルーする
                        e.printStackTrace();
                    }
                    break;
                case ANDROID_NS_DATA_INDEX: {
                    // If data references a resource, its positive id replaces the string and the
                    // map holds an Integer; a plain string gives -1 here, fails the test and stays
                    // a String.
                    int resId = ta.getResourceId(attr, -1);
                    if (resId > 0) {
                        dataObject = resId;
                    }
                    data.put("data", dataObject);
                    break;
                }
                case ANDROID_NS_ICON_INDEX: {
                    // icon here, and offline below, are stored as resource ids, -1 when the value
                    // is not a reference.
                    data.put("icon", ta.getResourceId(attr, -1));
                    break;
                }
                case NAMESPACE_AUTO_NS_INDEX: {
                    data.put("offline", ta.getResourceId(attr, -1));
                    break;
                }
                case ANDROID_TITLE_INDEX: {
                    data.put("title", dataObject);
                    break;
                }
                default:
                    Log.e("PUBLIS", "MyPageXmlParser:createProcessMyPageGridViewItemData invalid TypedArray index : " + attr);
            }
        }
        // Recycled only after the loop, since every read above goes through ta.
        ta.recycle();

        // The item's title and icon are the MenuItem's, passed in; the process tag's own title and
        // icon go only into the data map.
        return new MyPageGridViewAdapter.MyPageGridViewItemData(type, _title, clazz, data, _icon);
    }

    /**
     * Reads android:title from the tag the parser currently sits on; the result is null when the
     * tag has no title.
     */
    private static String readTitle(Context _context, XmlResourceParser _parser) {
        final int[] androidStyleableArray = {android.R.attr.title};
        TypedArray ta = _context.obtainStyledAttributes(Xml.asAttributeSet(_parser), androidStyleableArray);
        String title = ta.getString(0);
        ta.recycle();

        return title;
    }

    /**
     * Reads android:icon from the current tag as a resource id, or -1 when it is missing or not a
     * reference.
     */
    private static int readIcon(Context _context, XmlResourceParser _parser) {
        final int[] androidStyleableArray = {android.R.attr.icon};
        TypedArray ta = _context.obtainStyledAttributes(Xml.asAttributeSet(_parser), androidStyleableArray);
        int iconResId = ta.getResourceId(0, -1);
        ta.recycle();

        return iconResId;
    }
}
