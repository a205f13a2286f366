/*
 * Static HTTP client for the app's server API. Most connect methods build a URL or form body from
 * their arguments and pass it to a retry layer. That layer calls a wrapper which refuses the main
 * thread and picks the HTTP or HTTPS routine by URL prefix. Those routines set headers, send the
 * shared cookie store, read status, headers and body into an MGResponse, and turn the status into
 * a string error code such as "000", "L02" or "H504", which the tables further down convert to and
 * from integers. Shared state is the cookie store, the server-available flag, the saved
 * maintenance page and the database manager used for ETags, guarded by cookieLock,
 * connectionStateLock, the class monitor and volatile access respectively.
 */
package com.talbeza.android.sh_naruto.common;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.talbeza.android.sh_naruto.common.connect.AuthConnect;
import com.talbeza.android.sh_naruto.util.DebugUtils;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.talbeza.android.util.DateUtils;
import com.talbeza.android.util.ScreenUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

public class MGConnectionManager {
	/**
	 * Endpoint URLs are built once at class load. Some come from buildHttpsUrl and others from
	 * buildMirrorHttpsUrl, so which builder a constant uses is part of its address and changing it
	 * changes where requests go.
	 */
	public static final String createUserSessionPath = SLIM.buildHttpsUrl("user_sessions/create");
	public static final String createUserPath = SLIM.buildHttpsUrl("users/create");
	public static final String contentsListPath = SLIM.buildHttpsUrl("contents/list.json");
	public static final String userContentsCheckPath = SLIM.buildHttpsUrl("user_contents/check");
	public static final String lookInsidePath = SLIM.buildHttpsUrl("user_contents/look_inside");
	public static final String nextContentsPath = SLIM.buildMirrorHttpsUrl("contents/next");
	public static final String contentsV1Path = SLIM.buildHttpsUrl("api4app/v1/contents");
	public static final String freeDownloadPath = SLIM.buildHttpsUrl("api4app/v1/license_infos/free_download");
	public static final String freeDownloadCdnPath = SLIM.buildMirrorHttpsUrl("api4app/v1/license_infos/free_download_for_cdn");
	public static final String takeoverCodePath = SLIM.buildHttpsUrl("api4app/v1/users/my/takeover_code");
	public static final String takeoverPath = SLIM.buildHttpsUrl("api4app/v1/users/my/takeover");
	public static final String coinHistoriesPath = SLIM.buildHttpsUrl("api4app/v2/coin_histories");
	public static final String coinProductsPath = SLIM.buildHttpsUrl("api4app/v2/coin_products");
	public static final String coinCheckoutsPath = SLIM.buildHttpsUrl("api4app/v2/coin_checkouts");
	public static final String useOfAppEventPath = SLIM.buildHttpsUrl("api4app/v2/events/_use_of_app");
	public static final String eventsPath = SLIM.buildHttpsUrl("api4app/v2/events/");
	public static final String completionOfReadingEventPath = SLIM.buildHttpsUrl("api4app/v2/events/_completion_of_reading_content");
	/**
	 * Filled by String.format with the event id in connectEventHistories, the only method here
	 * that formats it.
	 */
	private static final String eventHistoriesFormat = SLIM.buildHttpsUrl("api4app/v2/events/%s/user_event_histories");
	public static final String alreadyAchievesPath = SLIM.buildHttpsUrl("api4app/v2/events/_completion_of_reading_content/already_achieves");
	public static final String coinsConfigPath = SLIM.buildHttpsUrl("api4app/v2/coins/config");
	private static final String worksPath = SLIM.buildHttpsUrl("api4app/v2/works");
	private static final String worksBasePath = SLIM.buildMirrorHttpsUrl("api4app/v2/works");
	public static final String serialsPath = SLIM.buildMirrorHttpsUrl("api4app/v2/serials");
	public static final String authorsPath = SLIM.buildMirrorHttpsUrl("api4app/v2/authors");
	public static final String individualSequentialDeliveryPath = SLIM.buildHttpsUrl("api4app/v1/users/my/individual_sequential_delivery");
	public static final String serialsIndividualDeliveryPath = SLIM.buildMirrorHttpsUrl("api4app/v1/serials/individual_sequential_delivery");
	public static final String ppvRightsPath = SLIM.buildHttpsUrl("api4app/v2/ppv_rights");
	private static final String ppvRentalRightsPath = SLIM.buildHttpsUrl("api4app/v2/ppv_rental_rights");
	public static final String contentsV1BasePath = SLIM.buildMirrorHttpsUrl("v1/contents");
	/**
	 * Marker substring: a GET URL containing it is treated as a v1 contents page. That page sends
	 * If-None-Match from the stored ETag, has its response ETag captured, and reports a 304 as
	 * "201" instead of "200".
	 */
	private static final String contentsV1PagePrefix = MGConnectionManager.contentsV1BasePath + "?page=";
	/**
	 * Page URL template, e.g. String.format(contentsV1PageFormat, 2, 50) gives the v1 base
	 * followed by "?page=2&per_page=50"; only URLs built from this prefix get the ETag handling.
	 */
	public static final String contentsV1PageFormat = MGConnectionManager.contentsV1PagePrefix + "%d&per_page=%d";
	public static final String contentsBasePath = SLIM.buildMirrorHttpsUrl("api4app/v2/contents");
	private static final String contentsV2PagePrefix = MGConnectionManager.contentsBasePath + "?page=";
	/**
	 * Same shape as the v1 template, but the GET routines never test for the v2 prefix, so these
	 * pages get no ETag handling.
	 */
	public static final String contentsV2PageFormat = MGConnectionManager.contentsV2PagePrefix + "%d&per_page=%d";
	public static final String serialContentsFormat = MGConnectionManager.serialsPath + "/%s/contents";
	public static final String serialContentsPageFormat = MGConnectionManager.serialContentsFormat + "?page=%d&per_page=%d";
	public static final String subContentsFormat = MGConnectionManager.contentsBasePath + "/%s/sub_contents";
	/**
	 * Takes three arguments in order: content id, page and per_page.
	 */
	public static final String issuesFormat = MGConnectionManager.contentsBasePath + "/%s/issues?page=%d&per_page=%d";
	public static final String individualDeliveriesPath = SLIM.buildMirrorHttpsUrl("api4app/v2/individual_sequential_deliveries");
	public static final String individualDeliveryContentsFormat = MGConnectionManager.individualDeliveriesPath + "/%s/contents";
	public static final String individualDeliveryContentsPageFormat = MGConnectionManager.individualDeliveryContentsFormat + "?page=%d&per_page=%d";
	public static final String myUserContentsCheckPath = SLIM.buildHttpsUrl("api4app/v1/users/my/user_contents/check");
	public static final String tagGroupTagsFormat = SLIM.buildMirrorHttpsUrl("api4app/v2/tag_groups/%s/tags");
	public static final String inquiryCategoriesPath = SLIM.buildMirrorHttpsUrl("api4app/v2/inquiry_categories");
	public static final String adStirCompletionEventPath = SLIM.buildHttpsUrl("api4app/v2/events/completion_of_jalreza_event");

	/**
	 * Set once in the static block below from the Android release and the default locale at class
	 * load; a later locale change is not reflected in requests.
	 */
	public static final String userAgent;

	private static final Object connectionStateLock = new Object(); //サーバー利用可否の排他用
	private static final Object cookieLock = new Object(); //クッキー操作時の排他用

	/**
	 * Maps a cookie name to the whole Set-Cookie string it came from, as parseSetCookies keeps it;
	 * touched only inside cookieLock and shared by every request in the process.
	 */
	private static HashMap<String, String> cookieStore = new HashMap<String, String>();

	/**
	 * Starts true in the static block; read and written only under connectionStateLock through
	 * isOffline and setServerAvailable.
	 */
	private static boolean serverAvailable;
	/**
	 * Last 503 body that contained the maintenance text, saved by handleServiceUnavailable and
	 * consumed once by getMaintenanceModeErrorString. All access goes through static synchronized
	 * methods, so it is guarded by the class monitor.
	 */
	private static String maintenanceReplyBody;
	/**
	 * Volatile so a manager set on one thread is seen by request threads; the ETag helpers
	 * dereference it, so it must be set before any v1 contents page request or storeEtag call.
	 */
	private static volatile MGDatabaseManager databaseManager;
	static {
		// Runs once at class load. The agent string embeds the OS release and locale as they are
		// then, e.g. release 9 with a Japanese locale gives "...Android 9; ja_JP; generic)...".
		Locale locale = Locale.getDefault();
		StringBuilder buf = new StringBuilder(128);
		buf.append("Mozilla/5.0 (Linux; U; Android ");
		buf.append(android.os.Build.VERSION.RELEASE);
		buf.append("; ");
		buf.append(locale.toString());
		buf.append("; ");
		buf.append("generic");
		buf.append(") like Gecko ");
		buf.append("NetFrontMagazineViewer/ ");
		buf.append(" ");
		userAgent = buf.toString();
	}
	static {
		//全HTTPS接続の既定SSLSocketFactoryを差し替える
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) { //Android4.4以前のみ
			// A failure to build the factory is only printed, leaving the platform default factory
			// in place; on versions above 4.4 nothing is replaced at all.
			try {
				HttpsURLConnection.setDefaultSSLSocketFactory(new TLSSocketFactory());
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}

		// Initial state: the server counts as available, no maintenance page is saved and no
		// database manager is set, so ETag calls fail until setDatabaseManager runs.
		serverAvailable = true;
		maintenanceReplyBody = null;
		databaseManager = null;
	}

	/**
	 * After this call, storeEtag and the ETag lookup for v1 contents pages dereference a null
	 * manager, so such requests must wait until a new manager is set.
	 */
	public static void clearDatabaseManager() {
		databaseManager = null;
	}

	public static void setDatabaseManager(MGDatabaseManager dbMan) {
		databaseManager = dbMan;
	}

	public static boolean hasStoredEtag() {
		return databaseManager.removePreferencesContaining("etag_store");
	}

	/**
	 * Stores under "etag_store" followed by the full URL, so each page and per_page combination
	 * keeps its own tag. A null url is ignored; a null etag is passed on to the manager as is.
	 */
	static void storeEtag(String url, String etag) {
		if (url == null)
			return;
		databaseManager.putStringPreference("etag_store" + url, etag);
	}

	/**
	 * Uses the same key shape as storeEtag, so the request URL must match exactly, query string
	 * included, for a stored tag to be sent.
	 */
	private static String getEtag(String url) {
		return databaseManager.getStringPreference("etag_store" + url);
	}

	/**
	 * Only static members are used; the private constructor prevents instances.
	 */
	private MGConnectionManager() {
	}

	public static void resetStateOne() {
	}

	public static void resetStateTwo() {
	}

	public static MGResponse connectAuth(String user,
			String password, String udid, String age, String did, String aid, String aver) {
		// Passes every argument unchanged to AuthConnect and returns its response.
		return AuthConnect.connectAuth(user, password, udid, age, did, aid, aver);
	}

	/**
	 * 次巻を取得する
	 * @param contentId
	 * @return レスポンス
	 */
	public static MGConnectionManager.MGResponse connectNextContent(String contentId) {
		// The content id is appended without URL encoding. The GET sends cookies and uses the
		// three-try retry loop with 10 s connect and 60 s read timeouts.
		StringBuilder urlBuf = new StringBuilder(nextContentsPath);
		urlBuf.append("?CID=").append(contentId);
		return connectGetRetry(urlBuf.toString(), null, null, true, true, null, null, null,
				10000, 60000);
	}

	/**
	 * タググループに含まれるタグ一覧を取得する
	 * @param appId
	 * @param appVersion
	 * @param tagGroupId
	 * @param order
	 * @param page
	 * @param perPage
	 * @return
	 */
	public static MGResponse connectTagGroupTags(String appId,
			String appVersion,
			String tagGroupId,
			String order, int page, int perPage) {
		// A page or perPage of -1 leaves that parameter out of the query. If URL encoding of order
		// fails, ORDER is dropped and the request still goes ahead.
		StringBuilder buf = new StringBuilder(String.format(tagGroupTagsFormat, tagGroupId));
		//AID=hoge
		buf.append("?AID=").append(appId);
		//AVER=1.2.3
		buf.append("&AVER=").append(appVersion);
		if (order != null) {
			try {
				String urlEncodedOrder = StringUtils.encodeUrl(order);
				//&ORDER=title_pronunciation%20asc
				buf.append("&ORDER=").append(urlEncodedOrder);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (page != -1) {
			//&PAGE=0
			buf.append("&PAGE=").append(page);
		}
		if (perPage != -1) {
			//&PER_PAGE=10
			buf.append("&PER_PAGE=").append(perPage);
		}

		return connectGetRetry(buf.toString(), null, null, true, true, null, null, null,
				10000, 60000);
	}


	public static MGResponse connectSerialsSearch(String appId,
			String tags,
			String query,
			String firstCharacter,
			List<String> authors,
			int page, int perPage) {
		// query and authors exclude each other: q is sent only when authors is null and authors
		// only when query is null, so passing both sends neither. tags and firstCharacter are
		// appended without encoding.
		StringBuilder buf = new StringBuilder(serialsPath);
		//AID=hoge
		buf.append("?AID=").append(appId);
		if (tags != null) {
			//&tags=アクション
			buf.append("&tags=").append(tags);
		}
		if (query != null && authors == null) {
			//&q=タイトル
			try {
				String urlEncodedQuery = StringUtils.encodeUrl(query);
				buf.append("&q=").append(urlEncodedQuery);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (query == null && authors != null) {
			//&authors=["作者A","作者B"] (URLエンコード済み)
			try {
				// Example: a list of A and B becomes the text ["A","B"] with its quotes, which is
				// then URL-encoded as a whole before being appended.
				String jsonAuthors = toJsonArray(authors);
				String urlEncodedAuthors = StringUtils.encodeUrl(jsonAuthors);
				buf.append("&authors=").append(urlEncodedAuthors);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if (firstCharacter != null) {
			buf.append("&first_character=").append(firstCharacter);
		}
		if (page != -1) {
			//&PAGE=0
			buf.append("&PAGE=").append(page);
		}
		if (perPage != -1) {
			//&PER_PAGE=10
			buf.append("&PER_PAGE=").append(perPage);
		}

		return connectGetRetry(buf.toString(), null, null, true, true, null, null, null,
				10000, 60000);
	}

	/**
	 * Wraps each name in double quotes, joins them with commas and strips the trailing comma.
	 * Example: x and y give ["x","y"]; an empty list has no comma to strip and gives "[]".
	 */
	private static String toJsonArray(List<String> authors) {
		StringBuilder buf = new StringBuilder("[");
		for (String s: authors) {
			buf.append("\"").append(s).append("\"").append(",");
		}
		int lastComma = buf.lastIndexOf(",");
		if (lastComma >= 0) {
			buf.deleteCharAt(lastComma);
		}
		buf.append("]");
		return buf.toString();
	}

	/**
	 * 作者一覧を取得する
	 * @param appId
	 * @param appVersion
	 * @param tags
	 * @param page
	 * @param perPage
	 * @param firstCharacter
	 * @return
	 */
	public static MGResponse connectAuthorsList(String appId,
			String appVersion,
			String tags,
			int page, int perPage,
			String firstCharacter) {
		StringBuilder buf = new StringBuilder(authorsPath);
		//AID=hoge
		buf.append("?AID=").append(appId);
		//AVER=1.2.3
		buf.append("&AVER=").append(appVersion);
		//&ORDER=name_kana%20asc
		try {
			// The sort order is fixed here, unlike connectTagGroupTags where the caller supplies
			// it; an encoding failure drops ORDER and keeps the rest of the query.
			String urlEncodedOrder = StringUtils.encodeUrl("name_kana asc");
			buf.append("&ORDER=").append(urlEncodedOrder);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (tags != null) {
			//&tags=アクション
			buf.append("&tags=").append(tags);
		}
		if (firstCharacter != null) {
			buf.append("&first_character=").append(firstCharacter);
		}

		if (page != -1) {
			//&PAGE=0
			buf.append("&PAGE=").append(page);
		}
		if (perPage != -1) {
			//&PER_PAGE=10
			buf.append("&PER_PAGE=").append(perPage);
		}
		return connectGetRetry(buf.toString(), null, null, true, true, null, null, null,
				10000, 60000);
	}

	/**
	 * ユーザーの連載配信情報を取得する
	 * @param appId
	 * @param appVersion
	 * @param deviceId
	 * @return レスポンス（api4app/v1/users/my/individual_sequential_delivery）
	 */
	public static MGResponse connectUserSequentialDelivery(String appId, String appVersion, String deviceId) {
		StringBuilder urlBuf = new StringBuilder(individualSequentialDeliveryPath);
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion).append("&did=").append(deviceId);

		// This is a cookie-sending GET with retry and default timeouts. On any 4xx, the code
		// derived from headers or status is replaced by the code found in the JSON body.
		MGResponse result = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		if (result != null) {
			// When the routine read no body, as for a 403, parseErrorCode returns an empty string,
			// and that replaces the earlier error code.
			if (result.statusCode >= 400 && result.statusCode < 500) {
				result.errorCode = parseErrorCode(result.body);
			}
		}
		return result;
	}

	/**
	 * 連載配信を登録する
	 * @param appId
	 * @param appVersion
	 * @param deviceId
	 * @param workIdToken
	 * @param latestSerialVolume
	 * @return レスポンス（api4app/v1/users/my/individual_sequential_delivery）
	 */
	public static MGResponse connectSequentialDeliveryRegister(String appId, String appVersion, String deviceId, String workIdToken, int latestSerialVolume) {
		// Sent as a form POST through connectWithRetry, with up to three tries 1 s apart; the
		// values are appended without URL encoding.
		StringBuilder formBuf = new StringBuilder();
		formBuf.append("aid=").append(appId).append("&aver=").append(appVersion).append("&did=").append(deviceId)
		.append("&work_id_token=").append(workIdToken).append("&serial_volume=").append(latestSerialVolume);

		MGResponse result = connectWithRetry(individualSequentialDeliveryPath, formBuf.toString(), true, 3, 1000);
		if (result != null) {
			// The POST routines read the body for 400 and, over HTTPS, for 404. For other 4xx such
			// as 403 the body is null, so the error code becomes an empty string.
			if (result.statusCode >= 400 && result.statusCode < 500) {
				result.errorCode = parseErrorCode(result.body);
			}
		}
		return result;
	}

	/**
	 * 対応している連載配信リストを取得する
	 * @param appId
	 * @param appVersion
	 * @return レスポンス（api4app/v1/serials/individual_sequential_delivery）
	 */
	public static MGResponse connectSerialSequentialDelivery(String appId, String appVersion) {
		StringBuilder buf = new StringBuilder(serialsIndividualDeliveryPath);
		buf.append("?aid=").append(appId).append("&aver=").append(appVersion);
		// Unlike the user-level call, this GET passes useCookies false, so it neither sends the
		// stored cookies nor stores any from the response.
		MGResponse result = connectGetWithTimeout(buf.toString(), null, false, true, -1, -1);
		if (result != null) {
			if (result.statusCode >= 400 && result.statusCode < 500) {
				result.errorCode = parseErrorCode(result.body);
			}
		}
		return result;
	}

	static MGResponse connectUserContentsCheck(Context con,
			String contentId,
			String accountId,
			String passwd,
			String deviceId,
			int format,
			String version) {
		// Shares connectContentsRequest with any look-inside caller; the URL alone decides whether
		// the M=1 flag is added.
		return connectContentsRequest(userContentsCheckPath, con, contentId, accountId, passwd, deviceId, format, version);
	}

	static MGResponse connectContentsRequest(String requestURL,
											 Context con,
											 String contentId,
											 String accountId,
											 String passwd,
											 String deviceId,
											 int format,
											 String version) {
		// Screen size is read from the Context at call time, so W and H follow the display as
		// ScreenUtils reports it then.
		int deviceWidth = ScreenUtils.getScreenWidth(con);
		int deviceHeight = ScreenUtils.getScreenHeight(con);

		StringBuilder formBuf = new StringBuilder();
		//cid
		formBuf.append("CID=").append(contentId);
		//did
		formBuf.append("&DID=").append(deviceId);
		//画面の大きさ
		formBuf.append("&W=").append(deviceWidth);
		formBuf.append("&H=").append(deviceHeight);
		//アプリのアカウントID
		formBuf.append("&AID=").append(accountId);
		//アカウントバージョン
		formBuf.append("&AVER=").append(passwd);
		// This is a substring test on the URL. lookInsidePath requests get M=1;
		// user_contents/check requests do not.
		if (requestURL.indexOf("look_inside") != -1) {
			//look_insideの場合のみ付加
			//&M=1
			formBuf.append("&M=1");
		}
		// CVER and FORMAT travel together and only when a version is given; without one, neither
		// field is sent.
		if (version != null) {
			formBuf.append("&CVER=").append(MGContentsManager.parseVersionNumber(version));
			//get content format
			String formatName = MGContentsManager.getContentFormatName(format);
			formBuf.append("&FORMAT=").append(formatName);
		}

		// Up to three POST attempts 1 s apart, stopping early on the statuses listed in
		// connectWithRetryFlag.
		return connectWithRetry(requestURL, formBuf.toString(), true, 3, 1000);
	}


	/**
	 * Returns "" for a null body or for a body without an "error" object. Returns null when the
	 * body is neither a JSON array nor a single object, or when the list is empty or its first
	 * element is null. Otherwise returns error.code. Example: {"error":{"code":"E1"}} fails the
	 * array parse, is read as a map, wrapped in a one-element list and yields "E1". For an array,
	 * only the first element is examined.
	 */
	private static String parseErrorCode(byte[] body) {
		if (body == null) {
			return "";
		}
		List<Map<String, Object>> jsonObjList = null;
		Gson gson = new Gson();

		try {
			//複数オブジェクトのリストの場合、リストのリストに詰め込む
			Type type = new TypeToken<ArrayList<Object>>(){}.getType();
			jsonObjList = gson.fromJson(
					new InputStreamReader(new ByteArrayInputStream(body)), type);
		} catch (JsonSyntaxException e) { //引数bodyの文字列がList形式でない場合にスローされる
			// Each parse wraps a new reader around the same byte array, so this second attempt
			// starts again from the first byte.
			try {
				//単一オブジェクトのリストの場合
				jsonObjList = Collections.singletonList(
						gson.fromJson(
								new InputStreamReader(new ByteArrayInputStream(body)), 		Map.class));
			} catch (JsonSyntaxException e2) {
				jsonObjList = null;
			}
		}

		if (jsonObjList == null) {
			Log.e("PUBLIS", "MGConnectionManager:getErrorCode json parse error");
			return null;
		}

		//配下のオブジェクト数
		int jsonObjListSize = jsonObjList.size();

		if(!(0 < jsonObjListSize)){
			Log.e("PUBLIS", "MGConnectionManager:getErrorCode json size error");
			return null;
		}

		//jsonオブジェクト
		Map<String, Object> jsonObj = jsonObjList.get(0);

		//指定したjsonオブジェクトが存在しない場合
		if(jsonObj == null) {
			Log.e("PUBLIS", "MGConnectionManager:getErrorCode nothing json object");
			return null;
		}

		//Mapから取り出す
		Map<String, Object> errMap = (Map)jsonObj.get("error");
		// A body with no error object yields "" here, distinct from the null returned for
		// unparseable bodies.
		if (errMap == null) {
			return "";
		}
		String errCode = (String)errMap.get("code");
		return errCode;
	}


	public static MGResponse connectMyUserContentsCheck(Context con,
            String contentId,
            String accountId,
            String passwd,
            String deviceId,
            int format,
            String version) {
		// Builds the same form as connectContentsRequest without the look-inside flag. It posts
		// with needBodyOnErrorCode set, so the body is read for every status.
		String requestURL = myUserContentsCheckPath;

		int deviceWidth = ScreenUtils.getScreenWidth(con);
		int deviceHeight = ScreenUtils.getScreenHeight(con);

		StringBuilder formBuf = new StringBuilder();
		//cid
		formBuf.append("CID=").append(contentId);
		//did
		formBuf.append("&DID=").append(deviceId);
		//画面の大きさ
		formBuf.append("&W=").append(deviceWidth);
		formBuf.append("&H=").append(deviceHeight);
		//アプリのアカウントID
		formBuf.append("&AID=").append(accountId);
		//アカウントバージョン
		formBuf.append("&AVER=").append(passwd);
		if (version != null) {
			formBuf.append("&CVER=").append(MGContentsManager.parseVersionNumber(version));
			//get content format
			String formatName = MGContentsManager.getContentFormatName(format);
			formBuf.append("&FORMAT=").append(formatName);
		}

		MGResponse result = connectWithRetryFlag(requestURL, formBuf.toString(), true, 3, 1000, true);
		if (result != null) {
			// The error code is always taken from the body, even on success. A 200 whose body has
			// no error object therefore ends with errorCode "", not "000".
			result.errorCode = parseErrorCode(result.body);
		}
		return result;

	}

	public static MGResponse connectMyContentsCheck(Context con,
            String contentId,
            String accountId,
            String passwd,
            String deviceId,
            int format,
            String version) {
		// Sends the same request as connectMyUserContentsCheck, but leaves the header- or
		// status-derived error code as it is; any JSON error code stays unparsed in the body.
		String requestURL = myUserContentsCheckPath;

		int deviceWidth = ScreenUtils.getScreenWidth(con);
		int deviceHeight = ScreenUtils.getScreenHeight(con);

		StringBuilder formBuf = new StringBuilder();
		//cid
		formBuf.append("CID=").append(contentId);
		//did
		formBuf.append("&DID=").append(deviceId);
		//画面の大きさ
		formBuf.append("&W=").append(deviceWidth);
		formBuf.append("&H=").append(deviceHeight);
		//アプリのアカウントID
		formBuf.append("&AID=").append(accountId);
		//アカウントバージョン
		formBuf.append("&AVER=").append(passwd);
		if (version != null) {
			formBuf.append("&CVER=").append(MGContentsManager.parseVersionNumber(version));
			//get content format
			String formatName = MGContentsManager.getContentFormatName(format);
			formBuf.append("&FORMAT=").append(formatName);
		}

		MGResponse result = connectWithRetryFlag(requestURL, formBuf.toString(), true, 3, 1000, true);
		return result;

	}

	interface DownloadStreamNotificationListener {
	}



	/**
	 * Receives download progress. The GET routines call it with 0 before connecting and pass it to
	 * MGFileManager.downloadFile for the rest of the download.
	 */
	public static interface DownloadProgressNotifycationListener {
		public void onProgress(int progress);
	}

	public static MGResponse downloadFileWithProgress(String url,
			String filePath,
			DownloadProgressNotifycationListener listener,
			MGTaskManager.Cancellable task,
			MGFileManager mgFileManager) {
		// One attempt with no cookies and 60 s for both connect and read, so a failed download is
		// returned at once rather than repeated.
		return connectGetRetry(url, filePath, null,
				false, false, listener, task, mgFileManager,
				60000, 60000);
	}

	/**
	 * ダウンロードして指定パスのファイルに保存する
	 * @param url
	 * @param path
	 * @return
	 */
	public static MGResponse downloadCustomImage1(String url, String path, MGFileManager mgFileManager) {
		// Saves under the relative path tmp/custom_image1/ plus path, e.g. path a.png gives
		// tmp/custom_image1/a.png; downloadCustomImage2 differs only in the directory name.
		return downloadToTmp(url, "tmp/custom_image1" + File.separatorChar + path, mgFileManager);
	}

	/**
	 * ダウンロードして指定パスのファイルに保存する
	 * @param url
	 * @param path
	 * @return
	 */
	public static MGResponse downloadCustomImage2(String url, String path, MGFileManager mgFileManager) {
		return downloadToTmp(url, "tmp/custom_image2" + File.separatorChar + path, mgFileManager);
	}

	public static MGResponse downloadTempFile(String url, String path, MGFileManager mgFileManager) {
		// downloadTempFile and downloadTmpFile build the same tmp/ path and behave identically.
		return downloadToTmp(url, "tmp" + File.separatorChar + path, mgFileManager);
	}

	public static MGResponse downloadTmpFile(String url, String path, MGFileManager mgFileManager) {
		return downloadToTmp(url, "tmp" + File.separatorChar + path, mgFileManager);
	}

	public static MGResponse downloadFile(String requestURL,
			String file,
			String localPath,
			String lastModified,
			DownloadProgressNotifycationListener listener,
			MGTaskManager.Cancellable task,
			MGFileManager mgFileManager) {
		// The same file name is appended to both the remote base and the local directory, e.g.
		// file p1.jpg is fetched from requestURL + p1.jpg into localPath/p1.jpg. lastModified
		// becomes If-Modified-Since, so a 304 ends the retry loop without downloading.
		return connectGetRetry(requestURL + file,
				localPath + File.separatorChar + file, lastModified, false, true,
				listener, task, mgFileManager, 10000, 60000);
	}

	static MGResponse connectCreateDeveloperPayload2(String url, String aid, String aver, String did, String cid, String price, String currency, String coinProductId) {
		// Exactly one of cid and coinProductId must be set. If both are null or both are set, the
		// method returns null without making a request.
		if ( cid == null && coinProductId == null ) {
			Log.e("PUBLIS", "MGConnectionManager:connectCreateDeveloperPayload() both contentId and coinProductId are null");
			return null;
		} else if ( cid != null && coinProductId != null ) {
			Log.e("PUBLIS", "MGConnectionManager:connectCreateDeveloperPayload() both contentId and coinProductId are set : contentId = " + cid + ", coinProductId = " + coinProductId);
			return null;
		}

		StringBuilder buff = new StringBuilder();
		buff.append("aid=").append(aid);
		buff.append("&aver=").append(aver);
		buff.append("&did=").append(did);
		if ( cid != null ) {
			buff.append("&cid=").append(cid);
		}
		if ( coinProductId != null ) {
			buff.append("&cpid=").append(coinProductId);
		}
		if (price != null && currency != null) {
			String formatedPrice;
			// USD prices arrive as whole cents and are sent with two decimals, e.g. "199" becomes
			// "1.99"; the string must be an integer or Integer.valueOf throws
			// NumberFormatException. Other currencies are sent as given, and price and currency go
			// out only when both are non-null.
			if ("USD".equalsIgnoreCase(currency)) { //米ドルの場合の小数点表示処理
				formatedPrice = String.format("%.2f", Integer.valueOf(price) / 100f);
			} else {
				formatedPrice = price;
			}
			buff.append("&price=").append(formatedPrice);
			buff.append("&currency=").append(currency);
		}
		return connectWithRetry(url, buff.toString(), true, 3, 1000);
	}

	static MGResponse connectVerifyReceipt(String url,
			String receipt, String sig,
			String did, String aid, String aver) {
		MGResponse result = null;
		try {
			StringBuilder postParamsBuf = new StringBuilder();
			postParamsBuf.append("DID=").append(did);
			postParamsBuf.append("&AID=").append(aid);
			postParamsBuf.append("&AVER=").append(aver);
			// Receipt and signature are URL-encoded before being added, while DID, AID and AVER
			// are not. If encoding fails, no request is made and null is returned.
			postParamsBuf.append("&RECEIPT=").append(StringUtils.encodeUrl(receipt));
			postParamsBuf.append("&SIGNATURE=").append(StringUtils.encodeUrl(sig));
			result = connectWithRetry(url, postParamsBuf.toString(), true, 3, 1000);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	public static MGResponse connectPostForm(String url, String postParams, String deviceId) {
		StringBuilder buff = new StringBuilder();
		buff.append("DID=").append(deviceId);
		buff.append("&AID=YOUR_AID&AVER=2.1.6"); //アカウントIDとバージョンは固定値
		buff.append("&").append(postParams);
		// One attempt only, since retryMax is 1 and the interval 0; postParams is appended after
		// the fixed fields as given, without encoding.
		MGResponse response = connectWithRetry(url, buff.toString(), true, 1, 0);
		return response;
	}

	/**
	 * Public entry for form POSTs. needBodyOnErrorCode is false, so the body is read only for 200
	 * and 400, plus 404 over HTTPS.
	 */
	public static MGResponse connectWithRetry(String requestURL, String postParams, boolean useCookies,
			int retryMax, long retryInterval) {
		return connectWithRetryFlag(requestURL, postParams, useCookies, retryMax,
			retryInterval, false);
	}
	/**
	 * useCookies only picks between a single attempt and the retry loop. The POST routines send
	 * the stored cookies either way and store new cookies from 200 and 400 responses.
	 */
	private static MGResponse connectWithRetryFlag(String requestURL, String postParams, boolean useCookies,
			int retryMax, long retryInterval, boolean needBodyOnErrorCode) {
		MGResponse result = null;
		if (useCookies == false) {
			result = connectPostWrapper(requestURL, postParams, needBodyOnErrorCode);
			return result;
		}
		// The loop stops on 200, 403, 404, 503, status -1 or error code "010". It repeats for null
		// results from an IOException and for statuses such as 400 or 500. Example: retryMax 3 and
		// interval 1000 against a server answering 500 gives three requests, each followed by a 1
		// s pause, and the third response is returned.
		for (int i = 0; i < retryMax; i++) {
			result = connectPostWrapper(requestURL, postParams, needBodyOnErrorCode);
			if (result != null
					&& (200 == result.statusCode || -1 == result.statusCode
							|| 503 == result.statusCode
							|| "010".equals(result.errorCode)
							|| 404 == result.statusCode || 403 == result.statusCode)) {
				break;
			}
			try {
				Thread.sleep(retryInterval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static MGResponse downloadToTmp(String requestURL, String file,
			MGFileManager mgFileManager) {
		// Downloads into file with cookies, retry and default timeouts, but with no progress
		// listener and no cancellation task.
		MGResponse result = connectGetRetry(requestURL, file, null, false, true, null, null,
				mgFileManager, 10000, 60000);
		return result;
	}


	public static MGResponse connectGetWithTimeout(String requestURL,
			String lastModified, boolean useCookies, boolean retry, int connectTimeout, int readTimeout) {
		// -1 for either timeout selects the defaults of 10 s connect and 60 s read. Any other
		// value, including 0, goes to HttpURLConnection unchanged, where 0 means no timeout.
		if (connectTimeout == -1) {
			connectTimeout = 10000; //10sec
		}
		if (readTimeout == -1) {
			readTimeout = 60000; //1min
		}

		MGResponse result = connectGetRetry(requestURL, null, lastModified, useCookies, retry, null, null, null,
				connectTimeout, readTimeout);
		return result;
	}


	public static MGResponse connectGetToFile(String requestURL, String filePath,
			String lastModified, boolean useCookies, boolean retry,
			MGFileManager mgFileManager) {
		//既定のタイムアウトを使用
		MGResponse result = connectGetRetry(requestURL, filePath, lastModified, useCookies, retry, null, null, mgFileManager,
				10000, 60000);
		return result;
	}

	private static MGResponse connectGetRetry(String requestURL, String filePath, String lastModified,
			boolean useCookies, boolean retry,
			DownloadProgressNotifycationListener progressNotifycationListener,
			MGTaskManager.Cancellable task,
			MGFileManager mgFileManager,
			int connectTimeout, int readTimeout) {
		// With retry false, one attempt is made. Otherwise up to three attempts run 1 s apart,
		// stopping on 200, 304, 403, 404, 503, status -1 or error code "010". A null result, a 500
		// or any other status is retried, and the last result, possibly null, is returned.
		MGResponse result = null;
		if (retry == false) {
			result = connectGetWrapper(requestURL, filePath, lastModified,
					useCookies, progressNotifycationListener, task, mgFileManager, connectTimeout, readTimeout);
		} else {
			for (int i = 0; i < 3; i++) {
				result = connectGetWrapper(requestURL, filePath, lastModified,
						useCookies, progressNotifycationListener, task, mgFileManager, connectTimeout, readTimeout);
				if (result != null && (200 == result.statusCode
						|| -1 == result.statusCode || 503 == result.statusCode
						|| "010".equals(result.errorCode)
						|| 304 == result.statusCode
						|| 404 == result.statusCode
						|| 403 == result.statusCode)) {

					break;
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	private static MGResponse connectDeleteWithRetry(String requestURL) {
		// Uses the same stop rule as the GET loop except that 304 is not listed: three attempts, 1
		// s apart.
		MGResponse result = null;
		for (int i = 0; i < 3; i++) {
			result = connectDeleteWrapper(requestURL);
			if (result != null && (200 == result.statusCode
					|| -1 == result.statusCode || 503 == result.statusCode
					|| "010".equals(result.errorCode)
					|| 404 == result.statusCode
					|| 403 == result.statusCode)) {

				break;
			}
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	private static InputStream getResponseStream(HttpURLConnection connection)
			throws IOException {
		InputStream is = null;
		// Uses the error stream for 400 and above, because getInputStream throws for those
		// statuses. The stream is wrapped for gzip only when Content-Encoding is exactly "gzip". A
		// null return means the connection had no stream, and the callers turn that into an
		// IOException.
		int responseCode = connection.getResponseCode();
		if (responseCode < 400) {
			is = connection.getInputStream();
		} else {
			is = connection.getErrorStream();
		}
		if (is != null) {
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equals("gzip")) {
				is = new GZIPInputStream(is);
			}
		}
		return is;
	}

	/**
	 * Reads in 100 KiB chunks until end of stream and returns everything as one array. The caller
	 * keeps ownership of is and closes it. File downloads do not come through here; they stream
	 * through MGFileManager.
	 */
	private static byte[] readAllBytes(InputStream is) throws IOException {
		ByteArrayOutputStream baos = null;
		byte[] b = null;
		try {
			baos = new ByteArrayOutputStream();
			b = new byte[100 * 1024];
			int numberOfRead;
			while ((numberOfRead = is.read(b, 0, 100 * 1024)) >= 0) {
				baos.write(b, 0, numberOfRead);
			}
			b = baos.toByteArray();
		} finally {
			if (baos != null) {
				baos.close();
			}
		}
		return b;
	}

	/**
	 * Copies the x-mgv-response header into errorCode, replacing the earlier value and setting it
	 * to null when the header is absent; the callers then substitute "000" for that null. Returns
	 * Content-Length as a long, or 0 when it is missing or not a number.
	 */
	private static long readResponseHeaders(MGResponse result,
			HttpURLConnection connection) {
		result.errorCode = connection.getHeaderField("x-mgv-response");
		String totalPagesHeader = connection
				.getHeaderField("x-mgv-TotalPages");
		try {
			// A missing or non-numeric page count becomes -1, the same as MGResponse's default.
			if (totalPagesHeader != null) {
				result.totalPages = Integer.parseInt(totalPagesHeader);
			} else {
				result.totalPages = -1;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			result.totalPages = -1;
		}
		String purchaseDateStr = connection.getHeaderField("x-mgv-PurchasedDate");
		if (purchaseDateStr != null) {
			// An unparsable date leaves purchasedDate null; an absent header leaves the field as
			// it was.
			try {
				Date purchaseDate = DateUtils.getIsoDateFormat().parse(purchaseDateStr);
				result.purchasedDate = purchaseDate;
			} catch (ParseException p) {
				p.printStackTrace();
				result.purchasedDate = null;
			}
		}
		String lastModified = connection.getHeaderField("Last-Modified");
		if (lastModified != null) {
			result.lastModified = lastModified;
		}

		// The ETag is captured only for v1 contents page URLs, matching the If-None-Match sent by
		// the GET routines. This method only sets result.etag; storeEtag is what saves it under
		// the URL.
		if (result.url.contains(contentsV1PagePrefix)) {
			// v1/contentsの場合レスポンスヘッダからEtagを取得
			Map<String, List<String>> headerFields = connection.getHeaderFields();
			List<String> values = headerFields.get("ETag");
			if (values != null && ! values.isEmpty()) {
				result.etag = values.get(0);
			}
		}

		String contentLengthStr = connection.getHeaderField("Content-Length");
		if (contentLengthStr != null) {
			try {
				long contentLength = Long.valueOf(contentLengthStr);
				return contentLength;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	//HTTP接続ラッパー
	private static MGResponse connectPostWrapper(String url, String postParams, boolean needBodyOnErrorCode) {
		// Network calls must not run on the main looper's thread; a call from there throws
		// IllegalStateException before any connection is opened.
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new IllegalStateException(
					"MGConnectionManager:connectHttpPostWrapper was called on main thread.");
		}

		MGResponse result = null;

		try {
			if (url.startsWith("https://")) {
				result = connectHttpsPost(url, postParams, needBodyOnErrorCode);
			} else {
				result = connectHttpPost(url, postParams, needBodyOnErrorCode);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = new MGResponse();
			result.errorCode = "L04";
		}
		return result;
	}

	//HTTP接続ラッパー
	private static MGResponse connectGetWrapper(String url, String filePathName,
			String lastModified, boolean useCookies,
			DownloadProgressNotifycationListener progressNotifycationListener,
			MGTaskManager.Cancellable task, MGFileManager mgFileManager, int connectTimeout, int readTimeout) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new IllegalStateException(
					"MGConnectionManager:connectHttpGetWrapper was called on main thread.");
		}

		MGResponse result = null;

		try {
			// Same dispatch as the POST wrapper; the file path, listener, task and timeouts are
			// passed through unchanged.
			if (url.startsWith("https://")) {
				result = connectHttpsGet(url, filePathName, lastModified,
						useCookies, progressNotifycationListener, task,
						mgFileManager, connectTimeout, readTimeout);
			} else {
				result = connectHttpGet(url, filePathName, lastModified,
						useCookies, progressNotifycationListener, task,
						mgFileManager, connectTimeout, readTimeout);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = new MGResponse();
			result.errorCode = "L04";
		}
		return result;
	}

	//HTTP接続ラッパー
	private static MGResponse connectDeleteWrapper(String url) {
		if (Thread.currentThread().equals(Looper.getMainLooper().getThread())) {
			throw new IllegalStateException(
					"MGConnectionManager:connectHttpDeleteWrapper was called on main thread.");
		}

		MGResponse result = null;

		// Same dispatch and exception handling as the other wrappers, for DELETE requests.
		try {
			if (url.startsWith("https://")) {
				result = connectHttpsDelete(url);
			} else {
				result = connectHttpDelete(url);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
			result = new MGResponse();
			result.errorCode = "L04";
		}
		return result;
	}

	/**
	 * Fixed 60 s read and 10 s connect timeouts apply, and cookies are always sent. The body is
	 * written only when postParams is non-empty, so the coin and event calls with parameters in
	 * the URL send a POST with no body.
	 */
	private static MGResponse connectHttpPost(String url, String postParams, boolean needBodyOnErrorCode)
			throws IOException, InterruptedException {
		MGResponse result = new MGResponse();
		result.url = url;
		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// user agent
			connection.setRequestProperty("User-Agent", MGConnectionManager.userAgent);
			// use gzip
			connection.setRequestProperty("Accept-Encoding", "gzip");

			connection.setReadTimeout(60000); // 60 seconds
			connection.setConnectTimeout(10000); // 10 seconds

			addCookieHeader(connection);
			connection.connect();

			if (postParams != null && postParams.length() > 0) {
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
				outputStreamWriter.write(postParams);
				outputStreamWriter.flush();
				outputStreamWriter.close();
			}

			// The body is read for 200 and 400, and for every status when needBodyOnErrorCode is
			// set. A missing stream then throws IOException, which the wrapper turns into a null
			// result.
			result.statusCode = connection.getResponseCode();
			if (200 == result.statusCode || 400 == result.statusCode
					|| needBodyOnErrorCode) {
				is = getResponseStream(connection);
				if (is == null) {
					throw new IOException("Content stream is null.");
				}
				result.body = readAllBytes(is);
			}
			// Other statuses map to string codes: 404 to "L02", 403 to "L03", 503 to the
			// maintenance check, 500 and above to "H" plus the status (e.g. 502 gives "H502").
			// Anything else, such as 401, keeps the default "L08", and cookies and headers are not
			// read on this path.
			if (result.statusCode != 200 && 400 != result.statusCode) {
				// error code
				if (404 == result.statusCode) {
					result.errorCode = "L02";
				}
				else if (403 == result.statusCode) {
					result.errorCode = "L03";
				}
				else if (503 == result.statusCode) {//メンテナンス情報が返却されるから解析
					handleServiceUnavailable(connection, result);
				}
				else if (500 <= result.statusCode) {
					result.errorCode = "H" + String.valueOf(result.statusCode);
				}
			} else {
				// For 200 and 400, cookies are merged into the shared store before the header
				// scan. A 200 keeps the server's x-mgv-response code or falls back to "000"; a 400
				// is always reported as "400", whatever the header says.
				result.cookies = parseSetCookies(connection);
				addCookies(result.cookies);
				readResponseHeaders(result, connection);

				if (200 == result.statusCode) {
					if (result.errorCode == null) {
						result.errorCode = "000";
					}
				} else {
					result.errorCode = "400";
				}
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		DebugUtils.showDebugMessage(result.errorCode);
		return result;
	}

	/**
	 * Same flow as connectHttpPost over HttpsURLConnection, except that a 404 also has its error
	 * body read.
	 */
	private static MGResponse connectHttpsPost(String url, String postParams, boolean needBodyOnErrorCode)
			throws IOException, InterruptedException {
		MGResponse result = new MGResponse();
		result.url = url;
		InputStream is = null;
		HttpsURLConnection connection = null;
		try {
			URL urlObj = new URL(url);
			connection = (HttpsURLConnection) urlObj.openConnection();

			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");

			// user agent
			connection.setRequestProperty("User-Agent", MGConnectionManager.userAgent);
			// use gzip
			connection.setRequestProperty("Accept-Encoding", "gzip");


			connection.setReadTimeout(60000); // 60 seconds
			connection.setConnectTimeout(10000); // 10 seconds

			addCookieHeader(connection);
			connection.connect();

			if (postParams != null && postParams.length() > 0) {
				OutputStreamWriter outputStreamWriter = new OutputStreamWriter(connection.getOutputStream());
				outputStreamWriter.write(postParams);
				outputStreamWriter.flush();
				outputStreamWriter.close();
			}

			result.statusCode = connection.getResponseCode();
			if (200 == result.statusCode || 400 == result.statusCode
					|| needBodyOnErrorCode) {
				is = getResponseStream(connection);
				if (is == null) {
					throw new IOException("Content stream is null.");
				}
				result.body = readAllBytes(is);
			}
			if (result.statusCode != 200 && 400 != result.statusCode) {
				// error code
				if (404 == result.statusCode) {
					result.errorCode = "L02";
					is = getResponseStream(connection);
					if (is == null) {
						throw new IOException("Content stream is null.");
					}
					result.body = readAllBytes(is);
				}
				else if (403 == result.statusCode) {
					result.errorCode = "L03";
				}
				else if (503 == result.statusCode) {//メンテナンス情報が返却されるから解析
					handleServiceUnavailable(connection, result);
				}
				else if (500 <= result.statusCode) {
					result.errorCode = "H" + String.valueOf(result.statusCode);
				}
			} else {
				result.cookies = parseSetCookies(connection);
				addCookies(result.cookies);
				readResponseHeaders(result, connection);

				if (200 == result.statusCode) {
					if (result.errorCode == null) {
						result.errorCode = "000";
					}
				} else {
					result.errorCode = "400";
				}
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		DebugUtils.showDebugMessage(result.errorCode);
		return result;
	}

	static class BasicAuthenticator extends Authenticator {
		private String username;
		private String password;

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			PasswordAuthentication auth = new PasswordAuthentication(username, password.toCharArray());
			return auth;
		}
	}

	/**
	 * Progress starts at 0 before connecting. useCookies controls both sending the stored cookies
	 * and storing new ones. lastModified becomes If-Modified-Since, and v1 contents page URLs also
	 * send their stored ETag as If-None-Match.
	 */
	private static MGResponse connectHttpGet(String url, String filePathName,
			String lastModified, boolean useCookies,
			DownloadProgressNotifycationListener progressNotifycationListener,
			MGTaskManager.Cancellable task, MGFileManager mgFileManager, int connectTimeout, int readTimeout)
			throws IOException, InterruptedException {

		MGResponse result = new MGResponse();
		result.url = url;
		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			if (progressNotifycationListener != null) {
				progressNotifycationListener.onProgress(0);
			}
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();

			connection.setRequestMethod("GET");
			// user agent
			connection.setRequestProperty("User-Agent", MGConnectionManager.userAgent);
			// use gzip
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setReadTimeout(readTimeout);
			connection.setConnectTimeout(connectTimeout);

			if (useCookies) {
				addCookieHeader(connection);
			}
			// last-modified
			if (lastModified != null) {
				connection.setRequestProperty("If-Modified-Since",
						lastModified);
			}

			// v1/contentsの一覧取得時Etag対応
			if (url.contains(contentsV1PagePrefix)) {
				String etag = getEtag(url);
				if (etag != null) {
					connection.setRequestProperty("If-None-Match", etag);
				}
			}

			connection.connect();

			result.statusCode = connection.getResponseCode();
			// A 304 reads no body and is reported as "200", or "201" for v1 contents pages;
			// errorStringToCode turns these into 3 and 11.
			if (304 == result.statusCode) {
				result.errorCode = "200";
				if (url.contains(contentsV1PagePrefix)) {
					// v1/contentsの場合はエラーコード201を返す
					result.errorCode = "201";
				}
			} else if (503 == result.statusCode) {//メンテナンス情報が返却されるから解析
				handleServiceUnavailable(connection, result);
			} else if (404 == result.statusCode) {
				result.errorCode = "L02";
			} else if (403 == result.statusCode) {
				result.errorCode = "L03";
			} else if (200 != result.statusCode) {
				// Any other non-200 status, including 400 and 500, becomes "L08" here, whereas the
				// POST routines give "H" codes for 500 and above.
				result.errorCode = "L08";
			} else {
				if (useCookies) {
					result.cookies = parseSetCookies(connection);
					addCookies(result.cookies);
				}
				long contentLength = readResponseHeaders(result, connection);

				// After the header scan, errorCode is null when the server sent no x-mgv-response
				// header. Only a null or "000" code lets the body be read, so a 200 carrying e.g.
				// "110" returns with that code and no body.
				if (result.errorCode != null
						&& !result.errorCode.equals("000")) {
				} else {
					is = getResponseStream(connection);
					if (is == null) {
						throw new IOException("Content stream is null.");
					}
					// Without a target path the body is kept in memory and a null code becomes
					// "000". With a path, the stream goes to the file, body stays null and
					// cacheKey holds the path.
					if (filePathName == null) {
						if (result.errorCode == null) {
							result.errorCode = "000";
						}
						result.body = readAllBytes(is);
					} else {
						// ダウンロード
						int ret = mgFileManager.downloadFile(is, filePathName,
								contentLength, progressNotifycationListener,
								task);
						// downloadFile results map 0 to "000", -1002 to "L04" and -1000 to "S01".
						// Any other value leaves the code from the header scan, which may be null.
						if (ret == 0) {
							result.errorCode = "000";
						} else if (-1002 == ret) {
							result.errorCode = "L04";
						} else if (-1000 == ret) {
							result.errorCode = "S01";
						}
						result.cacheKey = filePathName;
						result.body = null;
					}
				}
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		DebugUtils.showDebugMessage(result.errorCode);
		return result;
	}

	/**
	 * Same as connectHttpGet over HttpsURLConnection, with two differences. A 404 and any other
	 * non-200 status besides 304, 403 and 503 keep their error body. An
	 * ArrayIndexOutOfBoundsException during the exchange is printed and the partly filled response
	 * returned.
	 */
	private static MGResponse connectHttpsGet(String url, String filePathName,
			String lastModified, boolean useCookies,
			DownloadProgressNotifycationListener progressNotifycationListener,
			MGTaskManager.Cancellable task, MGFileManager mgFileManager, int connectTimeout, int readTimeout)
			throws IOException, InterruptedException {
		MGResponse result = new MGResponse();
		result.url = url;
		InputStream is = null;
		HttpsURLConnection connection = null;
		try {
			if (progressNotifycationListener != null) {
				progressNotifycationListener.onProgress(0);
			}
			URL urlObj = new URL(url);
			connection = (HttpsURLConnection) urlObj.openConnection();

			connection.setRequestMethod("GET");
			// user agent
			connection.setRequestProperty("User-Agent", MGConnectionManager.userAgent);
			// use gzip
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setReadTimeout(readTimeout);
			connection.setConnectTimeout(connectTimeout);
			if (useCookies) {
				addCookieHeader(connection);
			}
			// last-modified
			if (lastModified != null) {
				connection.setRequestProperty("If-Modified-Since",
						lastModified);
			}

			// v1/contentsの一覧取得時Etag対応
			if (url.contains(contentsV1PagePrefix)) {
				String etag = getEtag(url);
				if (etag != null) {
					connection.setRequestProperty("If-None-Match", etag);
				}
			}

			connection.connect();
			result.statusCode = connection.getResponseCode();
			if (304 == result.statusCode) {
				result.errorCode = "200";
				if (url.contains(contentsV1PagePrefix)) {
					// v1/contentsの場合はエラーコード201を返す
					result.errorCode = "201";
				}
			} else if (503 == result.statusCode) {//メンテナンス情報が返却されるから解析
				handleServiceUnavailable(connection, result);
			} else if (404 == result.statusCode) {
				result.errorCode = "L02";
				is = getResponseStream(connection);
				if (is == null) {
					throw new IOException("Content stream is null.");
				}
				result.body = readAllBytes(is);
			} else if (403 == result.statusCode) {
				result.errorCode = "L03";
			} else if (200 != result.statusCode) {
				result.errorCode = "L08";
				is = getResponseStream(connection);
				if (is == null) {
					throw new IOException("Content stream is null.");
				}
				result.body = readAllBytes(is);
			} else {
				if (useCookies) {
					result.cookies = parseSetCookies(connection);
					addCookies(result.cookies);
				}
				long contentLength = readResponseHeaders(result, connection);

				if (result.errorCode != null
						&& !result.errorCode.equals("000")) {
				} else {
					is = getResponseStream(connection);
					if (is == null) {
						throw new IOException("Content stream is null.");
					}
					if (filePathName == null) {
						if (result.errorCode == null) {
							result.errorCode = "000";
						}
						result.body = readAllBytes(is);
					} else {
						// ダウンロード
						int ret = mgFileManager.downloadFile(is, filePathName,
								contentLength, progressNotifycationListener,
								task);
						if (ret == 0) {
							result.errorCode = "000";
						} else if (-1002 == ret) {
							result.errorCode = "L04";
						} else if (-1000 == ret) {
							result.errorCode = "S01";
						}
						result.cacheKey = filePathName;
					}
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		DebugUtils.showDebugMessage(result.errorCode);
		return result;
	}

	/**
	 * Always sends cookies. For 200 and 400 it reads headers, stores cookies and keeps the body,
	 * then reports "000" or "400", overriding any x-mgv-response value. Other statuses map as in
	 * the POST routines, and unlisted ones below 500 keep "L08".
	 */
	private static MGResponse connectHttpDelete(String url) throws IOException {
		MGResponse result = new MGResponse();
		result.url = url;
		InputStream is = null;
		HttpURLConnection connection = null;
		try {
			URL urlObj = new URL(url);
			connection = (HttpURLConnection) urlObj.openConnection();

			connection.setRequestMethod("DELETE");
			// user agent
			connection.setRequestProperty("User-Agent", MGConnectionManager.userAgent);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setReadTimeout(60 * 1000); // 60 秒
			connection.setConnectTimeout(10 * 1000); // 10 秒
			addCookieHeader(connection);
			connection.connect();
			result.statusCode = connection.getResponseCode();
			if (result.statusCode == HttpURLConnection.HTTP_OK
					|| result.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {

				readResponseHeaders(result, connection);
				result.cookies = parseSetCookies(connection);
				addCookies(result.cookies);
				is = getResponseStream(connection);
				if (is == null) {
					throw new IOException("Content stream is null.");
				}
				result.body = readAllBytes(is);
				if (result.statusCode == HttpURLConnection.HTTP_OK) {
					result.errorCode = "000";
				} else {
					result.errorCode = "400";
				}
			} else {
				switch (result.statusCode) {
				case HttpURLConnection.HTTP_NOT_FOUND:
					result.errorCode = "L02";
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					result.errorCode = "L03";
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE: //メンテナンス情報が返却されるから解析
					handleServiceUnavailable(connection, result);
					break;
				default:
					if (result.statusCode >= 500) {
						result.errorCode = "H" + String.valueOf(result.statusCode);
					}
				}
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		DebugUtils.showDebugMessage(result.errorCode);
		return result;
	}

	private static MGResponse connectHttpsDelete(String url) throws IOException,
			InterruptedException {
		// Same as connectHttpDelete over HttpsURLConnection.
		MGResponse result = new MGResponse();
		result.url = url;
		InputStream is = null;
		HttpsURLConnection connection = null;
		try {
			URL urlObj = new URL(url);
			connection = (HttpsURLConnection) urlObj.openConnection();
			connection.setRequestMethod("DELETE");
			// user agent
			connection.setRequestProperty("User-Agent", MGConnectionManager.userAgent);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setReadTimeout(60 * 1000); // 60 秒
			connection.setConnectTimeout(10 * 1000); // 10 秒
			addCookieHeader(connection);
			connection.connect();
			result.statusCode = connection.getResponseCode();
			if (result.statusCode == HttpURLConnection.HTTP_OK
					|| result.statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {

				readResponseHeaders(result, connection);
				result.cookies = parseSetCookies(connection);
				addCookies(result.cookies);
				is = getResponseStream(connection);
				if (is == null) {
					throw new IOException("Content stream is null.");
				}
				result.body = readAllBytes(is);
				if (result.statusCode == HttpURLConnection.HTTP_OK) {
					result.errorCode = "000";
				} else {
					result.errorCode = "400";
				}
			} else {
				switch (result.statusCode) {
				case HttpURLConnection.HTTP_NOT_FOUND:
					result.errorCode = "L02";
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					result.errorCode = "L03";
					break;
				case HttpURLConnection.HTTP_UNAVAILABLE: //メンテナンス情報が返却されるから解析
					handleServiceUnavailable(connection, result);
					break;
				default:
					if (result.statusCode >= 500) {
						result.errorCode = "H" + String.valueOf(result.statusCode);
					}
				}
			}
		} finally {
			if (is != null) {
				is.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		DebugUtils.showDebugMessage(result.errorCode);
		return result;
	}

	public static boolean isServiceErrorCode(int errorCode) {
		// True for the codes errorStringToCode produces from "S01", "S02", "010" and "H503";
		// isRetryableCode counts every one of them as not retryable.
		return (-1000 == errorCode || -1001 == errorCode
				|| -17 == errorCode
				|| -24 == errorCode);// -24: メンテナンスモード中
	}

	/**
	 * Checks twelve extra strings first and falls back to errorStringToCode for the rest. "403"
	 * gives -31 here, while errorStringToCode alone would report it as the unknown value -1. Null
	 * gives -4 in both.
	 */
	public static int mapErrorStringToCode(String errorString) {

		if(errorString == null){
			return -4;
		}

		if (errorString.equals("418")) {
			return -26;
		} else if(errorString.equals("419")) {
			return -27;
		} else if(errorString.equals("421")) {
			return -28;
		} else if(errorString.equals("422")) {
			return -29;
		} else if(errorString.equals("012")) {
			return -30;
		} else if(errorString.equals("403")) {
			return -31;
		} else if(errorString.equals("405")) {
			return -32;
		} else if (errorString.equals("423")) {
			return -33;
		} else if (errorString.equals("424")) {
			return -34;
		} else if (errorString.equals("425")) {
			return -35;
		} else if (errorString.equals("426")) {
			return -36;
		} else if (errorString.equals("502")) {
			return -37;
		}

		return MGConnectionManager.errorStringToCode(errorString);
	}

	/**
	 * Translates the string codes set by the request routines into integers. Unknown strings give
	 * -1, the same as "L08"; null gives -4; "000" and "001" both give 0.
	 */
	public static int errorStringToCode(String errorString) {
		int result = 0;

		if(errorString == null){
			return -4;
		}

		if (errorString.equals("000")) {
			result = 0;
		} else if (errorString.equals("100")) {
			result = 1;
		} else if (errorString.equals("101")) {
			result = 2;
		} else if (errorString.equals("L08")) {
			result = -1;
		} else if (errorString.equals("400")) {
			result = -2;
		} else if (errorString.equals("200")) {
			result = 3;
		} else if (errorString.equals("201")) {
			result = 11;
		} else if (errorString.equals("300")) {
			result = 4;
		} else if (errorString.equals("301")) {
			result = 5;
		} else if (errorString.equals("110")) {
			// Besides returning -5, "110" empties the shared cookie store, so later requests go
			// out without cookies until new ones are received.
			result = -5;
			clearCookies();
		} else if (errorString.equals("302")) {
			result = 6;
		} else if (errorString.equals("399")) {
			result = -6;
		} else if (errorString.equals("001")) {
			result = 0;
		} else if (errorString.equals("L04")) {
			result = -7;
		} else if (errorString.equals("H502") || errorString.equals("H504")) {
			result = -8;
		} else if (errorString.equals("H500") || errorString.equals("H501")
				|| errorString.equals("H505") || errorString.equals("H507") || errorString.equals("L07")) {
			result = -15;
		} else if (errorString.equalsIgnoreCase("L06")) {
			result = -9;
		} else if (errorString.equals("010")) {
			result = -17;
		} else if (errorString.equals("H503")) {
			// メンテナンスモード中
			result = -24;
		} else if (errorString.equals("L00")) {
			result = 7;
		} else if (errorString.equals("L01")) {
			result = 8;
		} else if (errorString.equals("L02")) {
			result = 9;
		} else if (errorString.equals("L03")) {
			result = 10;
		} else if (errorString.equals("999")) {
			result = -25;
		} else if (errorString.equals("417")) {
			result = -19;
		} else if (errorString.equals("420")) {
			result = -38;
		} else if (errorString.equals("407")) {
			result = -39;
		} else if (errorString.equals("432")) {
			result = -40;
		} else if (errorString.equals("433")) {
			result = -41;
		} else if (errorString.equals("434")) {
			result = -42;
		} else if (errorString.equals("S01")) {
			result = -1000;
		} else if (errorString.equals("S02")) {
			result = -1001;
		} else if (errorString.equals("S04")) {
			result = -1003;
		} else {
			// 未知のエラー文字列
			result = -1;
		}
		return result;
	}

	/**
	 * Inverse of mapErrorStringToCode for its twelve extra codes, falling back to
	 * codeToErrorString for everything else.
	 */
	public static String codeToErrorStringExtended(int errorCode) {
		String errorString;
		if (errorCode == -26) {
			errorString = "418";
		} else if (errorCode == -27) {
			errorString = "419";
		} else if (errorCode == -28) {
			errorString = "421";
		} else if (errorCode == -29) {
			errorString = "422";
		} else if (errorCode == -30) {
			errorString = "012";
		} else if (errorCode == -31) {
			errorString = "403";
		} else if (errorCode == -32) {
			errorString = "405";
		} else if (errorCode == -33) {
			errorString = "423";
		} else if (errorCode == -34) {
			errorString = "424";
		} else if (errorCode == -35) {
			errorString = "425";
		} else if (errorCode == -36) {
			errorString = "426";
		} else if (errorCode == -37) {
			errorString = "502";
		} else {
			errorString = MGConnectionManager.codeToErrorString(errorCode);
		}
		return errorString;
	}

	/**
	 * Not an exact inverse of errorStringToCode, since collapsed codes come back as one
	 * representative. For example, "H504" gives -8, which gives "H502", and -7 and -1002 both give
	 * "L04". Unknown codes give "L08".
	 */
	public static String codeToErrorString(int errorCode) {
		String errorString;
		if (errorCode == 0) {
			errorString = "000";
		} else if (errorCode == 1) {
			errorString = "100";
		} else if (errorCode == 2) {
			errorString = "101";
		} else if (errorCode == -1) {
			errorString = "L08";
		} else if (errorCode == -2) {
			errorString = "400";
		} else if (errorCode == 3) {
			errorString = "200";
		} else if (errorCode == 11) {
			errorString = "201";
		} else if (errorCode == 4) {
			errorString = "300";
		} else if (errorCode == 5) {
			errorString = "301";
		} else if (errorCode == -5) {
			// Mirrors the "110" case of errorStringToCode: converting -5 also empties the cookie
			// store.
			MGConnectionManager.clearCookies();
			errorString = "110";
		} else if (errorCode == 6) {
			errorString = "302";
		} else if (errorCode == -6) {
			errorString = "399";
		} else if (errorCode == 0) {
			errorString = "001";
		} else if (errorCode == -7 || errorCode == -1002) {
			errorString = "L04";
		} else if (errorCode == -8) {
			errorString = "H502";
		} else if (errorCode == -15) {
			errorString = "H500";
		} else if (errorCode == -9) {
			errorString = "L06";
		} else if (errorCode == -17) {
			errorString = "010";
		} else if (errorCode == -24) {
			// メンテナンスモード中
			errorString = "H503";
		} else if (errorCode == 7) {
			errorString = "L00";
		} else if (errorCode == 8) {
			errorString = "L01";
		} else if (errorCode == 9) {
			errorString = "L02";
		} else if (errorCode == 10) {
			errorString = "L03";
		} else if (errorCode == -25) {
			errorString = "999";
		} else if (errorCode == -19) {
			errorString = "417";
		} else if (errorCode == -38) {
			errorString = "420";
		} else if (errorCode == -39) {
			errorString = "407";
		} else if (errorCode == -40) {
			errorString = "432";
		} else if (errorCode == -41) {
			errorString = "433";
		} else if (errorCode == -42) {
			errorString = "434";
		} else if (errorCode == -1000) {
			errorString = "S01";
		} else if (errorCode == -1001) {
			errorString = "S02";
		} else if (errorCode == -1003) {
			errorString = "S04";
		} else {
			errorString = "L08";
		}
		return errorString;
	}

	public static boolean isRetryableCode(int errorCode) {
		// False for success, the listed codes and every service error code; everything else,
		// unknown values included, counts as retryable. Example: -8 from "H502" and -9 from "L06"
		// are retryable, -24 from "H503" is not.
		return !(errorCode == 0 || 5 == errorCode || -12 == errorCode || -25 == errorCode
				|| -6 == errorCode || -7 == errorCode || 4 == errorCode || 9 == errorCode
				|| 10 == errorCode || -5 == errorCode || -43 == errorCode || isServiceErrorCode(errorCode));
	}

	/**
	 * Reads the flag under connectionStateLock so a change from setServerAvailable on another
	 * thread is seen. True when the server is not available (offline).
	 */
	public static boolean isOffline() {
		boolean result = false;
		synchronized (connectionStateLock) {
			result = !serverAvailable;
		}
		return result;
	}

	public static void setServerAvailable(boolean available) {
		// Written under connectionStateLock, so isOffline on another thread sees the new value.
		synchronized (connectionStateLock) {
			serverAvailable = available;
		}
	}

	/**
	 * Keys each Set-Cookie header by the text before its first '=' and keeps the whole header
	 * string as the value; e.g. "sid=abc; Path=/" is stored as sid mapped to "sid=abc; Path=/". A
	 * later header with the same name replaces an earlier one, and headers starting with '=' are
	 * skipped. Returns null when no cookies remain.
	 */
	private static HashMap<String, String> parseSetCookies(
			HttpURLConnection connection) {
		List<String> cookies = connection.getHeaderFields().get("Set-Cookie");
		if (cookies == null) {
			return null;
		}

		HashMap<String, String> cookieMap = new HashMap<String, String>();
		for (String cookie : cookies) {
			if (cookie == null)
				continue;
			String[] cookieNameValue = cookie.split("=");
			if (cookieNameValue.length > 0 && !cookieNameValue[0].equals("")) {
				cookieMap.put(cookieNameValue[0], cookie);
			}
		}
		if (cookieMap.size() > 0) {
			return cookieMap;
		} else {
			return null;
		}
	}

	/**
	 * Merges under cookieLock, replacing any stored cookie of the same name; a null map changes
	 * nothing.
	 */
	public static void addCookies(HashMap<String, String> cookieMap) {
		synchronized (cookieLock) {
			if (cookieMap != null) {
				for (Iterator<Map.Entry<String, String>> itr = cookieMap.entrySet().iterator(); itr.hasNext();) {
					Map.Entry<String, String> ent = itr.next();
					cookieStore.put(ent.getKey(), ent.getValue());
				}
			}
		}
	}

	public static void clearCookies() {
		synchronized (cookieLock) {
			cookieStore.clear();
		}
	}

	/**
	 * Joins the stored values with "; " into one Cookie header while holding cookieLock; each
	 * value is the full string kept by parseSetCookies. With an empty store the header is still
	 * added, with an empty value.
	 */
	private static void addCookieHeader(URLConnection connection) {
		if(cookieStore == null) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		synchronized (cookieLock) {
			for (Iterator<Map.Entry<String, String>> itr = cookieStore.entrySet().iterator(); itr.hasNext();) {
				Map.Entry<String, String> ent = itr.next();
				buf.append(ent.getValue());
				if (itr.hasNext()) {
					buf.append("; ");
				}
			}
		}
		connection.addRequestProperty("Cookie", buf.toString());
	}

	/**
	 * Static synchronized, so it shares the class monitor with getMaintenanceBody and
	 * clearMaintenanceBody, and 503 responses are handled one at a time. It reads the error body
	 * up to Content-Length in chunks of at most 8 KiB. Example: a length of 20000 gives reads of
	 * 8192, 8192 and 3616 bytes.
	 */
	private static synchronized void handleServiceUnavailable(
			URLConnection connection, MGResponse result) throws IOException {
		InputStream errorStream = null;
		if (connection instanceof HttpsURLConnection) {
			errorStream = ((HttpsURLConnection) connection).getErrorStream();
		} else {
			errorStream = ((HttpURLConnection) connection).getErrorStream();
		}
		int endLength = 0;
		String sEndLength = connection.getHeaderField("Content-Length");
		if (sEndLength != null) {
			try {
				endLength = Integer.valueOf(sEndLength.trim());
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// A missing, zero or non-numeric Content-Length, or a missing error stream, skips the read
		// and gives "H504"; a read failure also gives "H504" after the stream is closed.
		if (errorStream != null && endLength > 0) {
			ByteArrayOutputStream tmpBuff = new ByteArrayOutputStream();
			try {
				byte[] chunk = new byte[Math.min(endLength, 8 * 1024)];
				int remaining = endLength;
				int numberOfRead;
				// The loop also ends if the stream ends before Content-Length bytes arrive,
				// keeping what was read so far.
				while (remaining > 0
						&& (numberOfRead = errorStream.read(chunk, 0, Math.min(chunk.length, remaining))) >= 0) {
					tmpBuff.write(chunk, 0, numberOfRead);
					remaining -= numberOfRead;
				}
			} catch (IOException e) {
				e.printStackTrace();
				result.errorCode = "H504";
				return;
			} finally {
				if (errorStream != null) {
					errorStream.close();
				}
			}
			String errorString = new String(tmpBuff.toByteArray());
			// "H503" maps to -24, a service error that isRetryableCode rejects, and it keeps the
			// body for getMaintenanceModeErrorString. "H504" maps to -8, which is retryable.
			if (errorString.contains("Offline for Maintenance")) {
				result.errorCode = "H503";
				maintenanceReplyBody = errorString;
			} else {//合致文言がないなら唯の503
				result.errorCode = "H504";
			}
		} else {//どう転んでも503
			result.errorCode = "H504";
		}
	}

	private static synchronized String getMaintenanceBody() {
		return maintenanceReplyBody;
	}

	private static synchronized void clearMaintenanceBody() {
		maintenanceReplyBody = null;
	}

	/**
	 * Consumes the saved maintenance body: it is cleared before the page is fetched, so a second
	 * call returns null until another 503 saves one. Must run off the main thread, because the
	 * fetch goes through the GET wrapper.
	 */
	public static String getMaintenanceModeErrorString() {
		String maintenanceBody = getMaintenanceBody();
		if (maintenanceBody == null) {
			Log.e("PUBLIS",
					"MGConnectionManager:getMaintenanceModeErrorString() "
							+ "maintenance reply body is null.");
			return null;
		}
		clearMaintenanceBody();

		String urlStr = StringUtils.getUrlFromIframe(maintenanceBody);
		if (urlStr == null) {
			Log.e("PUBLIS",
					"MGConnectionManager:getMaintenanceModeErrorString() "
							+ "maintenance error url is null.");
			return null;
		}

		// The iframe URL is fetched once with no cookies and no retry. Only a 200 with a non-empty
		// body is returned, with each <br>, <BR/> or <br /> turned into a newline, e.g. "a<BR/>b"
		// becomes "a" and "b" on two lines.
		MGResponse response = connectGetWithTimeout(urlStr, null, false, false, 10000, 60000);
		if (response == null || response.body == null) {
			return null;
		}

		if (response.statusCode != 200 || response.body.length == 0) {
			return null;
		}

		String result = new String(response.body);
		result = result.replaceAll("<[Bb][Rr]\\s*/?>", "\n"); //改行タグを改行自体に置換
		return result;
	}

	/**
	 * コイン（課金コイン）履歴を取得します。
	 * @param appId
	 * @param appVersion
	 * @param deviceId
	 * @param greaterThanEpochTime 指定した場合greater_thanとして付加する
	 * @param lessThanEpochTime 指定した場合less_thanとして付加する
	 * @param limit 指定した場合limitとして付加する
	 * @return コイン履歴を取得するAPIの接続・取得結果
	 */
	public static MGResponse connectCoinHistories(String appId, String appVersion, String deviceId, String greaterThanEpochTime, String lessThanEpochTime, String limit) {
		// Only non-null filters are appended, and without encoding. The request is a
		// cookie-sending GET with retry and default timeouts.
		StringBuilder urlBuf = new StringBuilder(coinHistoriesPath);
		//&aid=[AID]&aver=[AVER]
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion);
		//&did=[デバイスID]
		urlBuf.append("&did=").append(deviceId);
		if (greaterThanEpochTime != null) {
			//&greater_than=1440636000
			urlBuf.append("&greater_than=").append(greaterThanEpochTime);
		}
		if (lessThanEpochTime != null) {
			//&less_than=1440636000
			urlBuf.append("&less_than=").append(lessThanEpochTime);
		}
		if (limit != null) {
			urlBuf.append("&limit=").append(limit);
		}
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}


	/**
	 * コイン商品一覧を取得する
	 * @param appId AID=[AID]
	 * @param appVersion AVER=[AVER]
	 * @return コイン商品一覧を取得するAPIの接続・取得結果
	 */
	public static MGResponse connectCoinProducts(String appId, String appVersion) {
		StringBuilder urlBuf = new StringBuilder(coinProductsPath);
		//&AID=[AID]&AVER=[AVER]
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion);
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}

	/**
	 * コインでの購入を行う
	 * @param appId AID=[AID]
	 * @param appVersion AVER=[AVER]
	 * @param deviceId
	 * @param contentId
	 * @param priceInCoin
	 * @return コインによる購入を行うAPIの接続・取得結果
	 */
	public static MGResponse connectCoinCheckout(String appId, String appVersion, String deviceId, String contentId, String priceInCoin) {
		// All parameters travel in the query string and postParams is null, so the POST has no
		// body. The retry loop can send the checkout up to three times when responses are 400, 500
		// or missing.
		StringBuilder urlBuf = new StringBuilder(coinCheckoutsPath);
		//&AID=[AID]&AVER=[AVER]
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion);
		//&did=[デバイスID]
		urlBuf.append("&did=").append(deviceId);
		//&cid=[コンテンツID]
		urlBuf.append("&cid=").append(contentId);
		//&price_in_coin=[購入しようとするコンテンツのコイン利用時の価格]
		urlBuf.append("&price_in_coin=").append(priceInCoin);
		MGResponse response = connectWithRetry(urlBuf.toString(), null, true, 3, 1000);
		return response;
	}

	/**
	 * アプリ利用イベントを送信する
	 * @param appId
	 * @param appVersion
	 * @param deviceId
	 * @return API応答
	 */
	public static MGResponse connectUseOfAppEvent(String appId, String appVersion, String deviceId) {
		// A body-less POST with its parameters in the URL, retried like connectCoinCheckout.
		StringBuilder urlBuf = new StringBuilder(useOfAppEventPath);
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion);
		urlBuf.append("&did=").append(deviceId);
		MGResponse response = connectWithRetry(urlBuf.toString(), null, true, 3, 1000);
		return response;
	}

	/**
	 * 指定したイベントの結果を送信する
	 * @param appId
	 * @param appVersion
	 * @param deviceId
	 * @param historyId
	 * @param resultCode
	 * @return
	 */
	public static MGResponse connectEventResult(String appId, String appVersion, String deviceId, String historyId, String resultCode) {
		// eventsPath ends with "/", so the history id follows it directly, e.g. "42" gives
		// .../events/42?aid=...; the result code is appended without encoding.
		StringBuilder urlBuf = new StringBuilder(eventsPath);
		urlBuf.append(historyId);
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion);
		urlBuf.append("&did=").append(deviceId);
		urlBuf.append("&result_code=").append(resultCode);
		MGResponse response = connectWithRetry(urlBuf.toString(), null, true, 3, 1000);
		return response;
	}

	/**
	 * 読了イベントを送信する
	 * @param appId
	 * @param appVersion
	 * @param deviceId
	 * @param contentId
	 * @return API応答
	 */
	public static MGResponse connectCompletionOfReading(String appId, String appVersion, String deviceId, String contentId) {
		StringBuilder urlBuf = new StringBuilder(completionOfReadingEventPath);
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion);
		urlBuf.append("&did=").append(deviceId);
		urlBuf.append("&cid=").append(contentId);
		MGResponse response = connectWithRetry(urlBuf.toString(), null, true, 3, 1000);
		return response;
	}

	/**
	 * 指定イベントのユーザーイベント履歴の一覧を取得する。
	 * @param appId
	 * @param did
	 * @param historyEventId
	 * @param page 指定した場合pageとして付加する
	 * @param perPage 指定した場合per_pageとして付加する
	 * @return ユーザーイベント履歴の一覧を取得するAPIの接続・取得結果
	 */
	public static MGResponse connectEventHistories(String appId, String did,
			String historyEventId,
			String page, String perPage) {
		// page and perPage are strings and are added only when non-null; unlike most calls here,
		// no aver parameter is sent.
		StringBuilder urlBuf = new StringBuilder(String.format(eventHistoriesFormat, historyEventId));
		urlBuf.append("?did=").append(did);
		urlBuf.append("&aid=").append(appId);
		if (page != null) {
			urlBuf.append("&page=").append(page);
		}
		if (perPage != null) {
			urlBuf.append("&per_page=").append(perPage);
		}

		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}

	/**
	 * 読了イベントを既に達成しているか確認する。
	 * @param appId
	 * @param appVersion
	 * @param deviceId
	 * @param contentId
	 * @return Api応答
	 */
	public static MGResponse connectCompletionAlreadyAchieved(String appId, String appVersion, String deviceId, String contentId) {
		// did comes first in this query; all values are appended unencoded, and the GET sends
		// cookies and retries.
		StringBuilder urlBuf = new StringBuilder(alreadyAchievesPath);
		urlBuf.append("?did=").append(deviceId);
		urlBuf.append("&aid=").append(appId).append("&aver=").append(appVersion);
		urlBuf.append("&cid=").append(contentId);
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}

	/**
	 * コインの設定を取得する
	 * @param appId AID=[AID]
	 * @param appVersion AVER=[AVER]
	 * @param deviceId
	 * @return コイン設定を取得するAPIの接続・取得結果
	 */
	public static MGResponse connectCoinsConfig(String appId, String appVersion, String deviceId) {
		StringBuilder urlBuf = new StringBuilder(coinsConfigPath);
		//&did=[デバイスID]
		urlBuf.append("?did=").append(deviceId);
		//&AID=[AID]&AVER=[AVER]
		urlBuf.append("&aid=").append(appId).append("&aver=").append(appVersion);
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectSerialsSearchByTags(String appId,
			List<String> tagIdList, boolean withContentHavingTag) {
		// A null or empty list returns null without a request. Tag ids are comma-joined into
		// work_id_token, e.g. a and b give work_id_token=a,b. include_contents_infos=true is added
		// only when asked for.
		if (tagIdList == null || tagIdList.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder(worksPath);
		buf.append("?aid=").append(appId);
		buf.append("&work_id_token=");
		boolean first = true;
		for (String tagId: tagIdList) {
			if (first) {
				first = false;
			} else {
				buf.append(',');
			}
			buf.append(tagId);
		}
		if (withContentHavingTag) {
			buf.append("&include_contents_infos=true");
		}
		MGResponse response = connectGetWithTimeout(buf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectWorkById(String appId,
			String workId, boolean withInfos) {
		// A null or empty workId returns null without a request; otherwise the id becomes a path
		// segment after the works URL.
		if (workId == null || workId.isEmpty()) {
			return null;
		}
		StringBuilder buf = new StringBuilder(worksPath);
		buf.append("/" + workId);
		buf.append("?aid=").append(appId);
		if (withInfos) {
			buf.append("&include_contents_infos=true");
		}
		MGResponse response = connectGetWithTimeout(buf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	/**
	 * 作品一覧を取得する
	 * @param appId
	 * @param page
	 * @param perPage
	 * @param order asc または desc
	 * @return
	 */
	public static MGResponse connectWorksList(String appId,
			int page,
			int perPage,
			String order) {
		// order is appended after "title_pronunciation%20", so it must be a bare direction such as
		// asc or desc. This listing always asks for contents infos and has_work_coin.
		StringBuilder buf = new StringBuilder(worksPath);
		buf.append("?aid=").append(appId)
		.append("&order=title_pronunciation%20").append(order) //ASC or DESC
		.append("&page=").append(page)
		.append("&per_page=").append(perPage)
		.append("&include_contents_infos=true")
		.append("&has_work_coin=true");
		MGResponse response = connectGetWithTimeout(buf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	/**
	 * 作品のエピソード一覧を取得する
	 * @param appId
	 * @param workIdToken
	 * @param order
	 * @param page
	 * @param perPage
	 * @param afterUpdateOnly trueの場合after_update_notification_date=1を付加する
	 * @return
	 */
	public static MGResponse connectWorkEpisodes(String appId,
			String workIdToken,
			String order,
			int page, int perPage,
			boolean afterUpdateOnly) {
		// The sort key is serial_volume with the caller's direction;
		// after_update_notification_date=1 is added only when afterUpdateOnly is true.
		StringBuilder buf = new StringBuilder(worksPath);
		buf.append("/").append(workIdToken)
		.append("/episodes?aid=").append(appId)
		.append("&order=serial_volume%20").append(order)
		.append("&page=").append(page)
		.append("&per_page=").append(perPage);
		if (afterUpdateOnly) {
			buf.append("&after_update_notification_date=1");
		}
		MGResponse response = connectGetWithTimeout(buf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectEpisodeBySerialVolume(String appId,
			String workIdToken,
			int serialVolume) {
		// Filters by a single serial volume, sorted ascending; no page or per_page is sent.
		StringBuilder buf = new StringBuilder(worksPath);
		buf.append("/").append(workIdToken)
		.append("/episodes?aid=").append(appId)
		.append("&serial_volume=").append(serialVolume)
		.append("&order=serial_volume%20asc");
		MGResponse response = connectGetWithTimeout(buf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	/**
	 * 単巻一覧を取得する。
	 * @param appId
	 * @param workIdToken
	 * @param order
	 * @param page
	 * @param perPage
	 */
	public static MGResponse connectWorkVolumes(String appId,
			String workIdToken,
			String order,
			int page, int perPage) {
		StringBuilder buf = new StringBuilder(worksPath);
		buf.append("/").append(workIdToken)
		.append("/volumes?aid=").append(appId);
		// order must not be null, since equals is called on it. "asc" sorts by serial_volume asc;
		// any other value, e.g. "desc", sorts by name2 desc and then by serial_volume in that
		// value's direction.
		if (order.equals("asc")) {
			buf.append("&order=serial_volume%20");
		} else {
			buf.append("&order=name2%20desc,serial_volume%20");
		}
		buf.append(order)
		.append("&page=").append(page)
		.append("&per_page=").append(perPage);
		MGResponse response = connectGetWithTimeout(buf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectPeriodicalSerials(String appId, String aver,
			int perPage, String sortOrder, int escapeFinished) {
		// Always requests page 1. An escapeFinished of -1 omits the days filter; any other value
		// is sent as within_days_from_periodical_start_date.
		StringBuilder buf = new StringBuilder(worksPath);
		//?aid=hoge
		buf.append("?aid=").append(appId)
		//&aver=1.2.3
		.append("&aver=").append(aver)
		.append("&is_periodical=true");
		//&order=updated_at asc
		if (sortOrder != null) {
			buf.append("&order=").append(sortOrder);
		}
		//&page=1&per_page=10
		buf.append("&page=1&per_page=").append(perPage);
		if (escapeFinished != -1) {
			buf.append("&within_days_from_periodical_start_date=").append(escapeFinished);
		}
		MGResponse response = connectGetWithTimeout(buf.toString(), null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectPeriodicalWorks(String appId, String aver,
			String tags,
			String firstLetter,
			int page, int perPage) {
		// The tags argument is sent as the q parameter rather than as tags, and it is not encoded.
		StringBuilder buf = new StringBuilder(worksPath);
		//?aid=hoge
		buf.append("?aid=").append(appId)
		//&aver=1.2.3
		.append("&aver=").append(aver)
		.append("&is_periodical=true")
		.append("&order=title_pronunciation%20asc");
		if (tags != null) {
			buf.append("&q=").append(tags);
		}
		if (firstLetter != null) {
			buf.append("&first_character=").append(firstLetter);
		}
		buf.append("&page=").append(page)
		.append("&per_page=").append(perPage);
		MGResponse response = connectGetWithTimeout(buf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	/**
	 * PPV購入。
	 * @param did
	 * @param appId
	 * @param aver
	 * @param contentId
	 * @param priceInCoin
	 */
	public static MGResponse connectPpvPurchase(String did,
			String appId, String aver,
			String contentId,
			String priceInCoin) {
		// Sent as a form POST body, retried up to three times 1 s apart.
		StringBuilder multipartParamBuf = new StringBuilder();
		multipartParamBuf.append("did=").append(did)
		.append("&aid=").append(appId)
		.append("&aver=").append(aver)
		.append("&cid=").append(contentId)
		.append("&price_in_coin=").append(priceInCoin);
		MGResponse response
		= connectWithRetry(ppvRightsPath, multipartParamBuf.toString(),
				true, 3, 1000);
		return response;
	}

	/**
	 * 購入したPPV権を削除する。
	 * @param did
	 * @param appId
	 * @param aver
	 * @param ppvRightsId
	 */
	public static MGResponse connectPpvRightsById(String did,
			String appId, String aver,
			int ppvRightsId) {
		StringBuilder urlBuf = new StringBuilder(ppvRightsPath);
		urlBuf.append("/").append(ppvRightsId)
		.append("?did=").append(did)
		.append("&aid=").append(appId)
		.append("&aver=").append(aver);
		// Removal uses HTTP DELETE through connectDeleteWithRetry, with did, aid and aver in the
		// query string.
		MGResponse response = connectDeleteWithRetry(urlBuf.toString());
		return response;
	}

	/**
	 * 購入したPPV権の一覧を取得する。
	 * @param did
	 * @param appId
	 * @param aver
	 */
	public static MGResponse connectPpvRights(String did,
			String appId, String aver) {
		StringBuilder urlBuf = new StringBuilder(ppvRightsPath);
		urlBuf.append("?did=").append(did)
		.append("&aid=").append(appId)
		.append("&aver=").append(aver);
		MGResponse response
		= connectGetWithTimeout(urlBuf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	/**
	 * コンテンツライセンスを取得する。
	 * @param did
	 * @param appId
	 * @param aver
	 * @param ppvRightsId
	 * @param format
	 */
	public static MGResponse connectPpvLicense(String did,
			String appId, String aver,
			int ppvRightsId,
			int format) {
		// Before any request, the format name from MGContentsManager must match one of
		// SLIM_CONFIG.downloadFormats, ignoring case. Otherwise a fresh MGResponse is returned
		// with status -1 and code "L08".
		String[] downloadFormats = SLIM_CONFIG.downloadFormats;
		if (downloadFormats == null) {
			Log.e("PUBLIS",
					"MGConnectionManager:connectGetPpvLicense() "
							+ "there is no supported format for ppv");
			return new MGResponse();
		}
		String formatName = MGContentsManager.getContentFormatName(format);
		boolean hasSupportingFormat = false;
		for (String acceptFormat: downloadFormats) {
			if (acceptFormat.equalsIgnoreCase(formatName)) {
				hasSupportingFormat = true;
				break;
			}
		}
		if (!hasSupportingFormat) {
			Log.e("PUBLIS",
					"MGConnectionManager:connectGetPpvLicense() "
							+ "non supported format : " + formatName);
			return new MGResponse();
		}
		StringBuilder urlBuf = new StringBuilder(ppvRightsPath);
		urlBuf.append("/").append(ppvRightsId).append("/license")
		.append("?did=").append(did)
		.append("&aid=").append(appId)
		.append("&aver=").append(aver)
		.append("&format=").append(formatName);
		MGResponse response = connectGetWithTimeout(urlBuf.toString(),
				null, true, true, -1, -1);
		return response;
	}

	/**
	 * Form POST to the rental rights path with retry; unlike the purchase call, no aver is sent.
	 */
	public static MGResponse connectPpvRentalPurchase(String did, String appId, String contentId, String priceInCoin) {
		StringBuilder paramBuff = new StringBuilder();
		paramBuff.append("did=").append(did)
		.append("&aid=").append(appId)
		.append("&cid=").append(contentId)
		.append("&price_in_coin=").append(priceInCoin);
		MGResponse response
		= connectWithRetry(ppvRentalRightsPath, paramBuff.toString(), true, 3, 1000);
		return response;
	}

	public static MGResponse connectPpvRentalMedal(String did, String appId,
			String contentId,
			String workIdToken) {
		// The workIdToken argument is sent as medal_id_token, to the same rental rights path as
		// connectPpvRentalPurchase.
		StringBuilder paramBuff = new StringBuilder();
		paramBuff.append("did=").append(did)
		.append("&aid=").append(appId)
		.append("&cid=").append(contentId)
		.append("&medal_id_token=").append(workIdToken);
		MGResponse response
		= connectWithRetry(ppvRentalRightsPath, paramBuff.toString(), true, 3, 1000);
		return response;
	}

	public static MGResponse connectPpvRentalRights(String did,
			String appId,
			String workIdToken,
			int page, int perPage) {
		StringBuilder urlBuff = new StringBuilder(ppvRentalRightsPath);
		urlBuff.append("?did=").append(did)
		.append("&aid=").append(appId);
		if (workIdToken != null) {
			urlBuff.append("&work_id_token=").append(workIdToken);
		}
		// page and perPage are sent only when positive, so 0 and -1 both leave them out.
		if (page > 0) {
			urlBuff.append("&page=").append(page);
		}
		if (perPage > 0) {
			urlBuff.append("&per_page=").append(perPage);
		}
		MGResponse response
		= connectGetWithTimeout(urlBuff.toString(), null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectPpvRentalCheck(String did, String appId,
			int ppvRentalRightsId) {
		// The rental rights id becomes a path segment followed by /check; this is a GET with
		// cookies and retry.
		StringBuilder urlBuff = new StringBuilder(ppvRentalRightsPath);
		urlBuff.append("/").append(ppvRentalRightsId).append("/check")
		.append("?did=").append(did)
		.append("&aid=").append(appId);
		MGResponse response = connectGetWithTimeout(urlBuff.toString(), null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectPpvRentalLicense(String did, String appId,
			int ppvRentalRightsId, int format) {
		// Applies the same format check as connectPpvLicense before requesting the rental license.
		String[] downloadFormats = SLIM_CONFIG.downloadFormats;
		if (downloadFormats == null) {
			Log.e("PUBLIS",
					"MGConnectionManager:connectGetPpvRentalLicense() "
							+ "there is no supported format for ppv");
			return new MGResponse();
		}
		String formatName = MGContentsManager.getContentFormatName(format);
		boolean hasSupportingFormat = false;
		for (String acceptFormat: downloadFormats) {
			if (acceptFormat.equalsIgnoreCase(formatName)) {
				hasSupportingFormat = true;
				break;
			}
		}
		if (!hasSupportingFormat) {
			Log.e("PUBLIS",
					"MGConnectionManager:connectGetPpvRentalLicense() "
							+ "non supported format : " + formatName);
			return new MGResponse();
		}
		StringBuilder urlBuff = new StringBuilder(ppvRentalRightsPath);
		urlBuff.append("/").append(ppvRentalRightsId).append("/license")
		.append("?did=").append(did)
		.append("&aid=").append(appId)
		.append("&format=").append(formatName);
		MGResponse response = connectGetWithTimeout(urlBuff.toString(), null, true, true, -1, -1);
		return response;
	}

	/**
	 * 配信が終了した定期刊行作品の一覧を取得する。
	 * @param appId AID=[AID]
	 * @param appVersion AVER=[AVER]
	 * @param serialDeliveryFrequency periodical_frequencyの値
	 * @param order 配信停止日のソート順
	 * @param perPage 一ページあたりの件数
	 * @param page ページ
	 * @return 配信終了作品の一覧を取得するAPIの接続・取得結果
	 */
	public static MGResponse connectFinishedPeriodicals(String appId, String appVersion,
			String serialDeliveryFrequency, String order, int perPage, int page) {
		// Built on worksBasePath from buildMirrorHttpsUrl, not the worksPath used by the other
		// works calls. The order becomes periodical_stop_date, an encoded space and the direction,
		// e.g. "asc" gives periodical_stop_date%20asc.
		StringBuilder urlBuf = new StringBuilder(worksBasePath);
		String orderString = "periodical_stop_date%20"+order;
		//AID=hoge&AVER=1.2.3
		urlBuf.append("?aid=").append(appId).append("&aver=").append(appVersion)
		//&is_periodical=true
		.append("&is_periodical=true")
		.append("&periodical_status=finished")
		//&periodical_frequency
		.append("&periodical_frequency=").append(serialDeliveryFrequency)
		//&order=periodical_stop_date ASC
		.append("&order=").append(orderString)
		//&per_page=PER_PAGE
		.append("&per_page=").append(perPage)
		//&page=5
		.append("&page=").append(page);
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectTakeoverCode(String did) {
		// aid and aver are fixed values here rather than arguments, matching connectTakeover and
		// connectPostForm.
		StringBuilder urlBuf = new StringBuilder(takeoverCodePath);
		//did=%s&aid=%s&aver=%s
		urlBuf.append("?did=").append(did).append("&aid=").append("YOUR_AID").append("&aver=").append("2.1.6");
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}

	public static MGResponse connectTakeover(String did, String code) {
		StringBuilder paramBuf = new StringBuilder();
		paramBuf.append("did=").append(did)
		.append("&aid=YOUR_AID&aver=2.1.6")
		.append("&takeover_code=").append(code);
		// The takeover code is appended without encoding and posted with up to three tries.
		MGResponse response = connectWithRetry(takeoverPath, paramBuf.toString(), true, 3, 1000);

		return response;
	}

	/**
	 * タグで絞り込んだ作品のエピソード一覧を取得する
	 * @param appId AID=[AID]
	 * @param order
	 * @param tagId
	 * @param workIdToken
	 * @return
	 */
	public static MGResponse connectWorkEpisodesByTags(String appId,
			String order,
			String tagId,
			String workIdToken
			) {
		// workIdToken fills the path through a positional format, and per_page is fixed at 200
		// with no page parameter, so only one page is requested.
		String urlPath = String.format("api4app/v2/works/%1$s/episodes", workIdToken);
		urlPath = SLIM.buildMirrorHttpsUrl(urlPath);
		StringBuilder urlBuf = new StringBuilder(urlPath);
		//AID=hoge
		urlBuf.append("?aid=").append(appId)
		.append("&order=").append(order)
		.append("&tags=").append(tagId)
		.append("&per_page=").append("200");
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);

		return response;
	}

	/**
	 * 作品の単巻一覧を取得する
	 * @param appId
	 * @param order
	 * @param workIdToken
	 * @return
	 */
	public static MGResponse connectWorkVolumesByOrder(String appId,
			String order,
			String workIdToken
			) {
		// order is appended as given, so it must already be in the server's sort syntax and
		// URL-safe.
		String urlPath = String.format("api4app/v2/works/%1$s/volumes", workIdToken);
		urlPath = SLIM.buildMirrorHttpsUrl(urlPath);
		StringBuilder urlBuf = new StringBuilder(urlPath);
		//AID=hoge
		urlBuf.append("?aid=").append(appId)
		.append("&order=").append(order);
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);

		return response;
	}

	public static MGResponse connectAdStirCompletion(String did, String appId, String contentId) {
		StringBuilder formBuf = new StringBuilder();
		formBuf.append("did=").append(did);
		formBuf.append("&aid=").append(appId);
		formBuf.append("&cid=").append(contentId);

		// Calls the wrapper directly: one attempt, no retry, and the body is read for every status
		// because needBodyOnErrorCode is true.
		return connectPostWrapper(adStirCompletionEventPath, formBuf.toString(), true);
	}

	public static MGResponse connectFeature(String appId, String featureName) {
		// featureName becomes a path segment without encoding.
		String urlPath = String.format("api4app/v2/features/%s", featureName);
		urlPath = SLIM.buildMirrorHttpsUrl(urlPath);
		StringBuilder urlBuf = new StringBuilder(urlPath);
		//AID=hoge
		urlBuf.append("?aid=").append(appId);
		MGResponse response = connectGetWithTimeout(urlBuf.toString(), null, true, true, -1, -1);
		return response;
	}

	/**
	 * Filled by the request routines. statusCode -1 and errorCode "L08" stay when no status was
	 * obtained, as in the "L04" response made after an interruption. body is null for file
	 * downloads and for statuses whose body was not read.
	 */
	public static class MGResponse {
		public int statusCode = -1;
		public byte[] body = null;
		public String errorCode = "L08";
		public int totalPages = -1; //レスポンスヘッダーのX-Mgv-TotalPagesの値
		public Date purchasedDate = null; //レスポンスヘッダーのX-Mgv-PurchasedDateの値
		public String lastModified; //レスポンスヘッダーのLast-Modifiedの値
		public String etag = null; //レスポンスヘッダーのETagの値
		/**
		 * Set to the request URL; readResponseHeaders tests it for the v1 contents page prefix.
		 */
		public String url = null;
		public String cacheKey; //ダウンロード先のファイルパス
		/**
		 * Cookies parsed from this response, or null when there were none or the routine did not
		 * read them.
		 */
		public HashMap<String, String> cookies = null;
	}

	public static class AuthCredential {
	}
}
