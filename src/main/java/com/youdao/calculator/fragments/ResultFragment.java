/*
 * Shows a calculation result in a hidden WebView built from a bundled HTML page. initWebView loads
 * the page and exposes this fragment to its JavaScript. showResult hides the view, records a start
 * time and calls the page's setResult. The page then calls dismissLoadingDialog, which reveals the
 * view on the UI thread. Any of the three buttons hides the fragment.
 */
package com.youdao.calculator.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.utils.Logcat;
import com.youdao.calculator.view.CustomWebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// 显示编辑结果的Fragment，实现了OnClickListener接口
public class ResultFragment extends BaseFragment implements View.OnClickListener {

    static final String TAG = ResultFragment.class.getSimpleName();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_result;
    }

    @ViewId(R.id.calculator_result_webview)     //使用自定义的注解管理器注入控件
    private CustomWebView mWebView;

    @ViewId(R.id.btn_resume)
    private View mResumeBtn;

    @ViewId(R.id.btn_clear)
    private View mClearBtn;

    @ViewId(R.id.btn_new)
    private View mNewBtn;

    private String mResult;

    @Override
    protected void readIntent() {
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
    	Logcat.i(TAG, "initControls() from onCreate");
        initWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {    //初始化隐藏的网页
        mWebView.setVisibility(View.INVISIBLE); //设置webview可见性：暂时不可见
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        //将网页源码读入字符串
        String text = null;
        try {
            // Lines are joined with no separator, since readLine drops line breaks, so the page
            // source becomes one long line.
            InputStream is = getActivity().getAssets().open("edit/Mathbot Result.html");
            StringBuilder file = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String readText;
            while ((readText = reader.readLine()) != null) {
                file.append(readText);
            }
            reader.close();
            text = file.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //设置webview内容
        if (text != null) {
            // Registers this object under the injector name so page script can call the method
            // marked with JavascriptInterface.
            mWebView.addJavascriptInterface(this, InjectConsts.CALC_RESULT_INJECTOR);
            // The base URL lets relative script and style paths in the page resolve inside the
            // assets edit folder.
            mWebView.loadDataWithBaseURL("file:///android_asset/edit/", text, "text/html", "utf-8", null);
        }
    }

    @Override
    protected void setListeners() {
        mResumeBtn.setOnClickListener(this);
        mClearBtn.setOnClickListener(this);
        mNewBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        MainActivity activity = (MainActivity) getActivity();
        // Every id, including resume and clear, falls through to default, so each button simply
        // hides this fragment.
        switch (view.getId()) {
            case R.id.btn_new:
            default:
                FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
                trans.hide(this);
                trans.commit();
                break;
        }
    }

    /**
     * Set in showResult and read when the page finishes. For example, a start of 1000 and a
     * callback at 1250 logs 250ms.
     */
    long renderStart;
    @JavascriptInterface
    public void dismissLoadingDialog() {
        final Activity activity = getActivity();
        // Bridge methods are called off the UI thread, so the visibility change is posted to the
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	Logcat.i(TAG, "Result math rendering done in " + (System.currentTimeMillis() - renderStart) + "ms.");
                mWebView.setVisibility(View.VISIBLE);
            }
        });
    }

    //显示运算结果
    public void showResult (String formulaLaTex, String label, String result, boolean newBtnEnabled) {
        renderStart = System.currentTimeMillis();
        mResult = result;
        mNewBtn.setEnabled(newBtnEnabled);
        mWebView.setVisibility(View.INVISIBLE); //渲染完成前暂时不可见
        // The view is shown again only when the page calls dismissLoadingDialog.
        mWebView.callJavaScript("setResult", formulaLaTex, label, result);
    }
}
