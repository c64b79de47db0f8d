/*
 * Shows a help page in a WebView under a header bar whose back button closes the screen and whose
 * mail button opens an app chooser with a pre-filled feedback message. A SpinKitView spinner is
 * shown when a page starts loading and hidden when it finishes; the WebViewClient field drives
 * this through its callbacks. All views are looked up and wired in initViews, called from onCreate
 * after the layout is set.
 */
package com.valbenia.engbird.module.settings;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.valbenia.engbird.R;
import com.valbenia.engbird.module.base.BaseActivity;
import com.valbenia.engbird.module.base.views.ViewHeaderBar;

public class SettingHelpActivity extends BaseActivity {
    private  static final  String TAG = "SettingHelpActivity";
    private WebView webView;
    private SpinKitView spinKitView;
    private ImageView action_button_back;
    private ImageView action_button_mail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_help);
        initViews();
    }

    /**
     * Must run after setContentView, since every findViewById here depends on the inflated layout.
     */
    public void initViews() {
        ViewHeaderBar viewHeaderBar = (ViewHeaderBar) findViewById(R.id.view_header_bar);
        viewHeaderBar.leftButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        viewHeaderBar.rightButtonMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: Open Mail");
                //调用系统发送邮件
                Intent data=new Intent(Intent.ACTION_SEND);
                data.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                data.setType("plain/text");
                data.putExtra(Intent.EXTRA_EMAIL,new String[]{"support@vendor.example"});
                data.putExtra(Intent.EXTRA_SUBJECT, "Feedback:Engbird");

                // Wrapping the send intent in a chooser lets the user pick which installed app
                // composes the message.
                startActivity(Intent.createChooser(data, "Mail"));

            }
        });

        spinKitView = (SpinKitView) findViewById(R.id.spin_kit);
        webView = (WebView) findViewById(R.id.webview);
        webView.loadUrl("https://www.vendor.example/app-instruction.html");
        webView.setWebViewClient(webViewClient);
        WebSettings mWebSettings = webView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        // With LOAD_NO_CACHE the page is requested from the network on each load rather than
        // served from the cache.
        mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebSettings.setSupportZoom(true);
        mWebSettings.setBuiltInZoomControls(true);


    }


    /**
     * Initialised as a field, so it exists before onCreate attaches it; its callbacks use
     * spinKitView, which initViews assigns before the client is set.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // Hides the spinner once a page finishes; it is shown again on the next onPageStarted,
            // e.g. when a link is followed.
            spinKitView.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            spinKitView.setVisibility(View.VISIBLE);
        }
    };


}
