/*
 * Hosts a Tencent X5 WebView that loads the URL from the intent's "url" extra. The page title
 * fills the action bar, and a progress bar tracks loading. Subclasses can override
 * addJavascriptInterface, called before the first load, and interceptUrlLoading, called for each
 * navigation, to add bridges or take over links. The hardware back key and the action-bar back
 * button step back through page history before closing. Each geolocation request asks the user,
 * and the answer is not kept.
 */
package com.prilalio.cartools.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.prilalio.cartools.R;
import com.prilalio.cartools.widget.CustomActionBar;
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 类似通用的浏览器（参考使用）
 * <p/>
 * WebViewActivity
 */
public class BrowserActivity extends BaseActivity implements
        CustomActionBar.OnMenuClickListener {
    private WebView mWebView;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        initView();
    }

    private void initView() {
        mCustomActionBar = (CustomActionBar) findViewById(R.id.customactionbar);
        mCustomActionBar.setOnMenuClickListener(this);
        mCustomActionBar.setHomeButtonEnabled(true);
        mWebView = (WebView) findViewById(R.id.webview);
        // The chrome client reads mProgressBar only in callbacks, and these cannot fire before the
        // loadUrl below, so looking up the bar afterwards is still in time.
        initWebView();
        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        // Runs before loadUrl so that any objects a subclass injects exist for the first page.
        addJavascriptInterface(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }


    /**
     * Reloads the URL the activity was started with, not the page the user has navigated to.
     */
    protected void reload() {
        mWebView.loadUrl(getIntent().getStringExtra("url"));
    }

    /**
     * Hook that does nothing by default; subclasses add JavaScript bridges here.
     */
    protected void addJavascriptInterface(WebView webView) {
    }


    /**
     * Returning false lets the WebView load the URL itself. A subclass returns true when it has
     * handled the URL.
     */
    protected boolean interceptUrlLoading(String url) {
        return false;
    }

    @SuppressWarnings("deprecation")
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        // Stores the geolocation database in the app's private "database" directory.
        String dir = getApplicationContext().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setGeolocationDatabasePath(dir);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return interceptUrlLoading(url);
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                mCustomActionBar.setTitle(title);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBar.setProgress(newProgress);
                // The bar hides at 100. A later load reporting less than 100 shows it again, so
                // each new navigation shows progress.
                if (newProgress == 100) {
                    // webview加载完成后，进度条消失
                    mProgressBar.setVisibility(View.GONE);
                } else {
                    if (mProgressBar.getVisibility() == View.GONE) {
                        mProgressBar.setVisibility(View.VISIBLE);
                        mProgressBar.setProgress(newProgress);
                    }
                }

            }

            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin,
                                                           final GeolocationPermissionsCallback callback) {
                // Asks the user before granting location to the requesting origin. Passing false for
                // retain means the answer is not stored.
                new AlertDialog.Builder(BrowserActivity.this)
                        .setTitle(origin)
                        .setMessage("是否允许该网站获取您的位置？")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, true, false);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.invoke(origin, false, false);
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    @Override
    public void onMenuClick(int menuId) {
        switch (menuId) {
            case R.id.iv_customactionbar_back:
                // Same history-first rule as onBackPressed, so both back paths behave alike.
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private static final String TAG = BrowserActivity.class.getSimpleName();
}
