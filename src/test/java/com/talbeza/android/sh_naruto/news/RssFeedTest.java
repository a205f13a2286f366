/*
 * Runs RssParserTask against a local JDK HttpServer serving a two-item RSS feed, then checks the
 * parsed items held in RSSItemCache, the conditional refetch, and how the news list handles a tap.
 * The handler records each request's query and If-Modified-Since header. Whenever that header is
 * present it answers 304; otherwise it answers 200 with a Last-Modified header. The first fetch
 * therefore fills the cache, and the second proves the stored date was sent back. The test ends by
 * opening NewsListActivity on that same cache.
 */
package com.talbeza.android.sh_naruto.news;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.JobTestSupport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The feed is fetched with the app id and device id, parsed (title label, category, guid)
 * and cached; a later fetch sends If-Modified-Since and a 304 keeps the cache; the news list opens a tapped article.
 */
@RunWith(RobolectricTestRunner.class)
public class RssFeedTest {

    /**
     * The first item has a bracketed prefix in its title and the article category; the second has
     * the pv category. Splitting the cache therefore yields exactly one item in each group.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><title>[Info] New series</title><description>A new series starts.</description><link>https://store.bookshop.example/a/1</link>"
            + "<pubDate>Mon, 14 Dec 2026 10:00:00 +0900</pubDate><author>Editor</author><category>article</category><guid>g1</guid></item>"
            + "<item><title>Trailer</title><description>Watch it.</description><link>https://www.youtube.com/watch?v=abc</link>"
            + "<pubDate>Sun, 13 Dec 2026 10:00:00 +0900</pubDate><category>pv</category><guid>g2</guid></item>"
            + "</channel></rss>";

    private HttpServer server;
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free port; fetch reads it back from getAddress, so the
        // URL always matches the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/articles/feed.rss", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                synchronized (requests) {
                    // The handler runs on the server's own thread, so additions to the shared
                    // request list are made under its lock.
                    requests.add(exchange.getRequestURI().getQuery() + " since=" + since);
                }
                if (since != null) {
                    // Any If-Modified-Since value gets a 304 with no body (length -1), whatever
                    // its content. That is enough to show the client sent its cached date.
                    exchange.sendResponseHeaders(304, -1);
                    exchange.close();
                    return;
                }
                byte[] body = FEED.getBytes("UTF-8");
                exchange.getResponseHeaders().add("Last-Modified", "Mon, 14 Dec 2026 01:00:00 GMT");
                // The exact byte length is declared because the whole body is written in one piece
                // and then closed.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Runs one fetch and returns the code the listener received, or 0 if the listener was never
     * called.
     */
    private int fetch() throws Exception {
        final int[] code = {0};
        RssParserTask task = new RssParserTask("http://127.0.0.1:" + server.getAddress().getPort() + "/articles/feed.rss",
                "DID1", RSSItemCache.getAllItems());
        task.listener.set(new RssParserTask.AsyncTaskListener<Integer>() {
            @Override
            public void onResult(Integer result) {
                code[0] = result;
            }
        });
        task.execute();
        // get blocks for up to 20 seconds until the background work ends. The main looper is then
        // idled so the callback posted there runs before code[0] is read.
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    @Test
    public void feedIsParsedCachedAndNotFetchedAgainWhenUnchanged() throws Exception {
        assertEquals(200, fetch());
        // The query carries the task's fixed app parameters plus the device id given to it.
        // since=null shows the first request carried no cache date.
        assertEquals("AID=SHXM04A&DID=DID1&AVER=2.1.6 since=null", requests.get(0));

        ArrayList<RSSTextView.RssItem> cached = RSSItemCache.reloadItems();
        assertEquals(2, cached.size());
        RSSTextView.RssItem first = cached.get(0);
        // The bracketed prefix is removed from the title, the guid becomes itemKey, and the
        // description becomes the body.
        assertEquals("New series", first.title);
        assertEquals("article", first.category);
        assertEquals("g1", first.itemKey);
        assertEquals("A new series starts.", first.body);
        // splitItems must run before the article and other lists are read. It sends the article
        // item to one list and the pv item to the other.
        RSSItemCache.splitItems();
        assertEquals(1, RSSItemCache.getArticleItems().size());
        assertEquals("pv", RSSItemCache.getOtherItems().get(0).category);

        // The second request carries the first response's Last-Modified value. The 304 leaves both
        // cached items in place, as the reload shows.
        assertEquals(304, fetch());
        assertEquals("AID=SHXM04A&DID=DID1&AVER=2.1.6 since=Mon, 14 Dec 2026 01:00:00 GMT", requests.get(1));
        assertEquals(2, RSSItemCache.reloadItems().size());

        // The news list shows the cached article; a tap opens it.
        JobTestSupport.app();
        // The list is built from the cache filled by the fetches above, so this step depends on
        // them having run.
        NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        ListView list = news.findViewById(R.id.news_pv_list);
        // Clicking with a freshly built row view fires the list's item listener the way a tap on
        // row 0 would.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebView article = news.findViewById(R.id.webview_with_footer_webview);
        // The shadow remembers the URL last handed to the web view, which must be the first item's
        // link.
        assertEquals("https://store.bookshop.example/a/1", shadowOf(article).getLastLoadedUrl());
    }
}
