/*
 * Provides the standard screens of the account flow as scene handlers driven by one
 * AccountAuthActivity: registration, sign-in, forced sign-in, sign-out, forced sign-out, account
 * deletion, the registered-device list, mail-address change and the password reminder. Each
 * handler's start() inflates its layout or shows a dialog and wires listeners. A click checks the
 * input, shows a progress message, checks that the shared connection is idle, then runs an
 * executor with an Integer-keyed parameter map and the handler as result listener. The handler's
 * onResult then branches on the status code. The static helpers at the top are shared by all
 * handlers for error dialogs, plain messages and the session login that ends sign-in, sign-out and
 * deletion.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.WebViewWithFooter;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDatabaseManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.NetworkConnection;
import com.talbeza.android.sh_naruto.viewer.common.ViewerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * The outer class holds no instance state: it has only an enum, a listener interface, static
 * helpers and static nested handlers. The handlers therefore share state only through the
 * AccountAuthActivity passed to them, for example its accountManager and its connection.
 */
public class AccountAuthStdScene {

    /*
     * アカウント認証機能の標準的な画面遷移を実装したクラス群。
     */

    /**
     * ダイアログを閉じたときの{@link AccountAuthActivity}の振る舞い指定
     */
    protected enum DialogResultBehavior {
        /** このActivityで待機しつづける(シーン遷移などは行わない) */
        STAY_ACTIVITY,
        /** このActivityを終了する */
        EXIT_ACTIVITY
    }

    /**
     * ユーザーセッション作成に成功したときに通知されるリスナ
     */
    protected interface UserSessionCreateSuccededListener {
        /**
         * authenticateAccount calls this with the same accountId and sessionToken it was given. It
         * is called before the application's managers are touched and before playback state is
         * cleared. On success nothing else dismisses the progress dialog, so each implementation
         * in this file dismisses it itself.
         */
        public void onSessionCreated(String accountId, String sessionToken);
    }

    /**
     * 認証サーバーとの通信で発生したエラーを表示するヘルパーメソッド
     * @param errorMessage エラーメッセージ
     * @param statusCode ステータスコード
     * @param behavior ダイアログを閉じた後の振る舞い
     */
    protected static void showErrorDialog(final AccountAuthActivity activity, String errorMessage, final int statusCode, final DialogResultBehavior behavior) {
        // With no activity the helper returns without showing anything, so callers may pass
        // whatever getActivity() returns without checking it first.
        if (activity == null)
            return;
        // Both dismissal paths, confirming and cancelling, go through handleErrorResult, so
        // closing the dialog with back has the same effect as pressing its button.
        activity.showErrorByCode(errorMessage, statusCode, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {

            @Override
            public void onCancel() {
                handleErrorResult(activity);
            }

            @Override
            public void onConfirm() {
                handleErrorResult(activity);
            }

            void handleErrorResult(AccountAuthActivity activity) {
                // These two codes override the requested behavior: even with STAY_ACTIVITY the
                // scene changes to ForceSignIn. SIGNIN_DIRECTLY makes ForceSignIn set messageResId
                // to -1, so the form appears without a second alert. For example, code -119 with
                // EXIT_ACTIVITY switches scenes and does not finish. Any other code finishes only
                // under EXIT_ACTIVITY; STAY_ACTIVITY leaves the current screen as it is.
                if (statusCode == -103
                    || statusCode == -119) {
                    // これらのエラーではサインインし直しを求める
                    activity.switchScene(AccountAuthStdScene.ForceSignIn.class, AccountAuthStdScene.ForceSignIn.BegginingMsgType.SIGNIN_DIRECTLY);

                } else if (behavior == DialogResultBehavior.EXIT_ACTIVITY) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * ユーザーに表示するだけのメッセージを表示するヘルパーメソッド
     * @param messageId メッセージ文字列を表すリソースID
     * @param behavior ダイアログを閉じた後の振る舞い
     */
    protected static void showMessageDialog(final AccountAuthActivity activity, int messageId, final DialogResultBehavior behavior) {
        // Same early return as showErrorDialog: with a null activity no dialog is shown and no
        // behavior runs.
        if (activity == null)
            return;
        // Unlike showErrorDialog, no status code is involved here. Confirm and cancel both finish
        // the activity only for EXIT_ACTIVITY, and under STAY_ACTIVITY the dialog simply closes.
        activity.showResourceAlert(messageId, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {

            @Override
            public void onCancel() {
                if (behavior == DialogResultBehavior.EXIT_ACTIVITY) {
                    activity.finish();
                }
            }

            @Override
            public void onConfirm() {
                if (behavior == DialogResultBehavior.EXIT_ACTIVITY) {
                    activity.finish();
                }
            }
        });
    }

    /**
     * ログイン処理をヘルパーメソッドにくくって重複処理を防ぐ。
     * @param accountId ログイン対象のアカウントID
     * @param sessionToken アカウントログインに使用するパスワード
     * @param succeededListener セッションが正式に開始されたときのリスナー
     * @param failedBehavior ログインに失敗したときの振舞い
     */
    protected static void authenticateAccount(final AccountAuthActivity activity, final String accountId, final String sessionToken,
            final UserSessionCreateSuccededListener succeededListener, final DialogResultBehavior failedBehavior) {

        // This helper has no null check, so activity must be non-null, because its accountManager
        // field is read at once.
        MGAccountManager accountManager = activity.accountManager;
        // The result arrives later through onAuthResult. Until then the progress message shown by
        // the caller stays up.
        accountManager.enqueueAuth(accountId, sessionToken, new MGAccountManager.AccountManagerAuthListener() {
            @Override
            public void onAuthResult(boolean newSession, int statusCode, String url) {
                // Codes 0 and -110 are both handled as a created session. The success listener
                // runs first. Then the application's database and contents managers are fetched
                // with their results discarded, and the playback state is cleared. A null
                // succeededListener is allowed and only skips the callback.
                if (statusCode == 0 || statusCode == -110) {
                    if (succeededListener != null)
                        succeededListener.onSessionCreated(accountId, sessionToken);
                    PBApplication app = (PBApplication)activity.getApplication();
                    app.getDatabaseManager();
                    app.getContentsManager();
                    ViewerUtil.clearPlaybackState();
                } else {
                    // ログインに失敗した
                    activity.dismissProgressDialog();
                    // On failure the progress dialog is dismissed before the error is shown. The
                    // code is turned into text and handed to showErrorDialog with failedBehavior,
                    // so codes -103 and -119 still lead to forced sign-in.
                    String errorMessage = MGConnectionManager.codeToErrorString(statusCode);
                    showErrorDialog(activity, errorMessage, statusCode, failedBehavior);
                }
            }

            @Override
            public boolean onAuthError(int statusCode, String url) {
                // Returns true for every code without touching the UI. All visible handling of
                // failures happens in onAuthResult.
                return true;
            }

        });
    }

    /**
     * 新規ユーザー登録画面のシーンハンドラ
     */
    public static class AccountRegistration extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {

        // 性別選択肢の項目テーブル
        final private CharSequence[] sexes;

        // 性別情報。"0"が男性それ以外が女性とする。
        private String sex = "0";

        // 性別選択肢のインデックス
        private int sexIndex;

        // 生年月日情報。
        private Date birthday;

        /**
         * The table order, man then woman, is what lets index 0 map to sex "0" and index 1 to sex
         * "1" in the choice dialog below.
         */
        public AccountRegistration(AccountAuthActivity activity) {
            super(activity);
            sexes = new CharSequence[] {
                    activity.getString(R.string.signin_text_sex_man),
                    activity.getString(R.string.signin_text_sex_woman)};
            // Selects the entry that matches the initial sex value, so the choice dialog first
            // opens on index 0.
            sexIndex = (sex == "0") ? 0 : 1;
        }

        /**
         * One listener serves three views, the send button and the sex and birthday fields. They
         * are told apart by view id.
         */
        public void onClick(View v) {
            AccountAuthActivity activity = getActivity();
            int id = v.getId();
            switch (id) {
            case R.id.signin_btn_send_mail: {
                // The mail field is not looked up by id here. start() stores it on the button's
                // tag under account_auth_tag_edittext_mail, so start() must run before any click.
                EditText inputMail = (EditText) v.getTag(R.id.account_auth_tag_edittext_mail);
                String mail = inputMail.getText().toString();
                // An address that fails validation stops the click before any progress message or
                // request. Only a valid address goes on to the server.
                if (!activity.checkMailAddress(mail)) {
                    return;
                }
                activity.hideKeyboard(v);
                // The progress message is shown before the idle check, so the busy path below also
                // goes through this handler's onResult, which dismisses it first.
                activity.showMessage(activity.getResources().getString(R.string.signin_progress_create_account));

                AccountAuthConnection connection = getConnection();
                if (mail == null) {
                    new NullPointerException("AccountAuthConnection: sendRequestCreate():There is null argument");
                }
                // Only an idle connection accepts a new task. A busy one is reported through
                // notifyCannotConnect with this handler as listener, and nothing is queued.
                if (!connection.isIdle()) {
                    AccountAuthConnection.notifyCannotConnect(this);
                    return;
                }
                // The executor is an inner class of this particular connection instance, which is
                // why it is built with connection.new.
                AccountAuthConnection.CreateExector request = connection.new CreateExector();
                // Parameters are keyed by Integer. Key 0 carries the mail address here, as it also
                // does for the sign-in, password reminder and deletion requests below.
                HashMap params = new HashMap();
                params.put(0, mail);
                params.put(4, "true");
                // Passing this makes this class's onResult receive the outcome. The returned task
                // is kept on the connection as currentTask.
                connection.currentTask = connection.new AccountAuthConnTask().execute(request, this, params);
                break;
            }
            case R.id.signin_sex: {
                activity.hideKeyboard(v);
                activity.showChoiceDialog(
                        activity.getString(R.string.signin_text_sex),
                        sexes, sexIndex,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The first listener only records the tapped row in sexIndex. The
                                // sex value and the label change only when the second listener
                                // runs.
                                sexIndex = which;
                            }
                        },
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The label is looked up in the current top view when the choice
                                // is committed rather than kept from start().
                                TextView sexValue = (TextView) getActivity().getTopView().findViewById(R.id.signin_text_input_sex);
                                // Index 0 stores "0" and index 1 stores "1", each showing the
                                // matching table entry. Any other index leaves sex and the label
                                // unchanged, but the dialog is still dismissed.
                                switch (sexIndex) {
                                case 0:
                                    sex = "0";
                                    sexValue.setText(sexes[sexIndex]);
                                    break;
                                case 1:
                                    sex = "1";
                                    sexValue.setText(sexes[sexIndex]);
                                    break;
                                default:
                                    //Do nothing
                                }
                                dialog.dismiss();

                            }
                        });
                break;
            }
            case R.id.signin_birthday: {
                // The current birthday is passed as the dialog's initial date. It is null until a
                // date has been picked once.
                activity.showDatePicker(activity.getString(R.string.signin_text_birthday), birthday, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        // Only year, month and day are set, so the time-of-day fields keep the
                        // current time from getInstance. monthOfYear is zero-based in both
                        // DatePicker and Calendar, so 3 March 1990 arrives as (1990, 2, 3).
                        calendar.set(year, monthOfYear, dayOfMonth);
                        birthday = calendar.getTime();
                        TextView birthDay = (TextView) getActivity().getTopView().findViewById(R.id.signin_text_input_birthday);
                        // Month and day use single letters and so are not zero-padded: 3 March
                        // 1990 is shown as 1990/3/3.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyy/M/d");
                        birthDay.setText(sdf.format(birthday));
                    }
                });
                break;
            }
            }
        }

        @Override
        public void onResult(String messageId, int statusCode, Object data) {
            AccountAuthActivity activity = getActivity();
            // The progress dialog is dismissed once, before the switch, so every branch below
            // starts with it closed.
            activity.dismissProgressDialog();
            switch (statusCode) {
            // For this request 101 is the code that counts as the confirmation mail being sent.
            // The registration event is tracked, and both closing paths of the dialog then send a
            // back key press.
            case 101: {
                MGAFInAppEventManager.getInstance((Context) activity).trackEventWithParam("registration", null, null);
                activity.showErrorResourceWithMessage(
                        R.string.accountauth_done_sending_email,
                        messageId,
                        new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onConfirm() {
                        // 戻るキーイベントを送って前の画面に戻る
                        KeyEvent backKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                        // A full down/up pair is dispatched, so the activity receives the same key
                        // sequence a physical back press produces and leaves the registration
                        // scene.
                        getActivity().dispatchKeyEvent(backKeyDownEvent);
                        KeyEvent backKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                        getActivity().dispatchKeyEvent(backKeyUpEvent);
                    }

                    @Override
                    public void onCancel() {
                        // 戻るキーイベントを送って前の画面に戻る
                        KeyEvent backKeyDownEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                        getActivity().dispatchKeyEvent(backKeyDownEvent);
                        KeyEvent backKeyUpEvent = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
                        getActivity().dispatchKeyEvent(backKeyUpEvent);
                    }
                });
                break;
            }
            // Both codes show the same failed-to-send message alongside the server text. The null
            // listener means nothing else happens after the dialog closes.
            case -106:
            case -105:
                activity.showErrorResourceWithMessage(R.string.accountauth_error_failed_to_send_mail, messageId, null);
                break;
            default:
                // Every other code stays on this screen, except -103 and -119, which
                // showErrorDialog turns into forced sign-in.
                showErrorDialog(activity, messageId, statusCode, DialogResultBehavior.STAY_ACTIVITY);
                break;
            }
        }

        @Override
        public void start() {
            AccountAuthActivity activity = getActivity();
            View root = inflateLayout(R.layout.accountauth_registration);

            //　画面ヘッダのタイトルを変更
            TextView title = (TextView) root.findViewById(android.R.id.title);
            // The title view is optional in the layout, while the mail field and buttons below are
            // dereferenced without checks and must exist.
            if (title != null) {
                title.setText(activity.getResources().getString(R.string.signin_text_registration));
            }

            EditText mailAddress = (EditText) root.findViewById(R.id.signin_edittext_mail_address);
            Button sendButton = (Button) root.findViewById(R.id.signin_btn_send_mail);
            // Tagging the button with its field is what lets onClick read the address without a
            // findViewById.
            sendButton.setTag(R.id.account_auth_tag_edittext_mail, mailAddress);
            sendButton.setOnClickListener(this);

            // ユーザーが戻るボタンを押したときのハンドラを指定
            root.findViewById(R.id.accountauth_registration_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The activity finishes only when popView returns true; otherwise the back
                    // button leaves the activity running.
                    if (getActivity().popView()) {
                        getActivity().finish();
                    }
                }
            });

            // プライバシーポリシーへのWebViewへの「リンク」ボタン
            TextView mPrivacyButton = (TextView) root.findViewById(R.id.signin_link_privacy_policy);
            if (mPrivacyButton != null) {
                mPrivacyButton.setVisibility(View.VISIBLE);
                // The handler runs on every touch event delivered to the link, not only on a
                // finished tap. FLAG_ACTIVITY_SINGLE_TOP lets a start reuse a
                // SettingWebViewActivity that is already on top. Returning false leaves the event
                // unconsumed.
                mPrivacyButton.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        AccountAuthActivity activity = getActivity();
                        Intent intent = new Intent(activity, SettingWebViewActivity.class);
                        // The web screen receives the policy URL under the "data" extra and its
                        // header text under "title", both read from string resources.
                        intent.putExtra("data", activity.getResources().getString(R.string.setting_privacy_policy_url));
                        intent.putExtra("title", activity.getResources().getString(R.string.setting_privacy_policy));
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        activity.startActivity(intent);
                        return false;
                    }
                });
            }
            // アナリティクスのイベントトラッキング
            AnalyticsConfig.getAnalyticsAction().sendScreenView("sign_up");
        }
    }

    /**
     * サインイン画面のシーンハンドラ
     */
    public static class SignIn extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {
        // 登録済みデバイス一覧画面に渡すパラメータ
        HashMap<Integer, Object> pendingParams = null;

        // デバイス一覧取得リクエストを進行中の場合は、ここにキャッシュしておく
        AccountAuthActivity.DeviceListAsyncTaskExecutor deviceListExecutor = null;

        // 初期表示するアカウント
        private String presetAccount = null;

        /**
         * pendingParams is always created, so the -112 branch can fill it. Only a String initial
         * parameter becomes the preset address. Other types, such as the enum that ForceSignIn
         * passes up, leave presetAccount null.
         */
        public SignIn(AccountAuthActivity activity, Object initialParam) {
            super(activity);
            pendingParams = new HashMap<Integer, Object>();
            if (initialParam instanceof String) {
                presetAccount = (String) initialParam;
            }
        }

        /**
         * Signin画面のボタン（アカウント認証など）のイベントリスナ
         */
        public void onClick(View v) {
            // 現在のシーンがサインイン画面でなければ何もしない
            if (!(getActivity().sceneController.getCurrentHandler() instanceof SignIn)) {
                // The listener stays attached to views that may outlive the scene, so clicks are
                // ignored unless the current handler is a SignIn. The instanceof check also
                // accepts subclasses such as ForceSignIn.
                return;
            }
            AccountAuthActivity activity = getActivity();

            // アカウント登録
            AccountAuthConnection connection = getConnection();
            // The id decides between a server request, which is the sign-in button, and plain
            // scene switches for the registration, password and address links.
            final int id = v.getId();
            if (id == R.id.signin_btn_signin) {
                EditText inputMail = (EditText) v.getTag(R.id.account_auth_tag_edittext_mail);
                EditText inputPin = (EditText) v.getTag(R.id.account_auth_tag_edittext_pin);
                String mail = inputMail.getText().toString();
                String pin = inputPin.getText().toString();
                // The checks short-circuit: the PIN is validated only after the address passes, so
                // at most one of the two can complain per click.
                if (!activity.checkMailAddress(mail) || !activity.checkPin(pin)) {
                    return;
                }
                activity.hideKeyboard(v);
                activity.showMessage(activity.getResources().getString(R.string.signin_progress_authenticating));
                if (mail == null || pin == null) {
                    new NullPointerException("AccountAuthConnection: sendRequestRegister():There is null argument");
                }
                if (!connection.isIdle()) {
                    AccountAuthConnection.notifyCannotConnect(this);
                    return;
                }
                // Key 0 is the address and key 1 the PIN. The result comes back to this class's
                // onResult as a RegisterResponseData.
                AccountAuthConnection.RegisterExector request = connection.new RegisterExector();
                HashMap params = new HashMap();
                params.put(0, mail);
                params.put(1, pin);
                connection.currentTask = connection.new AccountAuthConnTask().execute(request, this, params);

            } else if (id == R.id.signin_btn_registration) {
                // The three navigation targets are started with a null parameter, so they begin
                // with their defaults.
                activity.switchScene(AccountAuthStdScene.AccountRegistration.class, null);

            } else if (id == R.id.signin_link_forgot_password) {
                activity.switchScene(AccountAuthStdScene.ConfirmPassword.class, null);

            } else if (id == R.id.accountauth_title_change_account_email_address) {

                activity.switchScene(AccountAuthStdScene.ChangeAccountEmailAddress.class, null);
            }

        }

        @Override
        public void onResult(String messageId, int statusCode, Object data) {
            AccountAuthActivity activity = getActivity();
            // The cast runs for every code. It succeeds on null, but the branches that read fields
            // (0, -110, -109, -112, -115) need data to be a non-null RegisterResponseData.
            AccountAuthConnection.RegisterResponseData registrationData = (AccountAuthConnection.RegisterResponseData) data;

            switch(statusCode) {
            case 0: // success
            case -110:
            case -109:
                // The session is opened with the account and password returned by the server, not
                // the typed values. The progress dialog stays up until authenticateAccount's
                // outcome closes it, and a failed login finishes the activity.
                signIn(registrationData.accountId, registrationData.password, DialogResultBehavior.EXIT_ACTIVITY);
                break;
            case -101:
            case -108:
                // Codes -101 and -108 share one message about unfinished registration and keep the
                // form open.
                activity.dismissProgressDialog();
                activity.showErrorResourceWithMessage(
                        R.string.accountauth_error_not_complete_registration,
                        messageId, null);
                break;
            case -112: // 登録可能なデバイス数を超えている場合
                {
                    // 登録済みデバイス一覧の取得を開始し、一覧画面に渡すパラメータを保持しておく
                    deviceListExecutor = activity.listDevices(registrationData.accountId, registrationData.password);
                    pendingParams.put(1, deviceListExecutor);
                    pendingParams.put(2, registrationData.accountId);
                    pendingParams.put(3, registrationData.password);

                    activity.dismissProgressDialog();

                    AccountAuthActivity context = getActivity();
                    Resources resource = context.getResources();
                    // The first label is cancel and the second unregister-device. In the listener
                    // only isPositive false opens the device list, while true and cancel leave the
                    // sign-in form as it is.
                    context.showTwinButtonDialog(
                            context,
                            resource.getString(R.string.signout_msg_error_device_registration_limit),
                            resource.getString(R.string.signin_btn_cancel),
                            resource.getString(R.string.signin_btn_unregist_device),
                            new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                                @Override
                                public void onResult(boolean isPositive) {
                                    AccountAuthActivity activity = getActivity();
                                    if (isPositive) {
                                        // do nothing
                                    } else {
                                        // The same map object is handed over, so the new scene
                                        // reads exactly the entries filled above.
                                        activity.switchScene(AccountAuthStdScene.RegisteredDeviceList.class, pendingParams);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    // do nothing
                                }
                            });
                    break;
                }
            case -115:
                activity.dismissProgressDialog();
                // Code -115 shows the decryptedValue from the response paired with the server
                // message.
                activity.showErrorMessagePair(registrationData.decryptedValue, messageId, null);
                break;
            default:
                activity.dismissProgressDialog();
                // This default goes through showErrorByCode directly rather than showErrorDialog,
                // so codes -103 and -119 from this request do not switch to forced sign-in.
                activity.showErrorByCode(messageId, statusCode, null);
                break;
            }
        }

        /**
         * 引数で指定されたアカウントでログインをリクエストする
         *
         * @param accountId ログイン対象のアカウントID
         * @param sessionToken アカウントログインに使用するパスワード
         * @param failedBehavior セッション開始に失敗した場合の振舞い
         */
        protected final void signIn(final String accountId, final String sessionToken, final DialogResultBehavior failedBehavior) {
            if (accountId == null || sessionToken == null) {
                new NullPointerException("AccountAuthStdScene :(SignIn)Either account or password may be null.");
            }

            final AccountAuthActivity activity = getActivity();

            // When MGConnectionManager reports offline, the network connection is resumed before
            // the login is queued.
            NetworkConnection networkConnection = activity.networkConnection;
            if (MGConnectionManager.isOffline()) {
                networkConnection.resume();
            }

            // ログインに成功したらサインイン済みの表示にして、完了メッセージを表示する
            final UserSessionCreateSuccededListener succeededListener = new UserSessionCreateSuccededListener() {
                @Override
                public void onSessionCreated(String accountId, String sessionToken) {
                    activity.dismissProgressDialog();
                    showSignedInState(accountId, sessionToken);
                    showMessageDialog(activity, R.string.signin_msg_signin_succeeded, DialogResultBehavior.EXIT_ACTIVITY);
                }
            };

            // failedBehavior passes straight through: the server path above uses EXIT_ACTIVITY,
            // while ForceSignIn uses STAY_ACTIVITY.
            authenticateAccount(activity, accountId, sessionToken, succeededListener, failedBehavior);
        }

        /**
         * 引数で指定されたアカウントでログイン中の状態で入力要素を初期化する
         *
         * @param accountId ログイン対象のアカウントID
         * @param sessionToken アカウントログインに使用するパスワード
         */
        protected final void showSignedInState(String accountId, String sessionToken) {
            // Views are read from getTopView(), so the sign-in layout must already be the top
            // view, as it is after inflateLayout in start().
            View signinView = getActivity().getTopView();

            EditText emailField = (EditText) signinView.findViewById(R.id.signin_mail_address);
            emailField.setText(accountId);
            // Both focus and enabled state are turned off, so the fields show the account and
            // password but cannot be edited.
            emailField.setFocusable(false);
            emailField.setEnabled(false);
            EditText passwordField = (EditText) signinView.findViewById(R.id.signin_password);
            passwordField.setText(sessionToken);
            passwordField.setFocusable(false);
            passwordField.setEnabled(false);

            Button  signInButton = (Button) signinView.findViewById(R.id.signin_btn_signin);
            signInButton.setText(R.string.signin_text_done_signin);
            signInButton.setEnabled(false);
            // ボタンの背景を半透明にする
            signInButton.getBackground().setAlpha(160);
            // Removing the listener as well as disabling the button keeps a signed-in form from
            // sending another sign-in request.
            signInButton.setOnClickListener(null);

            Button  registerButton = (Button) signinView.findViewById(R.id.signin_btn_registration);
            registerButton.getBackground().setAlpha(160);	// 同上
            registerButton.setEnabled(false);
            registerButton.setOnClickListener(null);

            TextView forgotPasswordLink = (TextView) signinView.findViewById(R.id.signin_link_forgot_password);
            // The forgot-password and address-change links keep this listener and the address link
            // stays enabled. In start() the not-signed-in branch disables the address link, so
            // address change is reachable only when signed in.
            forgotPasswordLink.setOnClickListener(this);

            TextView entryPointButton = (TextView) signinView.findViewById(R.id.accountauth_title_change_account_email_address);
            entryPointButton.setOnClickListener(this);

        }

        @Override
        public void start() {
            AccountAuthActivity activity = getActivity();
            View root = inflateLayout(R.layout.accountauth_signin);

            //　画面ヘッダのタイトルを変更
            TextView title = (TextView) root.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(activity.getResources().getString(R.string.signin_text_signin));
            }

            EditText mailAddress = (EditText) root.findViewById(R.id.signin_mail_address);
            EditText pin = (EditText) root.findViewById(R.id.signin_password);
            MGAccountManager accountManager = getAccountManager();
            // A stored account decides the branch: with one, the form is shown locked; without
            // one, the inputs are wired for a new sign-in.
            if (accountManager.getAccount() != null) {
                showSignedInState(accountManager.getAccount(), accountManager.getPassword());
            } else {
                // The preset address fills the field only when no account is stored, and the user
                // can still edit it.
                if (presetAccount != null) {
                    mailAddress.setText(presetAccount);
                }
                Button signinButton = (Button) root.findViewById(R.id.signin_btn_signin);
                signinButton.setTag(R.id.account_auth_tag_edittext_mail, mailAddress);
                signinButton.setTag(R.id.account_auth_tag_edittext_pin, pin);
                signinButton.setOnClickListener(this);
                Button registration = (Button) root.findViewById(R.id.signin_btn_registration);
                registration.setOnClickListener(this);
                TextView forgotPasswordLink = (TextView) root.findViewById(R.id.signin_link_forgot_password);
                forgotPasswordLink.setOnClickListener(this);
                TextView changeAccountLink = (TextView) root.findViewById(R.id.accountauth_title_change_account_email_address);
                changeAccountLink.setOnClickListener(this);
                // The address-change link keeps its listener but is disabled and greyed out with
                // the setting_disable color until sign-in succeeds.
                changeAccountLink.setEnabled(false);
                changeAccountLink.setTextColor(activity.getResources().getColor(R.color.setting_disable));
            }

            // ユーザーが戻るボタンを押したときのハンドラを指定
            root.findViewById(R.id.accountauth_signin_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity().popView()) {
                        getActivity().finish();
                    }
                }
            });

            // アナリティクスのイベントトラッキング
            AnalyticsConfig.getAnalyticsAction().sendScreenView("sign_in");
        }
    }

    /**
     * ログインダイアログからの強制的な遷移先のSceneHandler。
     */
    public static class ForceSignIn extends AccountAuthStdScene.SignIn {
        /**
         * サインイン画面の表示前に出すメッセージの種類
         */
        public static enum BegginingMsgType {
            // デフォルトのログイン画面を出す
            DEFAULT,
            // 「メールアドレスかPINが合致しません。再度ご確認の上、ログイン操作をお願い致します。」のダイアログ
            PASSWORD_MISMATCH,
            // ダイアログは表示せず、直接サインイン画面を表示する
            SIGNIN_DIRECTLY
        }
        // サインイン画面の表示前に出すメッセージのリソースID。0以下は表示なし
        private int messageResId = R.string.accountauth_error_need_signin;

        public ForceSignIn(AccountAuthActivity activity, Object initialParam) {
            // The parent constructor finds no String here when an enum is passed, so forced
            // sign-in never pre-fills an address.
            super(activity, initialParam);
            // DEFAULT and any non-enum parameter keep the need-signin message. PASSWORD_MISMATCH
            // swaps in the mismatch text, and SIGNIN_DIRECTLY sets -1, which start() reads as "no
            // alert".
            if (initialParam instanceof BegginingMsgType) {
                BegginingMsgType msgType = (BegginingMsgType) initialParam;
                if (msgType == BegginingMsgType.PASSWORD_MISMATCH) {
                    // 「メールアドレスかPINが合致しません。再度ご確認の上、ログイン操作をお願い致します。」のダイアログ
                    messageResId = R.string.accountauth_error_not_matched_email_or_password;

                } else if (msgType == BegginingMsgType.SIGNIN_DIRECTLY) {
                    messageResId = -1;
                }
            }
            // 保存済みのパスワードとアカウントを消去する
            PBApplication app = (PBApplication) activity.getApplication();
            MGDatabaseManager db = app.getDatabaseManager();
            // The stored password and account preferences are both set to null while the handler
            // is built, before start() shows anything.
            db.putStringPreference(activity.getString(R.string.MGV_APPDATA_KEY_PASS), (String) null);
            db.putStringPreference(activity.getString(R.string.MGV_APPDATA_KEY_ACCOUNT), (String) null);
        }

        @Override
        public final boolean onKeyEvent(KeyEvent keyEvent) {
            // Back leads to the sign-out confirmation in other-app mode instead of leaving the
            // scene and is consumed. Other keys return false.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                getActivity().switchScene(AccountAuthStdScene.SignOut.class, AccountAuthStdScene.SignOut.LaunchMode.CONFIRM_SIGNOUT_OTHERAPP);
                return true;
            }
            return false;
        }

        /**
         * Signin画面のボタン（アカウント認証など）のイベントリスナ
         */
        public void onClick(View v) {
            // Unlike SignIn.onClick, this has no current-scene guard and handles only two ids. The
            // address-change link's clicks fall through and do nothing.
            AccountAuthActivity activity = getActivity();
            final int id = v.getId();
            if (id == R.id.signin_btn_signin) {
                EditText inputMail = (EditText) v.getTag(R.id.account_auth_tag_edittext_mail);
                EditText inputPin = (EditText) v.getTag(R.id.account_auth_tag_edittext_pin);
                String mail = inputMail.getText().toString();
                String pin = inputPin.getText().toString();
                if (!activity.checkMailAddress(mail) || !activity.checkPin(pin)) {
                    return;
                }
                activity.hideKeyboard(v);
                activity.showMessage(activity.getResources().getString(R.string.signin_progress_authenticating));

                // The typed address and PIN go straight to the session login without the register
                // request SignIn sends. STAY_ACTIVITY keeps the form open after a failed login.
                signIn(mail, pin, DialogResultBehavior.STAY_ACTIVITY);
            } else if (id == R.id.signin_link_forgot_password) {
                activity.switchScene(AccountAuthStdScene.ConfirmPassword.class, null);
            }
        }

        @Override
        public final void start() {
            AccountAuthActivity activity = getActivity();
            // Resource ids are positive, so only the -1 set for SIGNIN_DIRECTLY skips the alert.
            // For example, PASSWORD_MISMATCH shows its alert first, and the form is built when
            // that alert is confirmed or cancelled.
            if (0 < messageResId) {
                // メッセージを閉じた後にサインイン画面を表示する
                activity.showResourceAlert(messageResId, new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onCancel() {
                        showSignInForm();
                    }
                    @Override
                    public void onConfirm() {
                        showSignInForm();
                    }
                });
            } else {
                showSignInForm();
            }

        }

        /**
         * Unlike SignIn.start(), this never shows the signed-in state and always wires a fresh
         * form. It also sends no screen-view event.
         */
        protected final void showSignInForm() {
            final AccountAuthActivity activity = getActivity();

            View root = inflateLayout(R.layout.accountauth_signin);
            //　画面ヘッダのタイトルを変更
            TextView title = (TextView) root.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(activity.getResources().getString(R.string.signin_text_signin));
            }

            // 強制サインインの場合、新規登録とメールアドレス変更は無効化しておく。
            EditText mailAddress = (EditText) root.findViewById(R.id.signin_mail_address);
            EditText pin = (EditText) root.findViewById(R.id.signin_password);

            Button signInButton = (Button)root.findViewById(R.id.signin_btn_signin);
            signInButton.setTag(R.id.account_auth_tag_edittext_mail, mailAddress);
            signInButton.setTag(R.id.account_auth_tag_edittext_pin, pin);
            signInButton.setOnClickListener(this);
            Button registration = (Button)root.findViewById(R.id.signin_btn_registration);
            // Registration is disabled and loses its listener, so a forced sign-in cannot branch
            // into creating an account.
            registration.setEnabled(false);
            registration.setOnClickListener(null);
            TextView forgotPasswordLink = (TextView) root.findViewById(R.id.signin_link_forgot_password);
            forgotPasswordLink.setOnClickListener(this);
            TextView changeAccountLink = (TextView) root.findViewById(R.id.accountauth_title_change_account_email_address);
            changeAccountLink.setOnClickListener(this);
            changeAccountLink.setEnabled(false);
            changeAccountLink.setTextColor(activity.getResources().getColor(R.color.setting_disable));

            // 強制サインインのため、戻るボタンはサインアウト画面に遷移する
            root.findViewById(R.id.accountauth_signin_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().switchScene(AccountAuthStdScene.SignOut.class, AccountAuthStdScene.SignOut.LaunchMode.CONFIRM_SIGNOUT_OTHERAPP);
                }
            });
        }
    }

    /**
     * サインアウト画面のシーンハンドラ
     */
    public static class SignOut extends  AccountAuthSceneHandler {

        /**
         * サインアウト画面の起動モード
         */
        protected enum LaunchMode {
            /**
             * 通常のサインアウト
             */
            DEFAULT,
            /**
             * 他のアプリでのサインアウトを確認する場合
             */
            CONFIRM_SIGNOUT_OTHERAPP,
        }

        /**
         * The account goes at index 0 and the password at index 1. AccountUnregistration receives
         * this list and reads it in that order.
         */
        ArrayList<String> credentials = new ArrayList<String>();
        /**
         * These defaults describe a normal sign-out. The constructor changes both only for
         * CONFIRM_SIGNOUT_OTHERAPP.
         */
        protected AccountAuthConnection.RequestUnregisterOperation operation = AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_ACCOUNT;
        protected int signOutMessageId = R.string.signout_msg_signout;

        /**
         * 端末のデバイスID
         */
        final String deviceId;

        /**
         * Only CONFIRM_SIGNOUT_OTHERAPP switches to the mandatory unregister operation and the
         * other-app message. DEFAULT, null or any other parameter keeps the defaults.
         */
        public SignOut(AccountAuthActivity activity, Object initialParam) {
            super(activity);
            if (initialParam instanceof LaunchMode) {
                final LaunchMode launchMode = (LaunchMode)initialParam;
                if (launchMode == LaunchMode.CONFIRM_SIGNOUT_OTHERAPP) {
                    operation = AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_MANDATORILY;
                    signOutMessageId = R.string.signout_msg_signout_otherapp;
                }
            }
            final PBApplication app = (PBApplication) activity.getApplication();
            // The device id is read once, at construction, and reused by the unregister request
            // and by the relogin in ForceSignOut.
            deviceId = app.getDeviceId_2();
        }

        private final MGDialogManager.TwinBtnAlertDlgListenerWithCancel confirmListener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
            // In this listener sign-out runs on isPositive false. A true result finishes the
            // activity, or calls finishIfNeeded in mandatory mode.
            @Override
            public void onResult(boolean isPositive) {
                AccountAuthActivity activity = getActivity();
                AccountAuthConnection connection = getConnection();
                MGAccountManager accountManager = activity.accountManager;

                if (!isPositive) {
                    // ユーザからの指示でサインアウトを実行
                    activity.showMessage(activity.getResources().getString(R.string.signout_progress_signout));
                    // connectionListener is declared below but is only read when the dialog result
                    // arrives, after construction, so it is already assigned.
                    connection.sendRequestUnregister(accountManager.getAccount(), accountManager.getPassword(),
                            deviceId, connectionListener, operation);

                    // アカウント削除画面に渡すためにアカウントとパスワードを保持しておく
                    credentials.add(0, accountManager.getAccount());
                    credentials.add(1, accountManager.getPassword());

                } else if (operation == AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
                    finishIfNeeded();

                } else {
                    activity.finish();
                }
            }

            @Override
            public void onCancel() {
                AccountAuthActivity activity = getActivity();
                // Cancelling follows the same split as a positive result: finishIfNeeded in
                // mandatory mode, otherwise finish.
                if (operation == AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_MANDATORILY) {
                    finishIfNeeded();

                } else {
                    activity.finish();
                }
            }
        };

        private final AccountAuthConnection.ConnectionResultListener connectionListener = new AccountAuthConnection.ConnectionResultListener() {
            @Override
            public void onResult(String messageId, int statusCode, Object data) {
                final AccountAuthActivity activity = getActivity();

                switch (statusCode) {
                case 0:
                case -110:
                case -108:
                    // After a successful unregister a new session is opened with a null account
                    // and the device id as the token. Only when that succeeds does the sign-out
                    // complete dialog appear, and a failed login finishes the activity.
                    authenticateAccount(activity, null, ((PBApplication) activity.getApplication()).getDeviceId_2(), new UserSessionCreateSuccededListener() {
                        @Override
                        public void onSessionCreated(String accountId, String sessionToken) {
                            activity.dismissProgressDialog();
                            showSignOutSucceeded(unregisterListener);
                        }
                    }, DialogResultBehavior.EXIT_ACTIVITY);
                    break;

                default:
                    activity.dismissProgressDialog();
                    // A failed unregister finishes the activity after the error, except for codes
                    // -103 and -119, which showErrorDialog sends to forced sign-in.
                    showErrorDialog(activity, messageId, statusCode, DialogResultBehavior.EXIT_ACTIVITY);
                    break;
                }
            }
        };

        /**
         * A false result opens the deletion screen with the saved credentials and true finishes
         * the activity.
         */
        protected MGDialogManager.TwinBtnAlertDlgListenerWithCancel unregisterListener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
            @Override
            public void onResult(boolean unregister) {
                AccountAuthActivity activity = getActivity();
                if (!unregister) {
                    activity.switchScene(AccountUnregistration.class, credentials);

                } else {
                    activity.finish();
                }
            }

            @Override
            public void onCancel() {
                // Cancelling is treated as a false result, so closing the dialog also leads to the
                // deletion screen.
                onResult(false);
            }
        };

        /**
         * No layout is inflated: this scene is only the confirmation dialog. Labels are cancel
         * then OK, and confirmListener reads the sign-out action as isPositive false.
         */
        @Override
        public void start() {
            AccountAuthActivity activity = getActivity();
            activity.showTwinButtonDialog(
                    activity,
                    activity.getResources().getString(signOutMessageId),
                    activity.getResources().getString(R.string.signin_btn_cancel),
                    activity.getResources().getString(R.string.signin_btn_ok),
                    confirmListener);
        }

        /**
         * サインアウト完了のダイアログを表示するヘルパーメソッド
         */
        protected final void showSignOutSucceeded(MGDialogManager.TwinBtnAlertDlgListenerWithCancel buttonListener) {
            AccountAuthActivity activity = getActivity();
            // The completion dialog's labels are OK and proceed-to-unregister. The result goes to
            // the listener given, which is unregisterListener for both sign-out scenes.
            activity.showTwinButtonDialogWithFlag(
                    activity,
                    activity.getResources().getString(R.string.signout_msg_singout_succeeded),
                    activity.getResources().getString(R.string.signin_btn_ok),
                    activity.getResources().getString(R.string.signout_btn_proceed_unregister),
                    false,
                    buttonListener);
        }
    }

    /**
     * アカウント削除画面
     */
    public static class AccountUnregistration extends  AccountAuthSceneHandler
        implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel, AccountAuthConnection.ConnectionResultListener {

        /**
         * This stays null unless the scene was started with a list. onResult then sends no
         * request.
         */
        protected ArrayList<String> credentials = null;

        public AccountUnregistration(AccountAuthActivity activity, Object initialParam) {
            super(activity);
            // 削除リクエストに使うアカウントとパスワード
            if (initialParam != null && initialParam instanceof ArrayList<?>) {
                credentials = (ArrayList<String>)initialParam;
            }

        }

        @Override
        public final boolean onKeyEvent(KeyEvent event) {
            // Back finishes the whole activity instead of returning to the previous scene, and is
            // consumed. Other keys return false.
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                return false;
            }
            getActivity().finish();
            return true;
        }

        @Override
        public final void start() {
            AccountAuthActivity activity = getActivity();
            View root = inflateLayout(R.layout.accountauth_unsubscribe_info);
            //　画面ヘッダのタイトルを変更
            TextView title = (TextView) root.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(activity.getResources().getString(R.string.signout_text_unregister));
            }

            // WebViewでHTMLコンテントを表示
            WebViewWithFooter descView = (WebViewWithFooter) root.findViewById(R.id.unsubscribeinfo_webview);
            // The footer is hidden, and the page URL comes from a string resource.
            descView.hideFooter();
            descView.loadUrl(activity.getResources().getString(R.string.signout_unregistration_description_url));

            // 解除ボタンのリスナ
            Button unregistButton = (Button) root.findViewById(R.id.signout_btn_unregister);
            unregistButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmUnregistration();
                }
            });

            // 戻るボタンのリスナ
            root.findViewById(R.id.accountauth_unsubscribe_info_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }

        /**
         * 解除ボタンを押下した時にアカウント削除の確認ダイアログを表示するヘルパーメソッド
         */
        protected final void confirmUnregistration() {
            AccountAuthActivity activity = getActivity();
            Resources resource = activity.getResources();
            // The message depends on the purchased subscriptions count: with none, the plain
            // confirmation is used; with one or more, for example a single purchase, the
            // subscription variant is used.
            final int messageId =
                ((PBApplication)activity.getApplication())
                    .getDatabaseManager().getPurchasedSubscriptions().size() == 0 ? R.string.signout_msg_unregister_confirmation
                        : R.string.signout_msg_unregister_confirmation_have_subscription;
            // Here the labels are OK then Cancel, the reverse of SignOut's dialog, and this
            // handler's onResult proceeds only on isPositive true.
            activity.showTwinButtonDialog(activity,
                                          resource.getString(messageId),
                                          resource.getString(R.string.signin_btn_ok),
                                          resource.getString(R.string.signin_btn_cancel), this);
        }

        @Override
        public final void onResult(boolean isPositive) {
            AccountAuthActivity activity = getActivity();
            AccountAuthConnection connection = getConnection();
            // キャンセルの場合は、何もしない
            if (!isPositive) {
                return;
            }
            activity.showMessage(activity.getResources().getString(
                    R.string.signin_progress_create_account));
            // The list must hold the account at 0 and the password at 1, as SignOut fills it. A
            // list shorter than two entries makes get throw.
            if (credentials != null) {
                final String account = credentials.get(0);
                final String password = credentials.get(1);
                // A null entry is reported as a local error through this handler's own onResult
                // instead of being sent.
                if (account == null || password == null) {
                    AccountAuthConnection.notifyLocalError(this);
                    return;
                }
                if (!connection.isIdle()) {
                    AccountAuthConnection.notifyCannotConnect(this);
                    return;
                }
                // Key 0 is the account and key 1 the password. HashMap order does not matter, so
                // putting the password first has no effect.
                AccountAuthConnection.SoftDestroyExector request = connection.new SoftDestroyExector();
                HashMap params = new HashMap();
                params.put(1, password);
                params.put(0, account);
                connection.currentTask = connection.new AccountAuthConnTask().execute(request, this, params);
            }
        }

        // アカウント削除後
        @Override
        public final void onResult(String messageId, int statusCode, Object data) {
            final AccountAuthActivity activity = getActivity();
            PBApplication app = (PBApplication)activity.getApplication();
            final String deviceId = app.getDeviceId_2();

            switch (statusCode) {
            case 0:
            case -110:
                // As after sign-out, a new session is opened with a null account and the device
                // id. Only its success shows the completion message, which finishes the activity
                // when closed.
                authenticateAccount(activity, null, deviceId, new UserSessionCreateSuccededListener() {
                    @Override
                    public void onSessionCreated(String accountId, String sessionToken) {
                        activity.dismissProgressDialog();
                        showMessageDialog(activity, R.string.signout_msg_unregister_complete, DialogResultBehavior.EXIT_ACTIVITY);
                    }
                }, DialogResultBehavior.EXIT_ACTIVITY);
                break;
            case -117:
            case -118:
                // アカウント削除のエラーを表示し、閉じたらActivityを終了する
                activity.showUnregistrationError(new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onConfirm() {
                        activity.finish();
                    }

                    @Override
                    public void onCancel() {
                        onConfirm();
                    }
                });
                break;
            default:
                activity.dismissProgressDialog();
                // Any other code finishes the activity after the error, except -103 and -119,
                // which switch to forced sign-in.
                showErrorDialog(activity, messageId, statusCode, DialogResultBehavior.EXIT_ACTIVITY);
            }

        }
        @Override
        public final void onCancel() {
            // 何もしない
        }
    }

    /**
     * 強制サインアウト画面のシーンハンドラ
     */
    public static class ForceSignOut extends SignOut {
        public ForceSignOut(AccountAuthActivity activity, Object initialParam) {
            // The parameter is passed on, so a LaunchMode given here still sets operation and
            // message in SignOut, although start() below uses neither.
            super(activity, initialParam);
        }

        @Override
        public final void start() {
            // No confirmation dialog and no unregister request: the credentials are saved at once
            // and the device-id session is opened straight away.
            final AccountAuthActivity activity = getActivity();
            activity.showMessage(activity.getResources().getString(R.string.signout_progress_signout));

            final MGAccountManager accountManager = activity.accountManager;
            // credentials starts empty for a new handler, so these calls give [account, password]
            // for the deletion screen reached through unregisterListener.
            credentials.add(0, accountManager.getAccount());
            credentials.add(1, accountManager.getPassword());
            authenticateAccount(activity, null, deviceId, new UserSessionCreateSuccededListener() {
                @Override
                public void onSessionCreated(String accountId, String sessionToken) {
                    activity.dismissProgressDialog();
                    showSignOutSucceeded(unregisterListener);
                }
            }, DialogResultBehavior.EXIT_ACTIVITY);
        }

    }

    /**
     * 登録済みデバイス一覧画面ハンドラ。SignIn時に一定量を超えたデバイスが登録されている場合表示すべき画面のハンドラ。
     *
     */
    public static class RegisteredDeviceList extends AccountAuthSceneHandler {

        // サインイン時のアカウントとパスワード
        private final String accountId;
        private final String sessionToken;

        private AccountAuthDeviceListLayout deviceListLayout = null;
        private final AccountAuthActivity.DeviceListAsyncTaskExecutor deviceListExecutor;

        public RegisteredDeviceList(AccountAuthActivity activity, Object initialParam) {
            super(activity);
            // initialParamは、SignInのパラメータ構成である必要あり.
            final HashMap<Integer, Object> params = (HashMap<Integer, Object>)initialParam;
            deviceListExecutor = (AccountAuthActivity.DeviceListAsyncTaskExecutor)params.get(1);
            accountId = (String)params.get(2);
            sessionToken = (String)params.get(3);
        }

        private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            // The item is cast to RegisteredDevice, so the adapter must hold those. Its
            // deviceModel fills the confirmation text through String.format.
            public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
                final AccountAuthActivity activity = getActivity();
                final AccountAuthConnection.ListDevicesResponseData.RegisteredDevice device =
                    (AccountAuthConnection.ListDevicesResponseData.RegisteredDevice)((BaseAdapter)adapterView.getAdapter()).getItem(position);

                activity.showTwinButtonDialog(activity,
                        String.format(activity.getResources().getString(R.string.signin_msg_comfirm_device_unregistration), device.deviceModel),
                        activity.getResources().getString(R.string.signin_btn_yes),
                        activity.getResources().getString(R.string.signin_btn_no),
                        new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {

                            @Override
                            public void onResult(boolean unregister) {
                                final AccountAuthActivity activity = getActivity();
                                final AccountAuthConnection connection = getConnection();

                                // Only a true result sends the request, with the sign-in account
                                // and password and the chosen device's id. The outcome goes to
                                // unregisterResultListener.
                                if (unregister) {
                                    activity.showMessage(activity.getResources().getString(R.string.signin_progress_request_to_server));
                                    connection.sendRequestUnregister(accountId, sessionToken, device.deviceId, unregisterResultListener,
                                            AccountAuthConnection.RequestUnregisterOperation.UNREGISTER_DEVICE);
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
            }
        };

        // デバイス解除処理の結果を受け取るリスナ
        protected final AccountAuthConnection.ConnectionResultListener unregisterResultListener = new AccountAuthConnection.ConnectionResultListener() {

            @Override
            public void onResult(String messageId, int statusCode, Object data) {
                final AccountAuthActivity activity = getActivity();
                // The progress dialog is closed before the switch, so the error path does not
                // leave it open.
                activity.dismissProgressDialog();
                switch (statusCode) {
                case 0:
                case -110:
                case -108:
                    // リクエストで指定したデバイスIDの削除結果を処理
                    {
                        // For these codes the response data is the id of the removed device as a
                        // String.
                        final String unregisteredDeviceId = (String) data;
                        // The list layout is the field set in start(), so a result can be handled
                        // only after start() has run.
                        AccountAuthDeviceListLayout deviceListLayout = RegisteredDeviceList.this.deviceListLayout;
                        // 一覧から解除したデバイスを取り除く
                        {
                            AccountAuthDeviceListLayout.RegisteredDeviceListAdapter adapter = deviceListLayout.deviceAdapter;
                            // Only the first entry with a matching id is removed. If none matches,
                            // the list is unchanged but is still redrawn.
                            for (int i = 0; i < adapter.devices.size(); ++i) {
                                if (adapter.devices.get(i).deviceId.equals(unregisteredDeviceId)) {
                                    adapter.devices.remove(i);
                                    break;
                                }
                            }
                        }
                        // リストを再描画し、空になったらリストを隠す
                        deviceListLayout.deviceAdapter.notifyDataSetChanged();
                        // Once the count reaches zero the list becomes INVISIBLE, which keeps its
                        // space, and the status text says no device is registered. For example,
                        // removing one of three devices leaves two still listed.
                        if (deviceListLayout.deviceAdapter.getCount() <= 0) {
                            // デバイス登録のリストを空にした時
                            ListView listView = (ListView) deviceListLayout.findViewById(R.id.unregist_device_list);
                            listView.setVisibility(View.INVISIBLE);
                            deviceListLayout.statusText.setText(R.string.signin_msg_no_registered_device);
                        }
                        break;
                    }
                default:
                    // A failed removal keeps this screen open, except for codes -103 and -119,
                    // which switch to forced sign-in.
                    showErrorDialog(activity, messageId, statusCode, DialogResultBehavior.STAY_ACTIVITY);
                    break;
                }
            }
        };

        @Override
        public final void start() {
            AccountAuthActivity activity = getActivity();
            View root = inflateLayout(R.layout.accountauth_list_device);

            //　画面ヘッダのタイトルを変更
            TextView title = (TextView) root.findViewById(android.R.id.title);
            // Unlike the other start() methods, the title is used without a null check, so this
            // layout must contain android.R.id.title.
            title.setText(activity.getResources().getString(R.string.signin_title_unregist_device));

            deviceListLayout = (AccountAuthDeviceListLayout)root.findViewById(R.id.unregist_device_list_layout);
            if (deviceListLayout != null) {
                deviceListLayout.setOnItemClickListener(itemClickListener);
            }

            // デバイスリストが未取得なら、Progress表示をONにする
            {
                AccountAuthConnection.ListDevicesResponseData devicesData = deviceListExecutor.devicesData;
                // A null devicesData on the executor means the list has not arrived yet, so the
                // progress indicator is shown.
                boolean dataReceived = devicesData != null;
                if (!dataReceived) {
                    deviceListLayout.setProgressVisibility(View.VISIBLE);
                }
            }

            // デバイス一覧受信時にデータセットし、ProgressBarの表示をOFFにするリスナーを登録
            deviceListExecutor.addObserver(new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    AccountAuthConnection.ListDevicesResponseData devicesData = (AccountAuthConnection.ListDevicesResponseData) data;
                    deviceListLayout.setDeviceList(devicesData);
                    deviceListLayout.setProgressVisibility(View.GONE);
                }
            });

            // ユーザーが戻るボタンを押したときのハンドラを指定
            root.findViewById(R.id.accountauth_list_device_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // As in the other scenes, the activity finishes only when popView returns
                    // true.
                    if (getActivity().popView()) {
                        getActivity().finish();
                    }
                }
            });
        }

    }

    /**
     * アカウントのメールアドレス変更画面のシーンハンドラ
     */
    public static class ChangeAccountEmailAddress extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {

        public ChangeAccountEmailAddress(AccountAuthActivity activity) {
            super(activity);
        }

        /**
         * The screen has a single send button, so there is no id switch. The field comes from the
         * plain, unkeyed tag set in start().
         */
        public void onClick(View v) {
            AccountAuthActivity activity = getActivity();
            AccountAuthConnection  connection = getConnection();

            EditText inputMail = (EditText)v.getTag();
            String mail = inputMail.getText().toString();

            // An invalid address stops the click before any progress message or request.
            if(!activity.checkMailAddress(mail)){
                return;
            }
            activity.hideKeyboard(v);
            activity.showMessage(activity.getResources().getString(R.string.signin_progress_create_account));
            if (mail == null) {
                new NullPointerException("AccountAuthConnection: sendRequestChangeAccountEmailAddress(): There is null argument");
            }
            // A busy connection is reported through this handler, so onResult dismisses the
            // progress message shown above.
            if (!connection.isIdle()) {
                AccountAuthConnection.notifyCannotConnect(this);
                return;
            }
            AccountAuthConnection.EmailResetExector request = connection.new EmailResetExector();
            HashMap params = new HashMap();
            // This request carries the new address under key 10, not the key 0 that the other mail
            // requests use.
            params.put(10, mail);
            connection.currentTask = connection.new AccountAuthConnTask().execute(request, this, params);

        }

        @Override
        public final void onResult(String messageId,int statusCode,Object responseData) {
            AccountAuthActivity activity = getActivity();

            activity.dismissProgressDialog();

            // Here -110 is handled as a send failure, together with -108 and -102, while elsewhere
            // in this class -110 is handled like 0. Only 0 shows the change-mail sent message.
            switch(statusCode){
            case -110:
            case -108:
            case -102:
                activity.showErrorResourceWithMessage(R.string.accountauth_error_failed_to_send_mail, messageId, null);
                break;
            case 0: // OK
                activity.showErrorResourceWithMessage(R.string.accountauth_done_sending_email_of_change_account, messageId, null);
                break;
            default:
                // Other codes keep this screen, except -103 and -119, which switch to forced
                // sign-in.
                showErrorDialog(activity, messageId, statusCode, DialogResultBehavior.STAY_ACTIVITY);
                break;
            }
        }

        @Override
        public final void start() {
            AccountAuthActivity activity = getActivity();
            View root = inflateLayout(R.layout.accountauth_change_account_email_address);

            //　画面ヘッダのタイトルを変更
            TextView title = (TextView) root.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(activity.getString(R.string.accountauth_title_change_account_email_address));
            }

            // 本文
            {
                final TextView description = (TextView) root.findViewById(R.id.accountauth_text_change_account_mail_address);
                final MGAccountManager accountManager = getAccountManager();
                final String account = accountManager.getAccount();
                // The current account is put into the text. If no account is stored, getAccount
                // returns null and String.format writes the text "null".
                description.setText(String.format(activity.getResources().getString(R.string.accountauth_text_change_account_mail_address), account));
            }

            EditText mailAddress = (EditText) root.findViewById(R.id.signin_edittext_mail_address);
            Button sendButton = (Button) root.findViewById(R.id.accountauth_btn_send_mail);
            // The unkeyed setTag here matches the plain getTag() in onClick.
            sendButton.setTag(mailAddress);
            sendButton.setOnClickListener(this);

            // ユーザが戻るボタンを押したときの振舞を指定
            root.findViewById(R.id.accountauth_change_account_email_address_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity().popView()) {
                        getActivity().finish();
                    }
                }
            });

            // アナリティクスのイベントトラッキング
            AnalyticsConfig.getAnalyticsAction().sendScreenView("email_reset");
        }

    }

    /**
     * パスワード再送画面ハンドラ
     */
    public static class ConfirmPassword extends AccountAuthSceneHandler implements View.OnClickListener, AccountAuthConnection.ConnectionResultListener {

        public ConfirmPassword(AccountAuthActivity activity) {
            super(activity);
        }

        /**
         * Same sequence as the address-change click: validate, hide the keyboard, show progress,
         * then send only if the connection is idle.
         */
        public void onClick(View v) {
            AccountAuthActivity activity = getActivity();
            AccountAuthConnection  connection = getConnection();

            final EditText inputMail = (EditText)v.getTag();
            final String mail = inputMail.getText().toString();
            if (!activity.checkMailAddress(mail)) {
                return;
            }
            activity.hideKeyboard(v);
            activity.showMessage(activity.getResources().getString(R.string.signin_progress_create_account));
            if (mail == null) {
                new NullPointerException("AccountAuthConnection: sendRequestQueryPassword(): There is null argument");
            }
            if (!connection.isIdle()) {
                AccountAuthConnection.notifyCannotConnect(this);
                return;
            }
            AccountAuthConnection.PasswordResetExector request = connection.new PasswordResetExector();
            HashMap params = new HashMap();
            // The address to send the reminder to goes under key 0.
            params.put(0, mail);
            connection.currentTask = connection.new AccountAuthConnTask().execute(request, this, params);

        }

        @Override
        public final void onResult(String messageId,int statusCode,Object responseData) {
            AccountAuthActivity activity = getActivity();

            activity.dismissProgressDialog();

            // Codes -109 and -105 share the failed-to-send message, and 0 shows the reminder sent
            // message. Everything else goes to showErrorDialog and stays on screen.
            switch(statusCode){
            case -109:
            case -105:

                activity.showErrorResourceWithMessage(R.string.accountauth_error_failed_to_send_mail, messageId, null);
                break;

            case 0: // OK
                activity.showErrorResourceWithMessage(R.string.accountauth_done_sending_email_of_confirm_password, messageId, null);
                break;

            default:
                showErrorDialog(activity, messageId, statusCode, DialogResultBehavior.STAY_ACTIVITY);
                return;
            }
        }


        @Override
        public final void start() {
            AccountAuthActivity activity = getActivity();
            View root = inflateLayout(R.layout.accountauth_confirmpassword);

            //　画面ヘッダのタイトルを変更
            TextView title = (TextView) root.findViewById(android.R.id.title);
            if (title != null) {
                title.setText(activity.getString(R.string.signin_title_confirm_password));
            }

            final EditText mailAddress = (EditText) root.findViewById(R.id.signin_edittext_mail_address);
            // サインイン済みのアカウントがあれば、そのアドレスを送信先として固定する
            final MGAccountManager accountmanager = getAccountManager();
            final String account = accountmanager.getAccount();
            // With a stored account the address is fixed to it and the field is locked. Without
            // one, the user types any address.
            if (account != null){
                mailAddress.setText(account);
                mailAddress.setFocusable(false);
                mailAddress.setEnabled(false);
            }

            final Button sendButton = (Button) root.findViewById(R.id.signin_btn_send_mail);
            // As in ChangeAccountEmailAddress, the field is stored as the button's plain tag for
            // onClick to read.
            sendButton.setTag(mailAddress);
            sendButton.setOnClickListener(this);

            // 画面の戻るボタンの処理をセット
            root.findViewById(R.id.accountauth_confirmpassword_back_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity().popView()) {
                        getActivity().finish();
                    }
                }
            });

            // アナリティクスのイベントトラッキング
            AnalyticsConfig.getAnalyticsAction().sendScreenView("password_reminder");
        }
    }
}
