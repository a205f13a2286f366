package com.talbeza.netad;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_naruto.common.MGConnectionManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * HTTP client that loads ads and passes them to the handler.
 */
public class NetAdRestClient implements Runnable {

  /**
   * Set by fetchStream before each connection; processMessage calls abort() and clears it before
   * handling any message other than a cached ad.
   */
  interface InlineAbortInterface {
    void abort();
  }

  // ----------------------------------
  // types
  // ----------------------------------


  enum ContentType {
    XML, JSON
  }

  // ----------------------------------
  // context objects
  // ----------------------------------

  /**
   * used for ad parsing.
   */
  private final Context context;

  /**
   * used for message process.
   */
  private final Handler handler;

  /**
   * listener for the ad.
   */
  private final AdListener listener;

  // ----------------------------------
  // parameters
  // ----------------------------------

  private Ad.EnhancedCreateJsonAd createJsonAd = null;

  /**
   * query that is send to server & use for cache key.
   */
  private final String cacheKey;

  /**
   * interface to interrupt current connection.
   */
  private volatile InlineAbortInterface inlineAbort = null;

  /**
   * flag for stopping the currently running task.
   */
  private volatile boolean cancelled = false;

  /**
   * buffer size.
   */
  private volatile int bufferSize = 1024;

  /**
   * whether or not to use cache.
   */
  private volatile boolean cacheEnabled = true;

  /**
   * When set, replaces the hashSource of every ad parsed after this point.
   */
  private volatile String queryOverride = null;

  /**
   * content type
   */
  private static final ContentType contentType = ContentType.JSON;

  private static final Xml.Encoding encoding = Xml.Encoding.UTF_8;

  // ----------------------------------
  // constructor
  // ----------------------------------

  /**
   * Constructor of {@link NetAdRestClient} class.
   *
   * @param context a {@link Context} object.
   * @param handler a {@link Handler} object.
   * @param listener a {@link AdListener} object.
   */
  public NetAdRestClient(final Context context, final Handler handler,
      final AdListener listener) {
    this.context = context;
    this.handler = handler;
    this.listener = listener;
    switch (contentType){
    case XML:
      break;
    case JSON:
      break;
    default:
      break;
    }
    switch (encoding) {
    case UTF_8:
      break;
    default:
      break;
    }
    // Read once, here. It is the request query, the key of the cached Ad in Config, and the URL
    // prefix used when no ad is cached yet.
    this.cacheKey = AdManager.getCustomParameter();
  }

  public NetAdRestClient(final Context context, final Handler handler,
      final AdListener listener, Ad.EnhancedCreateJsonAd createJsonAd) {
      // The three-argument constructor leaves createJsonAd null; it is passed unchanged to
      // Ad.parseAd.
      this(context, handler, listener);
      this.createJsonAd = createJsonAd;
  }

  // ----------------------------------
  // runnable implementation
  // ----------------------------------


  /**
   * dispatch the message.
   *
   * @param message a {@link Message} object.
   */
  public final void dispatchMessage(final Message message) {
    // An OutOfMemoryError raised while handling a message is caught here and does not leave the
    // Handler.
    try {
      processMessage(message);
    } catch (final OutOfMemoryError e) { // When caught OutOfMemoryError
      Config.getInstance().getValue("OutOfMemoryErrorListener");
    }
  }

  /**
   * handle the message.
   *
   * @param message a {@link Message} object.
   */
  private void processMessage(final Message message) {
    // A null message only signals readiness; the open connection is left running.
    if (message == null) {
      NetAd.isReady();
      return;
    }

    // Once cancelled, no message is acted on, and the abort hook is left in place.
    if (this.cancelled) {
      return;
    }
    NetAd.isReady();

    // stop current connection.
    if (this.inlineAbort != null && !(message.what == 1 && message.arg1 == 0)) {
      this.inlineAbort.abort();
      this.inlineAbort = null;
    }

    // ad received. display it try getting next ad.
    if (message.what == 1) {
      // Sent by sendAd with obj holding the Ad and arg1 set to 1 for a fresh download or 0 for a
      // cached copy. Only a fresh ad schedules the next refresh, so the cached ad shown first does
      // not start a second timer.
      final Ad ad = (Ad)message.obj;
      if (ad != null && ad.checkPackageName(context)) {
        listener.onAdLoaded(ad);
      }
      if (message.arg1 != 0) {
        scheduleRetry();
        listener.onRequestFinished();
      }
      return;
    }

    // try getting ad immediately.
    if (message.what == 2) {
      // Posted by scheduleRetry after the refresh interval. Either result of requestAd ends
      // handling here.
      if (listener.requestAd()) {
        return;
      }
      return;
    }

    // no ad obtained, try getting ad at the next interval.
    if (message.what == -1) {
      // Posted by notifyFailure. The next attempt is scheduled, as after a fresh ad.
      listener.onRequestFinished();
      scheduleRetry();
      return;
    }

    // log error message if message receive fails.
    Log.e("PUBLIS", "unknown handle message.");
  }

  /**
   *
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    try {

      final Config config = Config.getInstance();

      // The cached ad goes out with finished false, so something is shown before the network
      // request, and no retry is scheduled for it.
      synchronized (this) {
        // using cache invoke ad immediately.
        final Ad cachedAd = (Ad)config.getValue(this.cacheKey);
        if (cachedAd != null) {
          sendAd(cachedAd, false);
        }
      }

      // acquire a common lock for Ad request
      synchronized (NetAdRestClient.class) {

        // cancelled flag is for stopping currently running task.
        if (this.cancelled) {
          // Checked again after taking the class lock, because another client's request may have
          // held it for a long time.
          return;
        }

        // Runs under the class-wide lock, so ad requests from all clients run one at a time.
        loadAd();
      }
    } catch (final OutOfMemoryError e) {
      // When caught OutOfMemoryError
      Config.getInstance().getValue("OutOfMemoryErrorListener");
      notifyFailure();
    }
  }

  // ----------------------------------
  // body
  // ----------------------------------

  /**
   *
   * @return boolean
   */
  private boolean loadAd() {
    final Config config = Config.getInstance();

    // fetch ad resource
    final String responseText = fetchString(this.cacheKey, getUrl());

    // Null means the fetch failed or the status was not 2xx.
    if (responseText == null) {
      notifyFailure();
      return false;
    }

    // parse resource
    Ad ad;
    // contentType is a static final JSON, so only this branch runs.
    if (contentType == ContentType.JSON){
      ad = Ad.parseAd(context, this.cacheKey, responseText, createJsonAd);
    } else if (contentType == ContentType.XML){
    	ad = Ad.empty(); // not support.
    } else {
      Log.e("PUBLIS", "Unknown content type.");
      notifyFailure();
      return false;
    }

    NetAd.isReady();

    if (ad == null) {
      notifyFailure();
      return false;
    }

    if (this.queryOverride != null){
        ad.hashSource = this.queryOverride;
    }

    // get ad drawables
    if (ad.adType != Ad.AdType.HTML && ad.adType != Ad.AdType.STANDARD){
        if (ad.imageUrl != null) {
            String cachedImageHash = null;
            final Ad cachedAd = (Ad)config.getValue(this.cacheKey);
            if (cachedAd != null && cachedAd.imageUrl != null){
            	cachedImageHash = Uri.parse(cachedAd.imageUrl).getQueryParameter("u");
            }
            final String imageHash = Uri.parse(ad.imageUrl).getQueryParameter("u");
            InputStream is;
            boolean needSaveToCache = false;
            // Download when no cached image exists, when caching is off, when the old image URL
            // has no "u" parameter, or when "u" changed. For example, ...?u=a cached and ...?u=b
            // new gives a download. A null new "u" never equals the old one.
            boolean needDownload = !(cachedAd != null) || !cachedAd.hasImage(); // キャッシュが存在しない場合にダウンロード
            needDownload = needDownload || !this.cacheEnabled; // cacheEnabledがfalseの場合は、キャッシュの有無に関わらずダウンロードする。
            needDownload = needDownload || cachedImageHash == null; // ハッシュ値がとれない場合は常にダウンロードする。
            needDownload = needDownload || (cachedImageHash != null && !cachedImageHash.equals(imageHash)); // ハッシュの値が更新された場合に再ダウンロード
            is = fetchStream(ad.imageUrl, this.getUrl(), needDownload);
            System.gc();
            if (is != null) {
              boolean isStored = ad.saveToCache(is);
              try {
            	  is.close();
              } catch (IOException e) {
            	  e.printStackTrace();
              }
              needSaveToCache = isStored;
              is = null;
              System.gc(); // saveToCache処理のダウンロードメモリーGCを走らせる。
            }
            // This path sends a failure message, so the next attempt is scheduled from the
            // handler.
            if (needDownload && !needSaveToCache) { //広告画像イメージが取れるはずなのに、取れなかった場合
                notifyFailure();
                return false;
            }
        }
    }
    // obtained successfully.

    NetAd.isReady();

    // With caching off, later runs find no cached ad, and getUrl falls back to cacheKey.
    if (this.cacheEnabled) {
      config.putValue(this.cacheKey, ad);
    }

    // finished true makes the handler schedule the next refresh.
    sendAd(ad, true);

    NetAd.isReady();

    return true;
  }

  /**
   * remove messages on the queue of {@link #handler}.
   *
   * @param what a {@link int} object.
   */
  private void cancelMessages(final int what) {
    // Removing earlier messages of this kind keeps at most one of them queued.
    if (this.handler.hasMessages(what)) {
      this.handler.removeMessages(what);
    }
  }

  /**
   * notify the handler that no ad was obtained.
   */
  private void notifyFailure() {
    cancelMessages(-1);

    // cancelled flag is for stopping currently running task.
    if (this.cancelled) {
      return;
    }

    final Message msg = new Message();
    msg.what = -1;
    this.handler.sendMessage(msg);
  }

  /**
   * schedules downloading new Ad.
   */
  private void scheduleRetry() {
    cancelMessages(2);

    // cancelled flag is for stopping currently running task.
    if (this.cancelled) {
      return;
    }

    final Message msg = this.handler.obtainMessage(2);
    msg.what = 2;
    // The interval is multiplied by 1000 into the milliseconds sendMessageDelayed expects. For
    // example, 30 gives 30000.
    final long delay = this.listener.getRefreshInterval() * 1000;
    this.handler.sendMessageDelayed(msg, delay);
  }

  /**
   * pass the downloaded Ad to the handler.
   *
   * @param ad a {@link Ad} object.
   * @param finished boolean
   */
  private void sendAd(final Ad ad, final boolean finished) {
    // An ad not yet delivered is replaced by this one.
    cancelMessages(1);

    // cancelled flag is for stopping currently running task.
    if (this.cancelled) {
      return;
    }

    final Message msg = new Message();
    msg.what = 1;
    msg.arg1 = finished == true ? 1 : 0;
    msg.obj = ad;
    this.handler.sendMessage(msg);
  }

  /**
   * get a file via http.
   *
   * @param url a {@link String} object.
   * @param prefix	a {@link String} object.
   * @param refresh boolean
   * @return {@link InputStream} object.
   */
  private InputStream fetchStream(final String url, final String prefix,
      final boolean refresh) {

	// State is stored per prefix. For example, prefix "p" gives the keys "pCookieStore" and
	// "plastModified".
	String cookieStoreKey = prefix + "CookieStore";
    String lastModifiedKey = prefix + "lastModified";
    // With refresh, no stored Last-Modified value is passed, so the server is asked for a full
    // response.
    String prevLastModified = refresh == true ? null :
      (String)Config.getInstance().getValue(lastModifiedKey);

    Config config = Config.getInstance();

    try {

      // Installed before connecting, so processMessage can reset the connection while it is in
      // progress.
      this.inlineAbort = new InlineAbortInterface() {
        @Override
        public final void abort() {
          MGConnectionManager.resetStateOne();
        }
      };
      MGConnectionManager.addCookies(getCookieStore(cookieStoreKey));
      MGConnectionManager.MGResponse response = MGConnectionManager.connectGetWithTimeout(url, prevLastModified, true, false, 60000, 60000);
      // A null response becomes an empty one, so the status check below needs no null test.
      if(response == null) response = new MGConnectionManager.MGResponse();
      final int responseCode = response.statusCode;

      NetAd.isReady();

      // Only 2xx stores Last-Modified and cookies and returns the body. Any other code, including
      // 304, gives null.
      if (200 <= responseCode && responseCode < 300) {
        final String lastModified = response.lastModified;
        // Last-Modifiedの設定
        if( lastModified != null) {
          config.putValue(lastModifiedKey, lastModified);
        }
        // クッキーの設定
        if( response.cookies != null) {
            config.putValue(cookieStoreKey, response.cookies);
        }

    	if (response.body != null){

    	  return new ByteArrayInputStream(response.body);
    	}
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * get a string via http.
   *
   * @param url a {@link String} object.
   * @param prefix a {@link String} object.
   * @return {@link String} object.
   */
  private String fetchString(final String url, final String prefix) {

    // Text requests always pass refresh, so no Last-Modified value is sent for them.
    final InputStream is = fetchStream(url, prefix, true);

    if (is == null) {
      Log.e("PUBLIS", "getStringOnWeb: is = null.");
      return null;
    }
    final InputStreamReader reader = new InputStreamReader(is);
    final BufferedReader br = new BufferedReader(reader);
    StringBuilder strBuf = new StringBuilder();
    String line;
    try {
      try {
        // readLine drops line terminators, so lines are joined without separators.
        while ((line = br.readLine()) != null) {
          strBuf.append(line);
        }

      } catch (final IOException e) {

        // A read error returns the text read so far, not null.
        e.printStackTrace();
      } finally {
        br.close();
      }
    } catch (final IOException e) {
      e.printStackTrace();
    }
    return strBuf.toString();
  }

  /**
   *
   * Cookieのキーからクッキーを取得します。
   * @param cookieKey クッキーのキー
   * @return クッキーのペア(キー/値)のコレクション
   */
  private static HashMap<String, String> getCookieStore(String cookieKey) {
	  HashMap<String, String> cookieStore = null;
	  Config config = Config.getInstance();
	  try {
		  // Returns null when the key is absent or the stored value is not a HashMap.
		  cookieStore = (HashMap<String, String>) config.getValue(cookieKey);
	  } catch (final ClassCastException e) {
	      e.printStackTrace();
	  }
	  return cookieStore;
	}

  /**
   * get the key prefix of the cached ad.
   *
   * @return {@link String} object.
   */
  private String getUrl() {
    final Config config = Config.getInstance();
    // Prefers the cacheKey of the cached ad and falls back to this client's own cacheKey.
    return resolveUrl((Ad)config.getValue(this.cacheKey));
  }

  /**
   * get url of ad.
   *
   * @param ad a {@link Ad} object.
   * @return {@link String} object.
   */
  private String resolveUrl(final Ad ad) {
    if (ad != null) {
      return ad.cacheKey;
    }
    return this.cacheKey;
  }

  /**
   * skip() loops because a single skip may cover fewer bytes than asked. It stops when a call
   * returns 0, which avoids spinning at end of stream.
   */
  class PatchInputStream extends FilterInputStream {
	  protected PatchInputStream() {
    super(null);
  }

  @Override
  public long skip(final long byteCount) throws IOException {
    long skipped = 0;
           long next;
    while (skipped < byteCount) {
             next = in.skip(byteCount - skipped);
      if (next == 0) {
        break;
      }

           skipped += next;
         }
    return skipped;
  } }
}
