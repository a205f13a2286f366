/*
 * Fetches an RSS feed on a background thread, parses its <item> elements into RSSTextView.RssItem
 * objects, saves them through RSSItemCache and passes the HTTP status code to a listener on the
 * main thread. The constructor builds the request URL and installs the caller's list as the static
 * items list that parseItems clears and refills. Both touch that list only under the
 * RssParserTask.class lock. doInBackground runs requestFeed, which parses and stores only a
 * successful response, and onPostExecute then hands the status code to the listener if one is set.
 */
package com.talbeza.android.sh_naruto.news;

import android.os.AsyncTask;
import android.util.Xml;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RssParserTask extends AsyncTask<Void, Void, Integer> {

    private final String requestUrl;
    private final String deviceId;

    /**
     * Shared by every instance: the list given to the most recent constructor is the one
     * parseItems fills and returns, so all tasks write into the same list object.
     */
    private static ArrayList<RSSTextView.RssItem> items;

    /**
     * Read on the main thread in onPostExecute; while it holds null the status code is dropped.
     */
    final AtomicReference<AsyncTaskListener<Integer>> listener = new AtomicReference<>(null);
    /**
     * Cleared at the start of each requestFeed; once set true the response is neither parsed nor
     * saved, though its status code is still returned.
     */
    final AtomicBoolean abortRequested = new AtomicBoolean(false);

    interface AsyncTaskListener<T> {
        void onResult(T result);
    }

    public RssParserTask(String baseUrl, String deviceId, ArrayList<RSSTextView.RssItem> items) {
        this.deviceId = deviceId;
        requestUrl = new StringBuilder(baseUrl)
                .append("?AID=").append("SHXM04A")
                .append("&DID=").append(this.deviceId)
                .append("&AVER=").append("2.1.6")
                .toString();
        // Taking the class lock means the list cannot be swapped while another task is inside
        // parseItems.
        synchronized (RssParserTask.class) {
            RssParserTask.items = items;
        }
    }

    @Override
    protected void onPreExecute() {
        AsyncTaskListener l = listener.get();
        if (l == null) {
            return;
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        return requestFeed();
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (listener.get() != null) {
            listener.get().onResult(result);
        }
    }

    /**
     * Returns the response's status code, or -1 if an exception is thrown before a response is
     * read; IO, parser and state exceptions are printed and not propagated.
     */
    private Integer requestFeed() {
        int responseCode = -1;

        try {
            abortRequested.set(false);
            String ifModifiedSince = RSSItemCache.getLastModified();
            {
                // キャッシュが空のときは差分取得せず全件取得する
                if (RSSItemCache.reloadItems().isEmpty()) {
                    ifModifiedSince = null;
                }
            }
            MGConnectionManager.MGResponse response = MGConnectionManager.connectGetWithTimeout(requestUrl, ifModifiedSince, false, false, -1, -1);
            // A null response is replaced by an empty MGResponse so statusCode and body can be
            // read; the code returned is then that object's default.
            if (response == null) {
                response = new MGConnectionManager.MGResponse();
            }
            responseCode = response.statusCode;
            // Only 200 to 299 with a body are processed: a 304 or 404, for example, is returned as
            // is and leaves the cache untouched.
            if (!abortRequested.get() && !isCancelled() && 200 <= responseCode && responseCode < HttpURLConnection.HTTP_MULT_CHOICE && response.body != null) {
                // Parsing comes before setLastModified, so a parse exception leaves both the
                // stored last-modified value and the cached items as they were.
                ArrayList<RSSTextView.RssItem> array = parseItems(new ByteArrayInputStream(response.body));
                if (response.lastModified != null) {
                    RSSItemCache.setLastModified(response.lastModified);
                }
                RSSItemCache.saveItems(array);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    /**
     * Walks the pull-parser events once, building one RssItem per <item> and adding it to the
     * shared list at </item>; child tags are read only after an <item> has started. The class lock
     * is held for the whole walk so no other task clears or replaces the list mid-parse.
     */
    private static ArrayList<RSSTextView.RssItem> parseItems(InputStream is) throws IOException, XmlPullParserException, SocketException {
        //RSSアイテムを保持
        RSSTextView.RssItem rssItem = null;
        synchronized (RssParserTask.class) {
            items.clear();

            // パーサーの生成
            XmlPullParser mPullParser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the XML declaration or the
            // stream.
            mPullParser.setInput(is, null);

            // 最初のイベントの取得
            int eventType = mPullParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Lowercasing makes matching case-insensitive, so the RSS tag pubDate
                        // matches "pubdate" below.
                        String tagName = mPullParser.getName().toLowerCase();

                        // <item>の開始
                        if (tagName.equals("item")) {
                            rssItem = new RSSTextView.RssItem();
                        } else if (rssItem != null) {
                            // <item>内にある<title>の抜き取り
                            if (tagName.equals("title")) {
                                // The label is taken from the raw title before formatTitle
                                // rewrites it. Swapping these lines would pass the formatted title
                                // to extractBracketed.
                                rssItem.title = mPullParser.nextText();
                                rssItem.titleLabel = RSSTextView.RssItem.extractBracketed(rssItem.title);
                                rssItem.title = RSSTextView.RssItem.extractAfterBracket(rssItem.title);
                            }
                            // <description>の抜き取り
                            else if (tagName.equals("description")) {
                                // nextText reads the element's text and leaves the parser on that
                                // element's end tag, so the following next() moves past it.
                                rssItem.body = mPullParser.nextText();
                            }
                            // <link>の抜き取り
                            else if (tagName.equals("link")) {
                                rssItem.link = mPullParser.nextText();
                            }
                            // <pubdate>の抜き取り
                            else if (tagName.equals("pubdate")) {
                                rssItem.pubDate = mPullParser.nextText();
                            }
                            // <author>の抜き取り
                            else if (tagName.equals("author")) {
                                rssItem.extra = mPullParser.nextText();
                            }
                            // <category>の抜き取り (article, get_coin, notification or a PV)
                            else if (tagName.equals("category")) {
                                rssItem.category = mPullParser.nextText();
                            }
                            // <guid>の抜き取り
                            else if (tagName.equals("guid")) {
                                rssItem.itemKey = mPullParser.nextText();
                            }
                        }
                        break;
                    case XmlPullParser.TEXT:
                        break;
                    case XmlPullParser.END_TAG:
                        String name = mPullParser.getName().toLowerCase();

                        if (name.equals("item")) {
                            // The current RssItem reference is added as is; a new object is
                            // created only at the next <item>.
                            items.add(rssItem);
                        }
                        break;
                }
                eventType = mPullParser.next();
            }
            return items;
        }
    }

}
