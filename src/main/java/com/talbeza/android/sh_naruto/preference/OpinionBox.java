/*
 * Shows a screen where the user writes an opinion and sends it to a server. Tapping send first
 * checks the text with OpinionSentenceChecker and shows an error dialog if it fails. Otherwise
 * buildInquiryBody turns the text into a URL-encoded form body, which is wrapped with the target
 * path in an OpinionMessage and posted as message 0 to OpinionSendingHandler. That handler then
 * runs the confirmation, network call and result dialogs. onWindowFocusChanged sizes the text
 * field so that it ends just above the send button.
 */
package com.talbeza.android.sh_naruto.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.common.MGDialogManager;
import com.talbeza.android.sh_naruto.common.SLIM;
import com.talbeza.android.sh_naruto.util.StringUtils;

import java.io.UnsupportedEncodingException;

// 意見箱画面を表すActivity
public class OpinionBox extends CustomActivity {
    /**
     * Height in pixels given to the text field; 0 or below means it still has to be measured from
     * the layout.
     */
    int editHeight;
    EditText opinionEditText;
    Button sendButton;
    Handler handler5;
    AlertDialog.Builder dialogBuilder;

    /**
     * These fixed values are sent as the subject, name, email and category fields of every
     * inquiry.
     */
    private final String subject;
    private final String defaultName;
    private final String dummyEmail;
    private final String categoryToken;
    /**
     * Target of the POST; the opinion text and the fixed fields travel in the body, not in this
     * path.
     */
    private final String inquiryPath =
            SLIM.buildHttpsUrl("inquiries/create_with_name_email");
    

    public OpinionBox(){
        subject = "ご意見はこちら";
        defaultName = "（なし）";
        dummyEmail = "dummy@opinion.example";
        categoryToken = "OPINION";
        editHeight = 0;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opinionbox);
        TextView titletext = (TextView)findViewById(android.R.id.title);
        if(titletext != null){
            titletext.setText(this.getResources().getString(R.string.setting_opinion));
        }
        // The handler is created here on the UI thread, so its handleMessage runs there too; it
        // uses this activity for resources, dialogs and finishing.
        handler5 = new OpinionSendingHandler(this);
        opinionEditText = (EditText) findViewById(R.id.opinionbox_edittext_opinion);
        // One builder is shared by all validation errors; its message is replaced before each
        // show.
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // TODO 意見送信ダイアログとメッセージダイアログで同じようなロジックなので後で共通化すること。
            @Override
            public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
                // Returning true marks the key as handled by this listener for every key that
                // isDismissKey accepts.
                return MGDialogManager.isDismissKey(keyCode);
            }
        });
        // A null listener leaves Close with only the default dismissal.
        dialogBuilder.setPositiveButton(R.string.opinion_box_dialog_button_close, null);
        sendButton = (Button)findViewById(R.id.opinionbox_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    OpinionContentsChecker checker = new OpinionSentenceChecker(opinionEditText);
                    boolean validated = true;
                    // On ERROR, errorMessage holds the string resource id that validate stored.
                    if (checker.getResult() == OpinionContentsChecker.Result.ERROR) {
                        dialogBuilder.setMessage(checker.errorMessage);
                        validated = false;
                    }
                    if (!validated) {
                        AlertDialog dalert = dialogBuilder.show();
                        MGDialogManager.registerDialogContext(dalert,OpinionBox.this);
                        return;
                    }
                    String mes = opinionEditText.getText().toString();
                    String inquiry = buildInquiryBody(mes);
                    OpinionMessage message = new OpinionMessage(inquiryPath, inquiry);
                    // Message 0 only asks the handler for the send confirmation; nothing is sent
                    // yet.
                    handler5.sendMessage(handler5.obtainMessage(0, message));
            }
        });
        
        // The keyboard stays hidden when the screen opens, and the window resizes rather than pans
        // once it appears.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }


    
    /**
     * Builds key=value pairs joined by &, with keys under inquiry[...] and every value
     * URL-encoded; if encoding throws, only the pairs appended so far are returned.
     */
    private String buildInquiryBody(String message){
        StringBuilder s = new StringBuilder();
        StringBuilder sbuilder = new StringBuilder();
        // Stays "unknown" when the package lookup throws.
        String appVer = new String("unknown");
        try{
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            appVer = packageInfo.versionName;
        }catch(PackageManager.NameNotFoundException nexc){
            Log.e("PUBLIS", "OpinionBox:" + (nexc.getMessage() != null? nexc.getMessage():"Not found GET_META_DATA"));
        }

        // For example, release 10 on maker X, model Y gives Android10(X Y).
        sbuilder.append("Android").append(Build.VERSION.RELEASE.toString()).append("(")
            .append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(")");
        try{
            s.append("inquiry[subject]=");
            s.append(StringUtils.encodeUrl(this.subject));
            s.append("&inquiry[message]=");
            s.append(StringUtils.encodeUrl(message));
            s.append("&inquiry[name]=");
            s.append(StringUtils.encodeUrl(this.defaultName));
            s.append("&inquiry[email]=");
            s.append(StringUtils.encodeUrl(this.dummyEmail));
            s.append("&inquiry[app_version]=");
            s.append(StringUtils.encodeUrl(appVer));
            s.append("&inquiry[system_version]=");
            s.append(StringUtils.encodeUrl(sbuilder.toString()));
            s.append("&inquiry[inquiry_category_id_token]=");
            s.append(StringUtils.encodeUrl(this.categoryToken));
        }catch(UnsupportedEncodingException eexc){
            Log.e("PUBLIS", "OpinionBox:" + (eexc.getMessage() != null ? eexc.getMessage():"Specified unsupported encoding"));
            eexc.printStackTrace();
        }
        return s.toString();
    }
    
    

    // EditTextの高さは最初に一度だけ送信ボタンの位置から求め、以降はその値を設定する
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Measures only while no positive height is stored, e.g. button top 1200 and field top 300
        // give 1200 - 15 - 300 = 885; a result of 0 or less is measured again on the next call.
        if (editHeight <= 0) {
            Rect buttonRect = new Rect();
            Rect editRect = new Rect();
            sendButton.getGlobalVisibleRect(buttonRect);
            opinionEditText.getGlobalVisibleRect(editRect);
            
            // 「送信」ボタンの上端と意見エディット欄の上端・「送信」ボタンの上端との間に、適切な余白（=15）を入れる
            editHeight = buttonRect.top - 15 - editRect.top;
        }
        // Applied on every focus change, whether focus was gained or lost.
        opinionEditText.setHeight(editHeight);
    }
}
