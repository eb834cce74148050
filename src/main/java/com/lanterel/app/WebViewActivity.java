/*
 * Shows a web page full screen with a title and a close button. The path extra is opened as is
 * when it is an absolute http or https URL. Otherwise it is appended to the API base URL, with the
 * saved token added as a query parameter. An HTTP error on that main page shows a toast with the
 * status and path. The back key steps back through the page history before it closes the screen.
 */
package com.lanterel.app;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Kept in a field so onBackPressed can check the page history.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        TextView titleText = findViewById(R.id.title_text);
        Button closeButton = findViewById(R.id.close_button);
        webView = findViewById(R.id.web_view);

        String title = getIntent().getStringExtra("title");
        String path  = getIntent().getStringExtra("path");
        // path 可为服务器内相对路径或外部绝对 HTTP(S) URL
        final boolean isExternal = path != null && (path.startsWith("http://") || path.startsWith("https://"));
        if (title != null) titleText.setText(title);

        // WebView 基本设置：开 JS、DOM Storage、宽视口，关闭缩放控件
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setBuiltInZoomControls(false);
        // With mixed content never allowed, an https page does not load http subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        final String username = Prefs.getUsername(this);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!isExternal) {
                    username.isEmpty();
                }
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                // 仅对主页面的 HTTP 错误给出提示，其他资源出错不提示
                if (!isExternal && request.getUrl() != null
                        && request.getUrl().getPath() != null
                        && request.getUrl().getPath().equals("/" + (path == null ? "" : path))) {
                    ToastUtil.showToast(WebViewActivity.this,
                            "玩法页未加载（服务器返回 " + errorResponse.getStatusCode()
                                    + "），请确认后端已部署该页面：" + (path == null ? "" : path));
                }
            }
        });

        String token = Prefs.getToken(this);
        // 外部 URL：按原样直接打开。
        // 服务器内页面：在 URL 后附加 token
        String url = isExternal ? path
                : com.lanterel.app.api.ApiClient.url("https://203.0.113.10:18888/") + (path == null ? "" : path)
                        + "?token=" + (token == null ? "" : token);
        webView.loadUrl(url);

        closeButton.setOnClickListener(this::onCloseClicked);
    }

    private void onCloseClicked(View v) {
        finish();
    }

    /** 按系统返回键时：若页面内有上一页则回退，否则关闭本页面 */
    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

}
