/*
 * Inquiry form activity: it collects a name, an email address, a message and an optional category,
 * and sends them to the server. On creation it starts GetCategoryTask, which fetches the
 * categories in the background and fills both the categories list and the spinner in the same
 * order, so a spinner position indexes that list. The send button runs the name, email and message
 * checkers in turn. If all pass, it builds a URL-encoded form body and posts it with the
 * create-inquiry URL to InquirySendingHandler as message 0, and the handler confirms with the user
 * and does the sending. onPause cancels the category task once the activity is finishing.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.PBApplication;
import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGAccountManager;
import com.talbeza.android.sh_naruto.common.MGConnectionManager;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.preference.connect.gson.CategoryDataForGson;
import com.talbeza.android.sh_naruto.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * お問い合わせフォーム（お問い合わせ画面）<br>
 * 入力内容をサーバに飛ばします
 */
public class InquiryForm extends CustomActivity {

    EditText       nameEditText;             // 名前入力フィールド
    EditText       mailEditText;             // メールアドレス入力フィールド
    EditText       sentenceEditText;         // 本文入力フィールド
    Button         sendButton;               // 送信ボタン
    /**
     * Handler on the main thread that takes an InquiryMessage under what 0 and runs the confirm,
     * send and result dialogs.
     */
    Handler        handler4;
    /**
     * One builder shared by every validation failure; each failure overwrites its message before
     * it is shown, so only the latest error appears.
     */
    AlertDialog.Builder dialogBuilder;       // 入力に異常があった際に表示するダイアログ
    TextView       privacyPolicyLink;
    private Spinner   categorySpinner;
    //選択したカテゴリーのtoken
    //未選択をデフォルトとする
    private String selectedCategoryToken = null;
    /**
     * Filled only by GetCategoryTask.onPostExecute, and only with entries that have both a token
     * and a display name. It stays index-aligned with the spinner items, which the send click
     * relies on.
     */
    private List<CategoryDataForGson.InquiryCategory> categories = new ArrayList<CategoryDataForGson.InquiryCategory>();
    /**
     * Set back to null by the task's onCancelled and onPostExecute, so a non-null value here means
     * a fetch may still be running.
     */
    private GetCategoryTask categoryTask = null;

    // Inquiries API 向けのpath
    private final String createInquiryPath = SLIM.buildHttpsUrl("inquiries/create_with_name_email");

    /* (非 Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, or those lookups return null.
        setContentView(R.layout.inquiryform);        
        
        // タイトルを設定
        TextView tv = (TextView)findViewById(android.R.id.title);
        // android.R.id.title belongs to the window's title bar, which this layout may not provide,
        // hence the null check.
        if (tv != null) {
            tv.setText(getResources().getString(R.string.setting_inquiry));
        }

        // Created inside onCreate, so the default Handler constructor binds it to the main looper;
        // its dialogs are therefore shown on the UI thread.
        handler4 = new InquirySendingHandler(this);
        nameEditText        = (EditText)findViewById(R.id.inquiryform_edittext_yourname);
        mailEditText        = (EditText)findViewById(R.id.inquiryform_edittext_mailaddr);
        sentenceEditText    = (EditText)findViewById(R.id.inquiryform_edittext_inquiry);

        
        // ダイアログ
        dialogBuilder = new AlertDialog.Builder(this);
        // The returned value tells the dialog whether a key press was consumed; MGDialogManager
        // decides which key codes count.
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return MGDialogManager.isDismissKey(keyCode);
            }
        });
        // A null listener is enough here: an AlertDialog button dismisses the dialog on its own
        // after any listener runs.
        dialogBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_close, null);
        
        // お問い合わせ送信ボタン
        sendButton = (Button)findViewById(R.id.inquiryform_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order (name, then email, then message) and stop at the first
                // failure. For example, an empty name together with an address lacking "@" shows
                // only the name error.
                boolean isValidated = true;
                InquiryContentsChecker check = new InquiryUserNameChecker(nameEditText);
                if(check.getResult() == InquiryContentsChecker.Result.ERROR) {
                    dialogBuilder.setMessage(check.errorMessageId);
                    isValidated = false;
                } else {
                    check = new InquiryEmailChecker(mailEditText);
                    if(check.getResult() == InquiryContentsChecker.Result.ERROR) {
                        dialogBuilder.setMessage(check.errorMessageId);
                        isValidated = false;
                    } else {
                        check = new InquirySentenceChecker(sentenceEditText);
                        if(check.getResult() == InquiryContentsChecker.Result.ERROR) {
                            dialogBuilder.setMessage(check.errorMessageId);
                            isValidated = false;
                        }
                    }
                }

                if(isValidated == false) {
                    MGDialogManager.registerDialogContext(dialogBuilder.show(), InquiryForm.this);
                } else {
                    String name                 = nameEditText.getText().toString();
                    String mailAddr             = mailEditText.getText().toString();
                    String theSentence          = sentenceEditText.getText().toString();
                    String selectedCategoryToken = null;
                    // The position is bounds-checked against categories. When the fetch failed,
                    // the spinner has no adapter and categories is empty, so no index is in range,
                    // the token stays null, and the body carries no category.
                    int selectedIndex = categorySpinner.getSelectedItemPosition();
                    if (selectedIndex >= 0 && selectedIndex < categories.size()) {
                        selectedCategoryToken = categories.get(selectedIndex).inquiry_category_id_token;
                    }
                    // Inquiries API 向けにbodyを設定する
                    String body = createInquiryBody(name, mailAddr, theSentence, selectedCategoryToken);
                    // What 0 only opens a confirmation dialog in the handler; nothing goes to the
                    // server until the user taps send there.
                    handler4.sendMessage(handler4.obtainMessage(0, new InquiryMessage(createInquiryPath, body)));
                }
            }
        });
        
        // プライバシーポリシーリンク押下時の処理
        privacyPolicyLink = (TextView)findViewById(R.id.inquiryform_tv_link_privacypolicy);
        privacyPolicyLink.setOnTouchListener( new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener returns false, so the touch is not consumed and normal view
                // handling continues. FLAG_ACTIVITY_SINGLE_TOP reuses the web view activity if it
                // is already on top, with the URL passed as "data" and the title passed as
                // "title".
                if (v.getId() == privacyPolicyLink.getId()) {
                    Intent intent = new Intent();
                    intent.setClass(InquiryForm.this, SettingWebViewActivity.class);
                    intent.putExtra("data", getResources().getString(R.string.setting_privacy_policy_url));
                    intent.putExtra("title", getResources().getString(R.string.setting_privacy_policy));
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                return false;
            }
        });
        
        // 戻るボタン
        (findViewById(R.id.inquiryform_back_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        //ソフトキーボード表示時にレイアウトをリサイズし、起動時はキーボードを隠す
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE|WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        // The spinner is looked up before the task starts; the task's main-thread callbacks
        // enable, disable and fill it.
        categorySpinner = (Spinner)findViewById(R.id.inquiryform_category_spinner);
        // The categories come from the server; the task fills the spinner with them.
        categoryTask = new GetCategoryTask();
        // execute must be called from the UI thread. onPreExecute runs synchronously here and
        // shows the progress dialog before this call returns.
        categoryTask.execute();

        AnalyticsConfig.getGaQueryParam("inquiry");
        
        MGAccountManager acm = ((PBApplication)getApplication()).getAccountManager();
        String account = acm.getAccount();
        // Prefills the email field with the account name when one exists; otherwise the field is
        // cleared.
        if (account != null) {
            mailEditText.setText(account);
        } else {
            mailEditText.setText("");
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Only a finishing activity cancels the fetch; an ordinary pause lets it continue. The
        // dialog is dismissed first because cancel(true) interrupts the worker, and onCancelled
        // then runs later on the main thread, where it also clears categoryTask.
        if (this.isFinishing() && categoryTask != null) {
            if (categoryTask.progressDialog != null) {
                categoryTask.progressDialog.dismiss();
            }
            categoryTask.cancel(true);
        }
    }
    /**
     * サーバへ送るお問い合わせデータの本文を作成します
     * @param name ユーザーネーム
     * @param mailaddr メールアドレス
     * @param message 本文
     * @param categoryToken カテゴリーのtoken ※nullの場合は送信しない
     * @return サーバへ送るお問い合わせデータの本文
     */
    private String createInquiryBody(String name, String mailaddr, String message, String categoryToken) {
        
        // Builds an application/x-www-form-urlencoded body of inquiry[...] keys joined with "&".
        // Subject, message, app version and system version are always included; name, email and
        // the category token are added only when they are non-null.
        StringBuilder data = new StringBuilder();
        StringBuilder systemVersion = new StringBuilder();
        String subject;
        // Remains "unknown" only when the package lookup below throws.
        String appVersion = new String("unknown");
        
        String application_name = getResources().getString(R.string.app_name);
        String postParamSubject = getResources().getString(R.string.inquiry_form_post_param_subject);
        // Stops with a RuntimeException rather than passing a null pattern to String.format below.
        if (postParamSubject  == null) {
            throw new RuntimeException("InquiryForm:createInquiryBody(): subject is null");
        }
        
        // パッケージ情報(バージョンNO.など)取得
        try {
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            
            // versionName may be null. String.valueOf further down then turns it into the text
            // "null" instead of failing.
            appVersion = pkgInfo.versionName;
            
        } catch (PackageManager.NameNotFoundException e) {
            String errMsg = e.getMessage();
            if(errMsg == null) {
                errMsg = new String("Not found GET_META_DATA");
            }
            Log.e("PUBLIS", "InquiryForm:" + errMsg);
        }
        
        // Produces text in the form "Android<release>(<manufacturer> <model>)", with no space
        // after "Android".
        systemVersion.append("Android")
                    .append(Build.VERSION.RELEASE.toString())
                    .append("(")
                    .append(Build.MANUFACTURER)
                    .append(" ")
                    .append(Build.MODEL)
                    .append(")");
        
        // The subject resource is used as a String.format pattern, with the app name as its only
        // argument.
        subject = String.format(postParamSubject, application_name);
        
        try {
            // This builds an application/x-www-form-urlencoded body. Keys keep their literal
            // brackets and all values are URL-encoded.
            data.append("inquiry[subject]=").append(StringUtils.encodeUrl(subject));
            data.append("&inquiry[message]=").append(StringUtils.encodeUrl(message));
            if(name != null) {
                data.append("&inquiry[name]=").append(StringUtils.encodeUrl(name));
            }
            if( mailaddr != null) {
                data.append("&inquiry[email]=").append(StringUtils.encodeUrl(mailaddr));
            }
            // String.valueOf keeps encodeUrl from ever receiving a null version.
            data.append("&inquiry[app_version]=").append(StringUtils.encodeUrl(String.valueOf(appVersion)));
            data.append("&inquiry[system_version]=").append(StringUtils.encodeUrl(systemVersion.toString()));
            if ( categoryToken != null ) {
                data.append("&inquiry[inquiry_category_id_token]=").append(StringUtils.encodeUrl(categoryToken));
            }
        } catch (UnsupportedEncodingException e) {
            String errMsg = e.getMessage();
            if(errMsg == null) {
                errMsg = new String("Specified unsupported encoding");
            }
            Log.e("PUBLIS", "InquiryForm:" + errMsg);
            e.printStackTrace();
        }
        
        return data.toString();
    }
    
    //メッセージ本文フィールドサイズ計算用メンバ
    //算出は１度のみ、以降は同じ値を利用
    int sentenceFieldHeight = 0;
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The height is computed once and kept while positive. It extends the message field down
        // to 15 px above the send button's top edge. For example, a button top of 900 and a field
        // top of 300 give 900 - 15 - 300 = 585 px. If the views are not laid out yet, the result
        // can be zero or negative, and it is recomputed on the next focus change.
        if ( 0 >= sentenceFieldHeight) {
            Rect buttonRegion = new Rect();
            Rect fieldRegion = new Rect();
            
            sendButton.getGlobalVisibleRect( buttonRegion );
            sentenceEditText.getGlobalVisibleRect( fieldRegion );
            
            //任意のオフセット値を設定
            //RegionはRectによるエリア確保であることに注意
            sentenceFieldHeight = (buttonRegion.top - 15) - (fieldRegion.top);
        }
        // Applied on every focus change, whether focus is gained or lost, so the field keeps the
        // stored height.
        sentenceEditText.setHeight(sentenceFieldHeight);
    }
	
	/**
	 * @category(お問い合わせカテゴリ)取得スレッド
	 * 
	 * */
	class GetCategoryTask extends AsyncTask<Object, Object, List<CategoryDataForGson.InquiryCategory>> {
	    /**
	     * Stays null when the activity was already finishing in onPreExecute. InquiryForm.onPause
	     * reads it directly to dismiss the dialog.
	     */
	    private ProgressDialog progressDialog;
	    
	    /*
	     * (non-Javadoc)
	     * @see android.os.AsyncTask#onPreExecute()
	     */
	    @Override
	    protected void onPreExecute() {
	        // When finishing, progressDialog stays null. onCancelled and onPostExecute check it
	        // for null before dismissing it.
	        if (InquiryForm.this.isFinishing()) {
	            return;
	        }
	        
	        String message = InquiryForm.this.getString(R.string.inquiry_form_dialog_receiving_category);
	        // Cancelling the dialog cancels the task with interruption, so AsyncTask calls
	        // onCancelled instead of onPostExecute.
	        progressDialog = MGDialogManager.createCancelableProgressDialog(
	                InquiryForm.this,
	                message,
	                true,
	                new DialogInterface.OnCancelListener() {
	                    
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        GetCategoryTask.this.cancel(true);
	                    }
	                });
	        
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.show();
	    }

	    /*
	     * (non-Javadoc)
	     * @see android.os.AsyncTask#doInBackground(Params[])
	     */
	    @Override
	    protected List<CategoryDataForGson.InquiryCategory> doInBackground(Object... params) {
	    	// Offline gives a null result, so onPostExecute disables the spinner without any
	    	// network call.
	    	if ( MGConnectionManager.isOffline() ) {
	    		return null;
	    	}
	        // Builds the GET URL from the categories path plus an aid query parameter.
	        String url = new StringBuilder(MGConnectionManager.inquiryCategoriesPath)
	        .append("?aid=").append("YOUR_APP_ID")
	        .toString();
	        MGConnectionManager.MGResponse response = MGConnectionManager.connectGetWithTimeout(
	                url,
	                null,
	                true,
	                true,
	                -1,
	                -1);

	        // A null response is replaced by an empty MGResponse, so reading errorCode below
	        // cannot throw.
	        if ( null == response ) {
	            response = new MGConnectionManager.MGResponse();
	        }

	        int responseCode = MGConnectionManager.errorStringToCode(response.errorCode);
	        // Any non-zero code is logged and returns null, which leaves the spinner disabled.
	        if (0 != responseCode){
	            String message = "InquiryForm:GetCategoryTask fail to receive category from server : response = "
	                + String.valueOf(responseCode);
	            Log.e("PUBLIS", message);
                return null;
	        }
	        // Checked after the network call returns. A task cancelled meanwhile skips parsing,
	        // and AsyncTask routes it to onCancelled.
	        if (isCancelled()) {
	            return null;
	        }
	        List<CategoryDataForGson.InquiryCategory> categories = parseCategoryMap(response.body);
            
	        return categories;
	    }

	    /*
	     * (non-Javadoc)
	     * @see android.os.AsyncTask#onCancelled()
	     */
	    @Override
	    protected void onCancelled() {
	        // Clearing the reference tells onPause there is nothing left to cancel. The dialog is
	        // dismissed even when finishing, but the spinner is only touched while the activity is
	        // still live.
	        categoryTask = null;
	        if (progressDialog != null) {
	            progressDialog.dismiss();
	        }
	        if (InquiryForm.this.isFinishing()) {
	            return;
	        }
	        
            categorySpinner.setEnabled(false);
	    }
	    
	    /*
	     * (non-Javadoc)
	     * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	     */
	    @Override
	    protected void onPostExecute(List<CategoryDataForGson.InquiryCategory> result) {
	        // Runs on the main thread after a successful, uncancelled fetch; result is null for
	        // every failure path in doInBackground.
	        categoryTask = null;
	        if (progressDialog != null) {
	            progressDialog.dismiss();
	        }
	        if (InquiryForm.this.isFinishing()) {
	            return;
	        }

            // Index to select, matched against selectedCategoryToken without regard to case. It
            // stays 0 (the first entry) when no token matches or the token is null.
            int position = 0;
            List<String> categoryNames = new ArrayList<String>();
            if (result != null) {
            	for (CategoryDataForGson.InquiryCategory category : result) {
	                // Entries missing a token or a name go into neither list, which keeps names
	                // and categories index-aligned. For example, A(token, name), B(token, no
	                // name), C(token, name) give spinner items [A, C] and categories [A, C].
	                if (category.inquiry_category_id_token == null) {
	                	continue;
	                }
	                if (category.display_name == null) {
	                	continue;
	                }
	                categoryNames.add(category.display_name);
	                categories.add(category);
	                if (selectedCategoryToken != null && selectedCategoryToken.equalsIgnoreCase(category.inquiry_category_id_token)) {
	                    position = categories.size() - 1;
	                }
	            }
	        }
            
	        // With no usable entries the spinner is left disabled and without an adapter.
	        if (categories.isEmpty()) {
	            categorySpinner.setEnabled(false);
	            return;
	        }
	        categorySpinner.setEnabled(true);
	        String[] names = categoryNames.toArray(new String[0]);
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(InquiryForm.this, android.R.layout.simple_spinner_item, names);
	        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        categorySpinner.setAdapter(adapter);
            categorySpinner.setSelection(position);
	    }
	    
	    /** @category(お問い合わせカテゴリ)を解析
	     * @return お問い合わせカテゴリのリスト。失敗時はnull
	     */
	    private List<CategoryDataForGson.InquiryCategory> parseCategoryMap(byte[] data) {
	        // Returns null for null data, for failed decoding, or for JSON that Gson cannot parse;
	        // each of these is logged.
	        if (null == data) {
	            Log.e("PUBLIS", "InquiryForm:parseCategoryMap data is null");
	            return null;
	        }

	        String resStr = null;
	        try {
	            resStr = new String(data, "UTF-8");

	        } catch (UnsupportedEncodingException e) {
	            // 無視
	            e.printStackTrace();
	        }

	        if (null == resStr) {
	            Log.e("PUBLIS", "InquiryForm:parseCategoryMap fail to encode json");
	            return null;
	        }

	        
	        // Gson maps the JSON onto CategoryDataForGson. Its inquiry_categories field may itself
	        // be null, and onPostExecute handles that like any other failure.
	        Gson gson = new Gson();
	        CategoryDataForGson sr = null;
	        try {
	        	sr = gson.fromJson(resStr, CategoryDataForGson.class);
	        	
	        } catch (JsonSyntaxException e) {
                // 無視する
                e.printStackTrace();
            } catch (JsonParseException e) {
                // 無視する
                e.printStackTrace();
            }
	        if (sr == null) {
	        	Log.e("PUBLIS", "InquiryForm:parseCategoryMap fail to parse json");
                return null;
	        }
	        
	        return sr.inquiry_categories;
	    }
	}
}
