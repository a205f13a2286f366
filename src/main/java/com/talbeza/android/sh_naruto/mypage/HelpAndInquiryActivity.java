/*
 * Shows the help and inquiry menu of the my page section. The help, about-app and about-chakra
 * buttons each open SettingWebViewActivity with a URL as the intent data and a title resource id
 * as an extra, the inquiry button opens InquiryForm, and back finishes the activity. One screen
 * view named "help_top" is sent per onCreate.
 */
package com.talbeza.android.sh_naruto.mypage;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.talbeza.android.sh_naruto.R;
import com.talbeza.android.sh_naruto.analytics.AnalyticsConfig;
import com.talbeza.android.sh_naruto.app.CustomActivity;
import com.talbeza.android.sh_naruto.preference.InquiryForm;
import com.talbeza.android.sh_naruto.preference.SettingWebViewActivity;

/**
 * マイページのヘルプ・お問い合わせのActivity
 *
 */
public class HelpAndInquiryActivity extends CustomActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view looked up below must exist in this layout, since each findViewById result is
        // used without a null check.
        setContentView(R.layout.help_inquiry_layout);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // ヘルプ
        findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HelpAndInquiryActivity.this, SettingWebViewActivity.class);
                String url = getString(R.string.naruto_help_url);
                if (url != null) {
                    // The string resource is parsed as given, so its value has to be a full URL
                    // for the web view to open it.
                    intent.setData(Uri.parse(url));
                }
                // The title goes in as an int resource id, not as resolved text.
                intent.putExtra("title", R.string.mypage_help_label);
                startActivity(intent);
            }
        });

        // お問い合わせ
        findViewById(R.id.inquiry_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the inquiry form with no data or extras.
                Intent intent = new Intent(HelpAndInquiryActivity.this, InquiryForm.class);
                startActivity(intent);
            }
        });

        // このアプリについて
        findViewById(R.id.about_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HelpAndInquiryActivity.this, SettingWebViewActivity.class);
                String url = getString(R.string.naruto_about_app_url);
                if (url != null) {
                    intent.setData(Uri.parse(url));
                }
                // The same SettingWebViewActivity is reused; only the URL and the title id tell
                // this page apart from the help page.
                intent.putExtra("title", R.string.mypage_about_app_label);
                startActivity(intent);
            }
        });

        // チャクラとは
        findViewById(R.id.about_chakra_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HelpAndInquiryActivity.this, SettingWebViewActivity.class);
                String url = getString(R.string.naruto_about_chakra_url);
                if (url != null) {
                    intent.setData(Uri.parse(url));
                }
                // Matches the other web pages: URL from a string resource, title as a resource id.
                intent.putExtra("title", R.string.mypage_about_chakra_label);
                startActivity(intent);
            }
        });
        
        // 画面表示を解析に送信する
        AnalyticsConfig.getAnalyticsAction().sendScreenView("help_top");
    }

}
