/*
 * Runs account-management requests against the server on an AsyncTask and reports each outcome to
 * a ConnectionResultListener. Each request pairs a fresh AccountAuthConnTask with a RequestExector
 * subclass. doInBackground calls the executor's buildResponse, which builds a query with
 * buildParams, connects and turns the server error string into an internal code with
 * convertErrorCode; onPostExecute hands the result to the executor's onResponse. A status of -5
 * instead sends the task through recreateUserSession, whose result reaches the executor's
 * onResult, which either reruns the request on a new task or notifies the listener. currentTask
 * holds the last started task, and isIdle reads it so sendRequestUnregister can refuse to start
 * while another request runs.
 */
package com.talbeza.android.sh_naruto.preference;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager.MGResponse;
import com.talbeza.android.sh_naruto.common.NativeMethods;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.util.GeneralWebApiParamCreater;
import com.talbeza.android.util.MDUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds the context, login key and account manager used by every executor; the executors are inner
 * classes, so they read loginKey, the URL fields and currentTask from this enclosing instance.
 */
public class AccountAuthConnection {

	// Request flag bits
	private final int FLAG_BIT1 = 1;
	/**
	 * Each constant is one bit. The literal masks passed to buildParams combine them, e.g. 0x0D =
	 * FLAG_BIT1 | FLAG_BIT4 | FLAG_BIT8 = 1+4+8.
	 */
	private final int FLAG_BIT2 = 1 << 1;
	private final int FLAG_BIT4 = 1 << 2;
	private final int FLAG_BIT8 = 1 << 3;
	private final int FLAG_BIT64 = 1 << 6;
	private final int FLAG_BIT128 = 1 << 7;
	private final int FLAG_BIT256 = 1 << 8;

	/**
	 * errorStr is either the raw server code string or a local marker such as "-1", "-2" or "L08".
	 * errorCode is the matching converted value, and extra is a per-request payload or null.
	 */
	public interface ConnectionResultListener {
		/**
		 * 通信結果を通知する。
		 *
		 * @param errorStr
		 *            サーバーから返された結果文字列。
		 * @param errorCode
		 *            結果文字列を変換したエラーコード。
		 * @param extra
		 *            リクエストごとの付随データ。
		 */
		public abstract void onResult(String errorStr, int errorCode, Object extra);
	}

	/**
	 * The no-argument form supplies an empty MGResponse and a null extra, so onPostExecute still
	 * has a response to read when buildResponse returned null.
	 */
	class AccountAuthResponseData {
		public final MGConnectionManager.MGResponse response;
		public final Object extra;
		public AccountAuthResponseData() {
			response = new MGConnectionManager.MGResponse();
			extra = null;
		}
		public AccountAuthResponseData(MGConnectionManager.MGResponse response, Object extra) {
			this.response = response;
			this.extra = extra;
		}
	}

	/**
	 * Strategy for one API call. buildResponse runs on the worker thread and onResponse runs from
	 * onPostExecute. onResult runs after a session re-creation, and shouldHandleError answers the
	 * account manager's onAuthError; subclasses override only what they need.
	 */
	class RequestExector {
		/**
		 * Private, yet the nested subclasses and the anonymous executor in sendRequestUnregister
		 * can still call it because they share the same top-level class.
		 */
		private RequestExector() {
		}

		/**
		 * doInBackground から呼び出され、リクエストの送信とレスポンスの解析を行う。
		 *
		 * @param params
		 *            The parameters of the task.
		 * @return The response with the retrieved and parsed data.
		 */
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// doInBackground replaces this null with an empty AccountAuthResponseData.
			return null;
		}

		/**
		 * セッション再生成の結果を受けて呼び出される。
		 * 成功時はタスクを再実行し、それ以外はリスナーに結果を通知する。
		 *
		 * @param errorStr
		 * @param errorCode
		 * @param task
		 * @param hasUserIdParam
		 */
		public void onResult(String errorStr, int errorCode, AccountAuthConnTask task, boolean hasUserIdParam) {
			ConnectionResultListener listener = task.listener;
			// Only 0 and -110 count as a successful re-authentication. Any other code goes to the
			// listener with a null extra, and the request is not rerun.
			if (errorCode != 0 && errorCode != -110) {
				listener.onResult(errorStr, errorCode, null);
			} else {
				// An AsyncTask can execute only once, so the retry uses a new task copying
				// executor, params and listener; currentTask moves to it so isIdle tracks the
				// retry.
				currentTask = new AccountAuthConnTask().retryWith(task);
			}
		}

		/**
		 * CreateExector returns false for -101 and RegisterExector for -103; every other code
		 * keeps this default of true.
		 */
		public boolean shouldHandleError(int errorCode, String errorStr) {
			return true;
		}

		/**
		 * With this empty default, a normal response produces no listener call unless a subclass
		 * overrides it.
		 */
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
		}
	}

	/**
	 * アカウント認証 API を非同期で実行するタスク。
	 */
	class AccountAuthConnTask extends AsyncTask {
		/**
		 * リクエストの実行者
		 */
		RequestExector executor = null;

		/**
		 * 非同期で処理するためのパラメータ
		 */
		private Object[] params = null;

		/**
		 * リクエストの通信情報
		 */
		MGConnectionManager.MGResponse response = null;

		/**
		 * 完了時に通信結果を通達するためのリスナー
		 */
		ConnectionResultListener listener = null;
		
		/**
		 * RequestExector を経由してリクエストを実行する。
		 *
		 * @see AsyncTask#execute
		 */
		public final AccountAuthConnTask execute(RequestExector executor,
				ConnectionResultListener listener, Object... params) {
			if (listener == null) {
				new NullPointerException(
						"AccountAuthConnection:  either \"AccountAuthConnectionInterface\" or \"ConnectionResultListener\" are null.");
			}
			// These fields are set before super.execute because doInBackground may start on the
			// worker thread right away and reads executor.
			this.executor = executor;
			this.listener = listener;
			this.params = params;
			// The varargs array goes unchanged to doInBackground. Its first element must be the
			// HashMap keyed by the KEY_ constants.
			return (AccountAuthConnTask) super.execute(params);
		}

		/**
		 * 指定したタスクと同じ実行者・パラメータ・リスナーでリクエストを再実行する。
		 *
		 * @param task
		 *            再実行の元になるタスク
		 * @return
		 */
		public final AccountAuthConnTask retryWith(AccountAuthConnTask task) {
			if (task == null) {
				new NullPointerException("AccountAuthConnection: \"AccountAuthConnTask\" is null.");
			}
			// Copies references only: the original task and the retry share the same params array
			// and map.
			this.executor = task.executor;
			this.params = task.params;
			this.listener = task.listener;
			// super.execute throws IllegalStateException on a task that already ran, which is why
			// every caller builds a new AccountAuthConnTask before calling retryWith.
			return (AccountAuthConnTask) super.execute(params);
		}

		/**
		 * {@link AccountAuthConnection.RequestExector} に対して渡される実行パラメータを参照します。
		 * @return 実行時パラメータの一覧。
		 */
		public final HashMap<Integer, String> getParams(){
			// Requires execute or retryWith to have run first, since params is null until then.
			return (HashMap<Integer, String>) params[0];
		}

		@Override
		protected Object doInBackground(Object[] params) {
			HashMap<Integer, String> args = (HashMap<Integer, String>)params[0];
			// Runs off the UI thread, so the executor's network call does not block the UI.
			AccountAuthResponseData resp = executor.buildResponse(args);
			if (resp == null) {
				// もしメソッドが上書きされなかった場合には、ここでnullが帰ってくるはず。
				resp = new AccountAuthResponseData();
			}
			// Kept on the task so onResponse implementations and recreateUserSession can read or
			// replace the last response after the background step.
			response = resp.response;

			return resp;
		}

		@Override
		protected void onPostExecute(Object result) {
			AccountAuthResponseData resp = (AccountAuthResponseData) result;
	    	// -5 skips onResponse and re-authenticates with the account manager's stored account
	    	// and password. The executor's onResult later decides between a retry and a listener
	    	// call.
	    	if(resp.response.statusCode == -5) {
	    		// セッションが無効の場合はセッション再生成処理実行
	    		MGAccountManager mgr = accountManager;
	    		// Passing this task lets the auth callback reach its executor and listener and
	    		// copy it for the retry.
	    		recreateUserSession(mgr.getAccount(), mgr.getPassword(), this);
	    	}
	    	else
	    		executor.onResponse(this, resp);
		}
	}

	/**
	 * コンテキスト。
	 */
	private final Context context;
	/**
	 * Passed to createParams for every request. In CreateExector, loginKey joined with the account
	 * ID forms the RC4 key.
	 */
	final String loginKey;
	/**
	 * Supplies the stored account and password for session re-creation and queues that
	 * authentication.
	 */
	private final MGAccountManager accountManager;
	/**
	 * Read once at construction. extractDefaultMessage returns it when JSON parsing or the
	 * "default" lookup fails.
	 */
	private final String cantConnectMessage;

	public AccountAuthConnection(Context context, String loginKey, MGAccountManager accountManager) {
		this.context = context;
		this.loginKey = loginKey;
		this.accountManager = accountManager;

		Resources res = context.getResources();
		cantConnectMessage = res.getString(R.string.accountauth_error_cant_connect);
	}

	/**
	 * Extra of CreateExector. decryptedValue stays null unless sendmail is "false", the status is
	 * 0 or 101, and decryption returned bytes.
	 */
	public class CreateResponseData {
		/// ユーザ名
		final String accountId;
		/// 復号された値
		final String decryptedValue;
		public CreateResponseData(String accountId, String decryptedValue) {
			this.accountId = accountId;
			this.decryptedValue = decryptedValue;
		}
	}

	/**
	 * Extra of ActivateExector and RegisterExector. decryptedValue holds the body's "default"
	 * message only for status -115 or -116, and is null otherwise.
	 */
	public class RegisterResponseData {
		/// ユーザ名
		final String accountId;
		/// 設定パスワード
		final String password;
		final String decryptedValue;
		public RegisterResponseData(String accountId, String password, String decryptedValue) {
			this.accountId = accountId;
			this.password = password;
			this.decryptedValue = decryptedValue;
		}
	}

	/**
	 * 登録デバイス一覧の返り値の定義
	 */
	public class ListDevicesResponseData {
		/**
		 * デバイスリスト。
		 */
		final ArrayList<RegisteredDevice> devices = new ArrayList<RegisteredDevice>();

		/**
		 * 登録デバイスの定義
		 */
		public class RegisteredDevice {
			/**
			 * デバイスID
			 */
			String deviceId;
			/**
			 * 端末名
			 */
			String deviceModel;
			/**
			 * 作成時刻
			 */
			String createdAt;
			/**
			 * 登録デバイスの定義
			 * @param deviceId デバイスID
			 * @param deviceModel 端末名
			 * @param createdAt 作成時刻
			 */
			public RegisteredDevice(String deviceId, String deviceModel, String createdAt) {
				// Filled from the device_id, device_model and created_at keys of each array
				// element in ListDevicesExector.onResponse.
				this.deviceId = deviceId;
				this.deviceModel = deviceModel;
				this.createdAt = createdAt;
			}
		}
	}

	// 各 API の URL
	final String registerPath = SLIM.buildHttpsUrl("accounts/register");
	/**
	 * Each URL is built once per instance by SLIM.buildHttpsUrl. convertErrorCode compares its url
	 * argument only with MGConnectionManager.createUserSessionPath, so these values always select
	 * the generic mapping.
	 */
	final String createPath = SLIM.buildHttpsUrl("accounts/create");
	final String activatePath = SLIM.buildHttpsUrl("activate");
	final String softDestroyPath = SLIM.buildHttpsUrl("api4app/v2/accounts/my/soft_destroy");
	final String passwordResetPath = SLIM.buildHttpsUrl("password_resets/create");
	final String emailResetPath = SLIM.buildHttpsUrl("v1/email_reset/create");
	final String deviceRegisteredPath = SLIM.buildHttpsUrl("accounts/device_registered");
	final String listDevicesPath = SLIM.buildHttpsUrl("accounts/list_devices");
	final String unregisterPath = SLIM.buildHttpsUrl("accounts/unregister");
	final String updatePath = SLIM.buildHttpsUrl("accounts/update");

	// Request parameter keys
	private final int KEY_USER_ID = 0;
	/**
	 * Keys of the request map. buildParams reads every key except KEY_5, which ActivateExector
	 * appends to the activate URL as a path segment.
	 */
	private final int KEY_PASSWORD = 1;
	private final int KEY_PIN2 = 2;
	private final int KEY_TARGET_DID = 3;
	private final int KEY_SEND_MAIL = 4;
	private final int KEY_5 = 5;
	private final int KEY_AUTH_TOKEN = 6;
	private final int KEY_SEX = 7;
	private final int KEY_BIRTHDAY = 8;
	private final int KEY_RECEIVE_EMAIL = 9;
	private final int KEY_NEW_EMAIL = 10;

	/**
	 * 現在（または最後に）実行したコネクションのタスク。
	 */
	AccountAuthConnTask currentTask = null;

	/**
	 * レスポンス JSON の "default" メッセージを取り出す。
	 */
	private String extractDefaultMessage(byte[] data) {
		// A null body yields null and an unparsable one yields cantConnectMessage, so callers can
		// tell a missing body from a bad one.
		if (data == null)
			return null;
		JSONTokener tokener = new JSONTokener(new String(data));
        try {
        	// Example: the body {"default":"msg"} returns msg; a body without that key throws
        	// JSONException and falls through to cantConnectMessage.
        	return ((JSONObject) tokener.nextValue()).getString("default");
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        return cantConnectMessage;
	}

	/**
	 * 実行中のタスクがなければ true を返す。
	 */
	final boolean isIdle(){
		// No task yet counts as idle. Otherwise only FINISHED does, so a PENDING or RUNNING task
		// makes sendRequestUnregister report the busy result.
		if(currentTask == null){
			return true;
		}
		else{
			return currentTask.getStatus() == AsyncTask.Status.FINISHED;
		}
	}

	/**
	 * User Session の再生成を行い、結果をタスクの実行者に通知する。
	 *
	 * @param userId アカウントID
	 * @param passWord パスワード
	 * @param task 再生成の結果を通知する接続用タスク
	 */
	final void recreateUserSession(final String userId, final String passWord, final AccountAuthConnTask task) {
		if(passWord == null){
			new NullPointerException("AccountAuthConnection: recreateUserSession():password must be NOT null.");
		}
		// The callback may run after this method returns. It reads the executor from the task at
		// that time.
		accountManager.enqueueAuth(userId, passWord, new MGAccountManager.AccountManagerAuthListener() {
			@Override
			public void onAuthResult(boolean result, int errorCode, String errorStr) {
				// With no task there is nobody to notify, so the result is dropped.
				if (task == null) {
					return;
				}
				RequestExector exectutor = task.executor;
				// Auth codes -17, 1 and -104 reach the executor as "-1" / -999. The base onResult
				// then forwards them to the listener, since -999 is neither 0 nor -110.
				if (errorCode == -17 ||
						errorCode == 1 ||
						errorCode == -104) {
					// hasUserIdParam is true when a user ID was supplied; the unregister executor
					// uses it to choose between retrying and reporting.
					exectutor.onResult("-1", -999, task, userId != null);
				} else {
					exectutor.onResult(errorStr, errorCode, task, userId != null);
				}
				// Runs after onResult, storing the auth error string on the old task. A retry
				// started inside onResult has its own response field and is unaffected.
				task.response = new MGConnectionManager.MGResponse();
				task.response.errorCode = errorStr;
			}
			@Override
			public boolean onAuthError(int errorCode, String errorStr) {
				// Lets each request type give its own answer for particular auth error codes.
				return task.executor.shouldHandleError(errorCode, errorStr);
			}
		});
	}

	/**
	 * Reports a busy connection as "-2" / -998 with no extra; sendRequestUnregister calls it when
	 * isIdle is false.
	 */
	static final void notifyCannotConnect(ConnectionResultListener listener){
		listener.onResult("-2", -998, null);
	}

	/**
	 * Reports a local failure as "L08" / -1; sendRequestUnregister calls it when sha1Sign returns
	 * null.
	 */
	static final void notifyLocalError(ConnectionResultListener listener){
		listener.onResult("L08", -1, null);
	}


	/**
	 * サーバのエラーコードを内部エラーコードに変換する
	 */
	public static int convertErrorCode(String errorStr, String url){
		// A null string goes straight to errorStringToCode before url is read, so url may be null
		// in that case.
		if(errorStr == null){
			return MGConnectionManager.errorStringToCode(errorStr);
		}
		// Only the session-creation URL uses this override table, where "001" gives -101; any
		// other string falls through to the generic table below.
		if(url.equals(MGConnectionManager.createUserSessionPath)) {
			if(errorStr.equals("001")){
				return -101;
			} else if(errorStr.equals("110")){
				return -110;
			} else if(errorStr.equals("115")){
				return -119;
			}
		}
		int errorCode;
		// Generic table, e.g. "105" gives -106 and "503" gives -118. Strings not listed are left
		// to MGConnectionManager.errorStringToCode.
		if(errorStr.equals("001")){
			errorCode = 101;
		} else if(errorStr.equals("011")){
			errorCode = -102;
		} else if(errorStr.equals("100")){
			errorCode = -103;
		} else if(errorStr.equals("103")){
			errorCode = -104;
		} else if(errorStr.equals("104")){
			errorCode = -105;
		} else if(errorStr.equals("105")){
			errorCode = -106;
		} else if(errorStr.equals("106")){
			errorCode = -107;
		} else if(errorStr.equals("107")){
			errorCode = -108;
		} else if(errorStr.equals("108")){
			errorCode = -109;
		} else if(errorStr.equals("120")){
			errorCode = -111;
		} else if(errorStr.equals("121")){
			errorCode = -112;
		} else if(errorStr.equals("122")){
			errorCode = -113;
		} else if(errorStr.equals("405")){
			errorCode = -114;
		} else if(errorStr.equals("601")){
			errorCode = -115;
		} else if(errorStr.equals("602")){
			errorCode = -116;
		} else if(errorStr.equals("502")){
			errorCode = -117;
		} else if(errorStr.equals("503")){
			errorCode = -118;
		} else {
			errorCode = MGConnectionManager.errorStringToCode(errorStr);
		}
		return errorCode;
	}

	/**
	 * ユーザ有効化の API を実行する。
	 */
	class ActivateExector extends RequestExector {

		/**
		 * Not read from params; the returned extra carries whatever values these fields hold when
		 * buildResponse runs.
		 */
		String accountId;
		String password;

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// Mask 0 leaves only the bits buildParams adds for a present user ID (0x20) and
			// password (0x10).
			String optionStr = buildParams(0, params);
			// The token from KEY_5 becomes a URL path segment; Java string concatenation turns a
			// null token into the text "null".
			String token = params.get(KEY_5);
			MGResponse response = MGConnectionManager.connectWithRetry(activatePath + "/" + token, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			// onPostExecute compares this converted value, not the raw server string, with -5.
			response.statusCode = convertErrorCode(response.errorCode, activatePath + "/" + token);

			String secretKey = null;
			if (response.statusCode == -115 ||
					response.statusCode == -116) {
				secretKey = extractDefaultMessage(response.body);
			}
			return new AccountAuthResponseData(response, new RegisterResponseData(accountId, password, secretKey));
		}

		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
			ConnectionResultListener listener = task.listener;
			listener.onResult(resp.response.errorCode, resp.response.statusCode, resp.extra);
		}

		protected ActivateExector() {
			super();
		}
	}

	/**
	 * ユーザ作成の API を実行する。
	 */
	class CreateExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// KEY_SEND_MAIL must be present, because the equals call below is made on this value.
			String securityMail = params.get(KEY_SEND_MAIL);
			String accountId = params.get(KEY_USER_ID);
			// 0x1CF = 1+2+4+8+64+128+256, i.e. all the FLAG_BIT constants together.
			String optionStr = buildParams(0x1CF, params);

			MGResponse response = MGConnectionManager.connectWithRetry(createPath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			response.statusCode = convertErrorCode(response.errorCode, createPath);

			String decryptedValue = null;
			if (securityMail.equals("false") &&
					(response.statusCode == 0 ||
					response.statusCode == 101)) {
				byte[] cryptedToken = loginKey.getBytes();
				// The body is Base64-decoded, then RC4-decrypted with the bytes of loginKey
				// followed by the account ID; e.g. loginKey "k" and account "a" give the key "ka".
				cryptedToken = NativeMethods.base64Decode(response.body);
				cryptedToken = NativeMethods.rc4Decrypt(cryptedToken, (loginKey + accountId).getBytes());
				// A null decryption result leaves decryptedValue null; the response is still
				// delivered.
				if (cryptedToken != null) {
					decryptedValue = new String(cryptedToken);
				}
			}
			return new AccountAuthResponseData(response, new CreateResponseData(accountId, decryptedValue));
		}

		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
	    	if(task.response.statusCode == -5) {
				currentTask = new AccountAuthConnTask().retryWith(task);
	    	}
			else {
				ConnectionResultListener listener = task.listener;
				listener.onResult(resp.response.errorCode, resp.response.statusCode, resp.extra);
			}
		}

		@Override
		public void onResult(String errorStr, int errorCode, AccountAuthConnTask task, boolean hasUserIdParam) {
			HashMap<Integer, String> params = task.getParams();
			String securityMail = params.get(KEY_SEND_MAIL);
			// After re-authentication, a sendmail other than "true" with code -101 or 0 reruns the
			// create request. Everything else follows the base rule, where 0 and -110 also rerun.
			if (!securityMail.equals("true") &&
					(errorCode == -101 ||
					errorCode == 0)) {
				currentTask = new AccountAuthConnTask().retryWith(task);
			}
			else {
				super.onResult(errorStr, errorCode, task, hasUserIdParam);
			}
		}

		@Override
		public boolean shouldHandleError(int errorCode, String errorStr) {
			// Answers false for -101 only; every other code keeps the base answer true.
			if (errorCode == -101)
				return false;
			return super.shouldHandleError(errorCode, errorStr);
		}
	}

	/**
	 * ユーザ登録の API を実行する。
	 */
	class RegisterExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// Same full 0x1CF mask as CreateExector; credential bits are added in buildParams.
			String optionStr = buildParams(0x1CF, params);
			MGResponse response = MGConnectionManager.connectWithRetry(registerPath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			response.statusCode = convertErrorCode(response.errorCode, registerPath);

			String accountId = params.get(KEY_USER_ID);
			String password = params.get(KEY_PASSWORD);
			String decryptedValue = null;
			// Only -115 and -116 put the body's "default" message into the extra.
			if (response.statusCode == -115 ||
					response.statusCode == -116) {
				decryptedValue = extractDefaultMessage(response.body);
			}
			return new AccountAuthResponseData(response, new RegisterResponseData(accountId, password, decryptedValue));
		}

		@Override
		public void onResult(String errorStr, int errorCode, AccountAuthConnTask task, boolean hasUserIdParam) {
			// A -106 re-authentication result starts another session re-creation with this
			// request's own account and password instead of the stored ones. This repeats for as
			// long as the result stays -106.
			if (errorCode == -106) {
				HashMap<Integer, String> params = task.getParams();
				String accountId = params.get(KEY_USER_ID);
				String password = params.get(KEY_PASSWORD);
				recreateUserSession(accountId, password, task);
			}
			else
				super.onResult(errorStr, errorCode, task, hasUserIdParam);
		}

		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
			ConnectionResultListener listener = task.listener;
			listener.onResult(resp.response.errorCode, resp.response.statusCode, resp.extra);
		}

		@Override
		public boolean shouldHandleError(int errorCode, String errorStr) {
			// Answers false for -103; every other code keeps the base answer.
			if (errorCode == -103) {
				return false;
			}
			return super.shouldHandleError(errorCode, errorStr);
		}
	}

	class SoftDestroyExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// 0x5 = FLAG_BIT1 | FLAG_BIT4. With a user ID and password present, buildParams raises
			// it to 0x35.
			String optionStr = buildParams(0x5, params);

			MGResponse response = MGConnectionManager.connectWithRetry(softDestroyPath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			response.statusCode = convertErrorCode(response.errorCode, softDestroyPath);
			return new AccountAuthResponseData(response, null);
		}
		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
			ConnectionResultListener listener = task.listener;
			// This request has no extra, so the listener always gets null.
			listener.onResult(resp.response.errorCode, resp.response.statusCode, null);
		}
	}

	class PasswordResetExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// 0x0D = FLAG_BIT1 | FLAG_BIT4 | FLAG_BIT8, the same mask used for email reset, device
			// list and unregister.
			String optionStr = buildParams(0x0D, params);

			MGResponse response = MGConnectionManager.connectWithRetry(passwordResetPath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			response.statusCode = convertErrorCode(response.errorCode, passwordResetPath);
			return new AccountAuthResponseData(response, null);
		}
		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
			ConnectionResultListener listener = task.listener;
			listener.onResult(resp.response.errorCode, resp.response.statusCode, null);
		}
	}

	class EmailResetExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// Same mask and flow as the password reset; only the URL differs.
			String optionStr = buildParams(0x0D, params);

			MGResponse response = MGConnectionManager.connectWithRetry(emailResetPath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			response.statusCode = convertErrorCode(response.errorCode, emailResetPath);
			return new AccountAuthResponseData(response, null);
		}
		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
			ConnectionResultListener listener = task.listener;
			listener.onResult(resp.response.errorCode, resp.response.statusCode, null);
		}
	}

	class DeviceRegisteredExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// The caller's params are ignored and an empty map is passed, so no credential bits or
			// optional fields are added and the query holds only createParams output for mask
			// 0x0D.
			String optionStr = buildParams(0x0D, new HashMap<Integer, String>());

			MGResponse response = MGConnectionManager.connectWithRetry(deviceRegisteredPath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			int statusCode = convertErrorCode(response.errorCode, deviceRegisteredPath);
			response.statusCode = statusCode;

			return new AccountAuthResponseData(response, null);
		}
		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
			ConnectionResultListener listener = task.listener;
			listener.onResult(resp.response.errorCode, resp.response.statusCode, null);
		}
		protected DeviceRegisteredExector() {
			super();
		}
	}

	class ListDevicesExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			String optionStr = buildParams(0x0D, params);

			MGResponse response = MGConnectionManager.connectWithRetry(listDevicesPath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			response.statusCode = convertErrorCode(response.errorCode, listDevicesPath);
			return new AccountAuthResponseData(response, null);
		}
		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {

			// A null body becomes "", for which nextValue throws JSONException, so the listener
			// gets an empty device list.
			JSONTokener tokener = new JSONTokener(resp.response.body == null ? "" : new String(resp.response.body));
	        ListDevicesResponseData data = new ListDevicesResponseData();
	        try {
				// The body must be a top-level JSON array. An object raises ClassCastException,
				// caught below, and a parse failure stops the loop, so devices parsed before it
				// are still delivered.
				JSONArray array = (JSONArray)tokener.nextValue();
				for (int i = 0; i < array.length(); i++) {
					JSONObject deviceInfo = array.getJSONObject(i);
					String id = deviceInfo.getString("device_id");
					String model = deviceInfo.getString("device_model");
					String createdAt = deviceInfo.getString("created_at");
					// RegisteredDevice is an inner class of ListDevicesResponseData, so each
					// instance is created through data.
					data.devices.add(data.new RegisteredDevice(id, model, createdAt));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			ConnectionResultListener listener = task.listener;
			// The device data goes to the listener even when the status code reports an error.
			listener.onResult(resp.response.errorCode, resp.response.statusCode, data);
		}
	}

	class UpdateExector extends RequestExector {

		@Override
		public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
			// 0x0C = FLAG_BIT4 | FLAG_BIT8 without FLAG_BIT1; credential bits are then added by
			// buildParams.
			String optionStr = buildParams(0x0C, params);
			MGResponse response = MGConnectionManager.connectWithRetry(updatePath, optionStr, false, 0, 0);
			if (response == null) {
				response =  new MGResponse();
			}
			response.statusCode = convertErrorCode(response.errorCode, updatePath);
			return new AccountAuthResponseData(response, null);
		}

		@Override
		public void onResponse(AccountAuthConnTask task, AccountAuthResponseData resp) {
			ConnectionResultListener listener = task.listener;
			// buildResponse passes a null extra, so the listener receives null here.
			listener.onResult(resp.response.errorCode, resp.response.statusCode, resp.extra);
		}

		protected UpdateExector() {
			super();
		}
	}

	/**
	 * Selects which values sendRequestUnregister puts into the params map and how its executor
	 * reacts to a successful re-authentication.
	 */
	public enum RequestUnregisterOperation {
		UNREGISTER_ACCOUNT,
		UNREGISTER_DEVICE,
		UNREGISTER_MANDATORILY,
	}

	/**
	 * 端末の登録を解除するAPIのリクエストを行う。
	 * @param user ユーザID
	 * @param password パスワード
	 * @param targetDid 登録を破棄する端末ID
	 * @param listener 終了通知リスナ
	 * @param operation 実行する登録解除処理の種類
	 */
	public final void sendRequestUnregister(final String user, final String password, final String targetDid,
			final ConnectionResultListener listener, final RequestUnregisterOperation operation){
		if(targetDid == null || listener == null){
			new NullPointerException("AccountAuthConnection: sendRequestUnregister(): There is null argument");
		}
		// One request at a time: if the last task has not finished, the listener gets the busy
		// result at once and nothing is sent.
		if(!isIdle()){
			notifyCannotConnect(listener);
			return;
		}
		// This anonymous executor captures operation, so its onResult can branch on the unregister
		// type.
		RequestExector executor = new RequestExector() {
			@Override
			public AccountAuthResponseData buildResponse(HashMap<Integer, String> params) {
				String optionStr = buildParams(0x0D, params);
				String targetDid = params.get(KEY_TARGET_DID);

				MGResponse response = MGConnectionManager.connectWithRetry(unregisterPath, optionStr, false, 0, 0);
				if (response == null) {
					response =  new MGResponse();
				}
				response.statusCode = convertErrorCode(response.errorCode, unregisterPath);
				// The target device ID is the extra, so the listener learns which device the
				// result concerns.
				return new AccountAuthResponseData(response, targetDid);
			}

			@Override
			public void onResult(String errorStr, int errorCode, AccountAuthConnTask task, boolean hasUserIdParam) {
				HashMap<Integer, String> params = task.getParams();
				// Built from the auth result because no new server reply exists at this point.
				MGResponse response = new MGResponse();
				response.errorCode = errorStr;
				response.statusCode = errorCode;
				String targetDid = params.get(KEY_TARGET_DID);
				// For 0 or -110, UNREGISTER_DEVICE always reruns the request. The other operations
				// rerun only when a user ID was given, and otherwise report the code with
				// targetDid; all other codes are reported directly.
				if(errorCode == 0 ||
						errorCode == -110){
					if (operation == RequestUnregisterOperation.UNREGISTER_DEVICE) {
						currentTask = new AccountAuthConnTask().retryWith(task);
					}
					else if (!hasUserIdParam) {
						onResponse(task, new AccountAuthResponseData(response, targetDid));
					}
					else
						currentTask = new AccountAuthConnTask().retryWith(task);
				}
				else {
					onResponse(task, new AccountAuthResponseData(response, targetDid));
				}
			}

			@Override
			public void onResponse(AccountAuthConnection.AccountAuthConnTask task, AccountAuthResponseData resp) {
				ConnectionResultListener listener = task.listener;
				listener.onResult(resp.response.errorCode, resp.response.statusCode, resp.extra);
			}
		};
		HashMap<Integer, String> params = new HashMap<Integer, String>();
		// Device and account unregistration send target device, password and user ID. buildParams
		// then sets 0x20 and 0x10 for whichever of the last two are non-null.
		if (operation == RequestUnregisterOperation.UNREGISTER_DEVICE ||
				operation == RequestUnregisterOperation.UNREGISTER_ACCOUNT) {
			params.put(KEY_TARGET_DID, targetDid);
			params.put(KEY_PASSWORD, password);
			params.put(KEY_USER_ID, user);
		} else if (operation == RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
			// Mandatory unregistration sends no credentials. The device ID is signed by the native
			// SHA-1 routine, hex-encoded with MDUtils.toHexString and sent as auth_token.
			byte[] hashData = targetDid.getBytes();
			hashData = NativeMethods.sha1Sign(hashData);
			// A null signature stops here with notifyLocalError before any task starts, leaving
			// currentTask unchanged.
			if(hashData == null){
				notifyLocalError(listener);
				return;
			}
			String authToken = MDUtils.toHexString(hashData);
			params.put(KEY_TARGET_DID, targetDid);
			params.put(KEY_AUTH_TOKEN, authToken);
		}
		// currentTask is replaced before the request runs, so isIdle reports busy until this task
		// finishes.
		currentTask = new AccountAuthConnTask().execute(executor, listener, params);
	}

	/**
	 * 共通パラメータとリクエストごとのパラメータからクエリ文字列を組み立てます。
	 *
	 * @param action      要求フラグ
	 * @param params      リクエストパラメータ
	 * @return
	 */
	private String buildParams(int action, HashMap<Integer, String> params) {
		StringBuilder paramBuilder = new StringBuilder();

		// A present user ID adds 0x20 and a present password adds 0x10, e.g. 0x0D with both
		// becomes 0x3D; absent keys leave the mask as passed.
		String password = params.get(KEY_PASSWORD);
		String userId = params.get(KEY_USER_ID);
		if (userId != null)
			action |= 0x20;
		if (password != null)
			action |= 0x10;

		// The common parameters come first. Each optional field present in the map is then
		// appended as "&NAME=value" in the fixed order below.
		paramBuilder.append(GeneralWebApiParamCreater.createParams(action, "SHXM04A", "2.1.6", loginKey, password, userId));
		String newEmail = params.get(KEY_NEW_EMAIL);
		// NEW_EMAIL, PIN2 and TARGET_DID are URL-encoded as UTF-8. On an encoding exception the
		// field is left out and a warning is logged.
		if(newEmail != null){try{
			String encode;
			encode = URLEncoder.encode(newEmail,"UTF-8");
			paramBuilder.append("&NEW_EMAIL=");
			paramBuilder.append(encode);
		}catch(UnsupportedEncodingException e){
			Log.w("PUBLIS", "AccountAuthConnection: ASYNCTASK_PARAM_NEW_MAIL-"+e.getClass().getName());
		}}
		String pin2 = params.get(KEY_PIN2);
		if(pin2 != null){try{
			String encode;
			encode = URLEncoder.encode(pin2,"UTF-8");
			paramBuilder.append("&PIN2=");
			paramBuilder.append(encode);
		}catch(UnsupportedEncodingException e){
			Log.w("PUBLIS", "AccountAuthConnection: ASYNCTASK_PARAM_PIN2-"+e.getClass().getName());
		}}
		String targetDid = params.get(KEY_TARGET_DID);
		if(targetDid != null){try{
			String encode;
			encode = URLEncoder.encode(targetDid,"UTF-8");
			paramBuilder.append("&TARGET_DID=");
			paramBuilder.append(encode);
		}catch(UnsupportedEncodingException e){
			Log.w("PUBLIS", "AccountAuthConnection: ASYNCTASK_PARAM_TARGETDID-"+e.getClass().getName());
		}}
		String sendMail = params.get(KEY_SEND_MAIL);
		// sendmail, auth_token, SEX, BIRTHDAY and RECEIVE_EMAIL are appended without URL encoding,
		// so their values must already be valid in a query string.
		if(sendMail != null){
			paramBuilder.append("&");
			paramBuilder.append("sendmail=");
			paramBuilder.append(sendMail);
		}
		String authToken = params.get(KEY_AUTH_TOKEN);
		if(authToken != null){
			paramBuilder.append("&");
			paramBuilder.append("auth_token=");
			paramBuilder.append(authToken);
		}
		String sex = params.get(KEY_SEX);
		if(sex != null){
			paramBuilder.append("&");
			paramBuilder.append("SEX=");
			paramBuilder.append(sex);
		}
		String birthday = params.get(KEY_BIRTHDAY);
		if(birthday != null){
			paramBuilder.append("&");
			paramBuilder.append("BIRTHDAY=");
			paramBuilder.append(birthday);
		}
		String receiveEmail = params.get(KEY_RECEIVE_EMAIL);
		if(receiveEmail != null){
			paramBuilder.append("&RECEIVE_EMAIL=");
			paramBuilder.append(receiveEmail);
		}
		// Example: mask 0x0D with user and password set and TARGET_DID "d 1" gives the
		// createParams output for 0x3D followed by "&TARGET_DID=d+1".
		return paramBuilder.toString();
	}

}
