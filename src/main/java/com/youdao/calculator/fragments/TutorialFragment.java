/*
 * Displays the tutorial page bundled in the app's assets in a WebView. It logs a help-page event
 * when created and each time it is shown again.
 */
package com.youdao.calculator.fragments;

import android.os.Bundle;
import android.webkit.WebView;

import com.youdao.calculator.R;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.utils.Stats;

public class TutorialFragment extends BaseFragment {
    @ViewId(R.id.webview)
    private WebView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tutorial;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // JavaScript is switched on before the page loads, so the page's scripts run.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl("file:///android_asset/tutorial/tutorial.html");
        Stats.doPageEvent("HelpPage");
    }

    @Override
    protected void setListeners() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            Stats.doPageEvent("HelpPage");
        }
    }
}
