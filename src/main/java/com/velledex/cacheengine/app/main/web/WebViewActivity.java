package com.velledex.cacheengine.app.main.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velledex.cacheengine.UIHelper;
import com.velledex.cacheengine.app.main.base.back.BackActivity;

import app.core.R;
import app.di.AppContextHolder;
import app.di.AppSubcomponent2;

/**
 * Shows a web page (a feature's website, a settings link) under the toolbar, with the page's
 * title and a back arrow.
 */
public class WebViewActivity extends BackActivity {

    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";

    public WebView webView;

    /**
     * Either extra may be null. onCreate then keeps the default title or loads no page.
     */
    public static Intent createIntent(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        // The caller may pass the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void injectDependencies() {
        ((AppSubcomponent2) AppContextHolder.INSTANCE.awaitContext(getApplicationContext()).getComponent())
                .injectWebViewActivity(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // R.id.container is looked up after super.onCreate, so the layout must be set by then.
        super.onCreate(savedInstanceState);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        // Without a title extra, the activity keeps its default title.
        if (title != null) {
            setTitle(title);
        }
        // Built in code and added with MATCH_PARENT so it fills the container.
        webView = new WebView(this);
        // Configured before loadUrl so the settings apply to the first page.
        UIHelper.configureWebView(webView);
        ((ViewGroup) findViewById(R.id.container)).addView(webView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
