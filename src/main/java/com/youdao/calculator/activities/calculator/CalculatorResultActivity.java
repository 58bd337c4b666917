/*
 * Shows a solved formula, its method label and its result in a web page. When one of three buttons
 * is pressed, it finishes with RESULT_OK and a back command (RESUME, CLEAR or NEW) for the caller.
 * The page lives in a CustomWebView shared through MainActivity.CACHE_RESULT_WEB_VIEW. On first
 * use the view is created and loaded while a loading dialog shows, and the page's call to
 * dismissLoadingDialog reveals it and stores it in the cache. Later launches move the cached view
 * into this screen and render at once through showResult.
 */
package com.youdao.calculator.activities.calculator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.utils.StringUtils;
import com.youdao.calculator.view.CustomWebView;

public class CalculatorResultActivity extends BaseActivity implements View.OnClickListener {
    public static final String BUNDLE_SYMJA_FORMULA = "symja_formula";
    public static final String BUNDLE_METHOD_LABEL = "method_label";
    public static final String BUNDLE_BTN_NEW_ENABLE = "btn_new_enable";
    public static final String BUNDLE_BACK_CMD = "back_cmd";
    public static final String BUNDLE_BACK_FORMULA = "back_formula";
    public static final String BUNDLE_RESULT = "mResult";
    public static final int REQUEST_CODE = 1024;
    /**
     * Back command codes that onClick writes under BUNDLE_BACK_CMD.
     */
    public static final int RESUME = 2;
    public static final int CLEAR = 1;
    public static final int NEW = 3;
    @ViewId(R.id.btn_resume)
    private View mResumeBtn;
    @ViewId(R.id.btn_clear)
    private View mClearBtn;
    @ViewId(R.id.btn_new)
    private View mNewBtn;
    @ViewId(R.id.fl_content_webview)
    private ViewGroup mWebViewContainer;

    private String mFormulaLatex;
    private String mMethodLabel;
    private boolean mNewBtnEnable;
    private String mResult;
    private CustomWebView mWebView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_calculator_result;
    }

    @Override
    protected void readIntent() {
        Bundle bundle = getIntent().getExtras();
        // Missing strings default to empty, and the new button defaults to enabled.
        mFormulaLatex = bundle.getString(BUNDLE_SYMJA_FORMULA, "");
        mMethodLabel = bundle.getString(BUNDLE_METHOD_LABEL, "");
        mNewBtnEnable = bundle.getBoolean(BUNDLE_BTN_NEW_ENABLE, true);
        mResult = bundle.getString(BUNDLE_RESULT, "");
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        mNewBtn.setEnabled(mNewBtnEnable);
        // A disabled new button is dimmed to half opacity.
        if (!mNewBtnEnable) {
            mNewBtn.setAlpha(0.5f);
        }
        initWebView();
    }

    @Override
    protected void setListeners() {
        mResumeBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mNewBtn.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Stats.doActionEvent("physical_back_click", mResult);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebViewContainer.removeAllViews();
    }

    @Override
    public void onClick(View view) {
        // Every click finishes with RESULT_OK. Only NEW also carries the result as the formula to
        // reuse, and an unknown id sends no command.
        Intent resultIntent = new Intent();
        switch (view.getId()) {
            case R.id.btn_resume:
                resultIntent.putExtra(BUNDLE_BACK_CMD, RESUME);
                Stats.doActionEvent("back_click", mResult);
                break;
            case R.id.btn_clear:
                resultIntent.putExtra(BUNDLE_BACK_CMD, CLEAR);
                Stats.doActionEvent("delete_click", mResult);
                break;
            case R.id.btn_new:
                resultIntent.putExtra(BUNDLE_BACK_CMD, NEW);
                resultIntent.putExtra(BUNDLE_BACK_FORMULA, mResult);
                Stats.doActionEvent("reuse_click", mResult);
                break;
            default:
                break;
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // A cached view already holds the loaded page, so this path skips both the load and the
        // loading dialog.
        mWebView = MainActivity.CACHE_RESULT_WEB_VIEW;
        if (mWebView == null) {
            mWebView = new CustomWebView(this);

            mWebView.setVisibility(View.INVISIBLE);
            mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            mWebView.getSettings().setJavaScriptEnabled(true);

            mWebView.loadUrl("file:///android_asset/edit/Mathbot Result.html");
            onShowLoadingDialog();

            // The first render waits until the page has finished loading.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    showResult(mFormulaLatex, mMethodLabel, mResult);
                }
            });
        } else {
            // A view can have only one parent, so the cached view is detached from the previous
            // screen's container before addView below.
            if (mWebView.getParent() instanceof ViewGroup) {
                ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            }
            showResult(mFormulaLatex, mMethodLabel, mResult);
        }

        // Registers this activity as the page's callback object so that script can reach
        // dismissLoadingDialog.
        mWebView.addJavascriptInterface(this, InjectConsts.CALC_RESULT_INJECTOR);
        mWebViewContainer.addView(mWebView);
    }

    @JavascriptInterface
    public void dismissLoadingDialog() {
        // JavaScript interface calls arrive off the UI thread, so the view work is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mWebView.setVisibility(View.VISIBLE);
                onDismissLoadingDialog();

                Log.d("result", "CACHE_RESULT_WEB_VIEW loaded");
                // Within this activity the cache is filled only here, after the page has signalled
                // that it is ready.
                MainActivity.CACHE_RESULT_WEB_VIEW = mWebView;
            }
        });
    }

    public void showResult(String formulaLaTex, String label, String result) {
        // The view stays hidden until dismissLoadingDialog shows it; the formula and result have
        // their function brackets rewritten before going to the page's setResult.
        mWebView.setVisibility(View.INVISIBLE);
        String tFormula = StringUtils.replaceFunctionBracket(formulaLaTex);
        String tResult = StringUtils.replaceFunctionBracket(result);
        mWebView.callJavaScript("setResult", tFormula, label, tResult);
    }
}
