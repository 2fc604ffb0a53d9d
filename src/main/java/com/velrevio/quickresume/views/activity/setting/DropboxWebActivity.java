/*
 * Shows a web page in a WebView for a Dropbox sign-in flow and hands any URL with the fixed app
 * scheme back to the system. initViews binds the views and sets up the WebView: a progress bar
 * driven by load progress, plus a page client that watches each URL as it starts. initFormatters
 * then turns on JavaScript and loads the URI carried by the launching intent. initFormatters uses
 * webView, so it depends on initViews having already run. onDestroy detaches and destroys the
 * WebView.
 */
package com.velrevio.quickresume.views.activity.setting;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velrevio.quickresume.R;
import com.velrevio.quickresume.presenter.api.BasePresenter;
import com.velrevio.quickresume.presenter.impl.ResumePresenter;
import com.velrevio.quickresume.utils.ActivityKeyboardFixer;
import com.velrevio.quickresume.utils.LogUtils;
import com.velrevio.quickresume.views.activity.BaseActivity;

public class DropboxWebActivity extends BaseActivity {

    WebView webView;
    TextView cancelTv;
    ProgressBar progressBar;

    @Override
    protected BasePresenter createPresenter() {
        return new ResumePresenter();
    }

    @Override
    protected void initViews() {
        super.initViews();

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

        cancelTv = findViewById(R.id.cancel_tv);
        webView = findViewById(R.id.drop_wv);
        progressBar = findViewById(R.id.webprogress);
        // WebChromeClient reports progress from 0 to 100, so this max makes a value of 100 mean
        // the load is complete.
        progressBar.setMax(100);

        setupWebView(webView, dialogBuilder);

        cancelTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initFormatters() {
        super.initFormatters();
        webView.getSettings().setJavaScriptEnabled(true);
        Intent intent = getIntent();
        // The launching intent must carry a data URI, because the page address comes only from it;
        // toString on the next line needs it to be non-null.
        Uri uri = intent.getData();

        webView.loadUrl(uri.toString());
    }

    private void setupWebView(final WebView webView, final AlertDialog.Builder dialogBuilder) {

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setAlpha(1.f);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is shown again whenever a new load reports progress and is hidden on
                // reaching 100. For example, 40 shows the bar at 40 percent, and 100 hides it
                // until the next page starts.
                if (progressBar.getVisibility() == View.GONE)
                    progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
                if (progressBar.getProgress() ==  100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted (WebView view, String url, Bitmap favicon) {
                Uri uri = Uri.parse(url);
                LogUtils.log(getClass().getName(), uri.getScheme()+"||||"+url);
                // When a page redirects to the fixed scheme, the URI goes to whichever activity
                // handles it through ACTION_VIEW. This screen then finishes and loading stops, so
                // the WebView does not go on with that URL.
                if (uri.getScheme().equals("db-YOUR_DROPBOX_APP_KEY")) {
                    Intent loginIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(loginIntent);
                    finish();
                    webView.stopLoading();
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Any resource error stops the whole page load, not only the failed request.
                webView.stopLoading();
            }
        });

        ActivityKeyboardFixer.create(this, statusBarHeight).register();
    }

    @Override
    protected void onDestroy() {
        // The null check and the reset to null below make teardown happen once. The view is
        // removed from its parent and stopped before destroy is called.
        if (webView != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
            webView.removeAllViews();
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dropboxweblayout;
    }
}
