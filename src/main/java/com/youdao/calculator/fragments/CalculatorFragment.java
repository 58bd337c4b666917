/*
 * Runs a formula-editing screen in which a page loaded into a WebView is the editor. An on-screen
 * keyboard and an Enter key send commands to that page, and the page calls back into this fragment
 * through its JavaScript bridge methods. When the page sets a formula, setFormula stores it in
 * SymjaManager and queues a parse on a background HandlerThread. That parse fetches the applicable
 * methods under a timeout and passes them to a main-thread handler, which lays them out as
 * buttons, or shows a tappable example tip when there is nothing to parse. Tapping a method button
 * evaluates it in an AsyncTask and opens the graph screen or the result screen, whose reply can
 * load a new formula or clear the editor.
 */
package com.youdao.calculator.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.symja.BaseMethod;
import com.youdao.calculator.symja.DrawMethod;
import com.youdao.calculator.symja.NumericMethod;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.symja.Solve2Method;
import com.youdao.calculator.symja.SolveMethod;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.ClipboardUtils;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.view.AutoLineLayout;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.KeyboardLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The public methods marked with JavascriptInterface are the ones the editor page can call,
 * because initView registers this instance on the WebView under InjectConsts.CALC_INJECTOR.
 */
public class CalculatorFragment extends BaseFragment  { 


    private static final String METHOD_PARSE_THREAD_NAME = "methodParseThread";
    /**
     * MSG_METHOD_PARSE goes to the background MethodHandler; the other three codes go to
     * MainThreadHandler, which empties the method container before handling any of them.
     */
    private static final int MSG_METHOD_PARSE = 0x1;
    private static final int MSG_METHOD_PARSE_SUCCESS = 0x2;
    private static final int MSG_SHOW_MIDDLE_AREA = 0x3;
    private static final int MSG_CLEAR_MIDDLE_AREA = 0x4;
    /**
     * Bundle key under which onSaveInstanceState stores the editor's LaTeX and initView reads it
     * back after a restart.
     */
    private static final String STATE_FORMULA = "saved_formula";
    /**
     * Sentinel result from CalcAsyncTask.doInBackground after a StackOverflowError, letting
     * onPostExecute show the numeric-integration toast instead of the generic error.
     */
    private static final String NINTEGRATE_ERROR = "NINTEGRATE_ERROR";

    @ViewId(R.id.calculator_editor_webview)
    private CustomWebView mWebView;
    @ViewId(R.id.btn_enter)
    private View mEnterkeyView;
    @ViewId(R.id.math_keyboard)
    private KeyboardLayout mKeyboardLayout;
    @ViewId(R.id.ll_top_area)
    private View mTopAreaView;
    @ViewId(R.id.calculator_ops)
    private AutoLineLayout mMethodViewContainer;
    @ViewId(R.id.view_empty)
    private ScrollView mEmptyView;
    @ViewId(R.id.view_empty_img)
    private ImageView mEmptyViewImg;

    private MethodHandler mMethodHandler;
    private MainThreadHandler mMainHandler;
    /**
     * Stays true while the auto result finishes in time; getResult sets it false on timeout, so
     * the next parse calls getMethods(true), and setFormula resets it for each formula from the
     * page.
     */
    private boolean mAutoResFinished = true;
    private int mWebViewMaxHeight = -1;


    /**
     * Used by index together with emptyTipIds: the tip image at index i is shown, and tapping it
     * loads mExample[i] into the editor. Both arrays hold nine entries, so any index from
     * randTipId is valid for either.
     */
    private String[] mExample = new String[] {
            "x^3",
            "\\frac{5}{12}-\\frac{1}{8}",
            "\\int_{0}^{1}{x}d{x}",
            "x^2+2x",
            "30x+15y=675\\newline42x+20y=940",
            "x^2+2x+1=0",
            "x^4-1",
            "(1+x^2)(1+x^4)",
            "x"
    };

    private int[] emptyTipIds = new int[] {
            R.drawable.ic_emptytip_0,
            R.drawable.ic_emptytip_1,
            R.drawable.ic_emptytip_2,
            R.drawable.ic_emptytip_3,
            R.drawable.ic_emptytip_4,
            R.drawable.ic_emptytip_5,
            R.drawable.ic_emptytip_6,
            R.drawable.ic_emptytip_7,
            R.drawable.ic_emptytip_8
    };

    /**
     * Returns an index in [0, emptyTipIds.length), which is 0 to 8 with the nine images.
     */
    private int randTipId() {
        return randObj.nextInt(emptyTipIds.length);
    }

    private Random randObj = new Random(System.currentTimeMillis());
    /**
     * Index of the tip image currently set; it is -1 until hideEmptyTip first picks one, and the
     * click handler ignores any index outside mExample.
     */
    private int mCurEmptyTipIdx = -1;
    /**
     * Only makes the tip visible and rebinds its click; the image and index were chosen earlier by
     * hideEmptyTip, so tapping loads the example matching the picture shown.
     */
    private void showEmptyTip() {
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyViewImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("emptytip", "mCurEmptyTipIdx = " + mCurEmptyTipIdx);
                if (mCurEmptyTipIdx >= 0 && mCurEmptyTipIdx < mExample.length) {
                    String formula = mExample[mCurEmptyTipIdx];
                    editorCallJS("setFormula", formula);
                }
            }
        });
    }

    private void hideEmptyTip() {
        try {
            mEmptyView.setVisibility(View.GONE);
            // A fresh random tip is picked each time the tip is hidden, so the next time it
            // appears it can show a different example.
            mCurEmptyTipIdx = randTipId();
            mEmptyViewImg.setImageResource(emptyTipIds[mCurEmptyTipIdx]);
            Log.d("emptytip", "onhide: mCurEmptyTipIdx = " + mCurEmptyTipIdx);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_calculator;
    }

    @Override
    protected void readIntent() {
    }


    /**
     * Sizes the keyboard to half the display height, e.g. a 1920 px tall display gives 960 px; on
     * any failure the layout keeps its own height.
     */
    private void initKeyboard() {
        try {
            ViewGroup.LayoutParams layout = mKeyboardLayout.getLayoutParams();
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point outSize = new Point();
            wm.getDefaultDisplay().getSize(outSize);
            int height = outSize.y;
            layout.height = height / 2;
            mKeyboardLayout.setLayoutParams(layout);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // Hiding first picks a random image and index, and showing then makes it visible, so the
        // screen opens on a tip that matches an example.
        hideEmptyTip();
        showEmptyTip();

        // Parsing runs on this dedicated background looper so neither the bridge thread nor the UI
        // thread waits for it; onDestroy quits the looper.
        HandlerThread mThread = new HandlerThread(METHOD_PARSE_THREAD_NAME, Process.THREAD_PRIORITY_BACKGROUND);
        mThread.start();
        mMethodHandler = new MethodHandler(mThread.getLooper());
        // Both handlers are created before initView, because the restored formula and the page
        // callbacks post to them.
        mMainHandler = new MainThreadHandler(this);

        initKeyboard();
        initView(savedInstanceState);
        Stats.doPageEvent("HomePage");
    }

    @Override
    protected void setListeners() {
        mKeyboardLayout.setOnKeyBoardListener(new KeyboardLayout.OnKeyBoardListener() {
            @Override
            public void onKey(String symbol, boolean slideBack) {
                onKeyboardEvent(symbol, slideBack);
            }

            @Override
            public void onKeyboardPageSelected(int position) {
                // Only pages 0 and 1 are logged, as left and right slides.
                switch (position) {
                    case 0:
                        Stats.doKeyboardEvent("slide_left");
                        break;
                    case 1:
                        Stats.doKeyboardEvent("slide_right");
                        break;
                }
            }
        });

        mEnterkeyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Enter does nothing on an empty formula. Otherwise the LaTeX is split on the
                    // literal \newline command to count lines, e.g. "a\newline b" gives 2, and a
                    // new line is inserted only while that count is below
                    // SettingParams.getMaxLineCnt().
                    String formulaLatex = SymjaManager.getInstance().getFormulaLaTex();
                    if (!TextUtils.isEmpty(formulaLatex)) {
                        String[] latexs = formulaLatex.split("\\\\newline");
                        boolean tooManyLines = latexs.length >= SettingParams.getMaxLineCnt();
                        if (tooManyLines) {
                            Toast.makeText(mEnterkeyView.getContext(), R.string.toast_too_many_lines,  Toast.LENGTH_LONG).show();
                            Stats.doActionEvent("newline", "too many lines");
                        } else {
                            editorCallJS("handleClick", getString(R.string.keyboard_newline));
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.bar_calculator, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Undo and redo go through onKeyboardEvent so they reach the editor and are logged
            // like keyboard keys; the method still returns the superclass result.
            case R.id.action_undo: {
                onKeyboardEvent(getString(R.string.keyboard_undo), false);
            }
            break;
            case R.id.action_redo: {
                onKeyboardEvent(getString(R.string.keyboard_redo), false);
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied again on resume and when the fragment becomes visible, so a font size changed
        // elsewhere takes effect here.
        setWebViewFontSize();
    }

    @Override
    public void onDestroy() {
        // Stops the parse thread; any parse messages still queued are dropped with it.
        mMethodHandler.getLooper().quit();
        super.onDestroy();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            setWebViewFontSize();
            Stats.doPageEvent("HomePage");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        try {
            // Saves the LaTeX form, which initView puts back into the editor once the engine has
            // initialized and the page has loaded.
            outState.putString(STATE_FORMULA, SymjaManager.getInstance().getFormulaLaTex());
        } catch (Throwable t) {
            t.printStackTrace();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result screen's answer is handled; the graph screen's is not. NEW loads the
        // returned formula, CLEAR clears the editor, and the default RESUME does nothing.
        if (requestCode == CalculatorResultActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            int cmd = data.getIntExtra(CalculatorResultActivity.BUNDLE_BACK_CMD, CalculatorResultActivity.RESUME);
            switch (cmd) {
                case CalculatorResultActivity.NEW: {
                    String formula = data.getStringExtra(CalculatorResultActivity.BUNDLE_BACK_FORMULA);
                    editorCallJS("setFormula", formula);
                }
                break;
                case CalculatorResultActivity.CLEAR: {
                    editorCallJS("handleClick", getString(R.string.keyboard_clear));
                }
                break;
            }
        }
    }

    @JavascriptInterface
    public void notifyEdit() {
        // Bridge calls arrive off the UI thread, so the views are touched only through
        // MainThreadHandler, which removes the method buttons and hides the tip.
        mMainHandler.sendEmptyMessage(MSG_CLEAR_MIDDLE_AREA);
    }

    @JavascriptInterface
    public void copyToClipboard(String result) {
        ClipboardUtils.copy(getActivity(), result);
        showMessage(R.string.result_clipboard);

        Stats.doActionEvent("result_copy_click", result);
    }

    @JavascriptInterface
    public void onSetResult(String result) {
        Stats.doActionEvent("result_reuse_click", result);
    }

    @JavascriptInterface
    public void setFormula(String formula, String latex) {
        // Each formula from the page replaces the stored one and queues a fresh parse;
        // MethodHandler drops a result when a newer parse is already queued, so quick edits lay
        // out only the latest methods.
        SymjaManager.getInstance().setFormula(formula, latex);
        mAutoResFinished = true;
        mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
    }

    @JavascriptInterface
    public void onResize(final int height) {
        Log.d("mathqillCall", "onResize calling: height = " + height);
        // JavascriptInterface calls run on a WebView background thread, so the layout change is
        // posted with runOnUiThread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The method row's top margin becomes the reported page height plus an adjustment,
                // clamped between input_min_height and the top area height minus a spacing and one
                // row. For example, a 640 px area, 40 px spacing and 80 px row give a 520 px
                // limit, so a height of 550 with a 20 px adjustment (570) becomes 520.
                ViewGroup.LayoutParams params = mMethodViewContainer.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    int minHeight = getResources().getDimensionPixelSize(R.dimen.input_min_height);
                    // These two values are also read by MainThreadHandler to pull the row up when
                    // methods need several rows, so they stay 0 until the first resize.
                    mNoMethodMaxHeight = mTopAreaView.getHeight() - getResources().getDimensionPixelSize(R.dimen.space_normalmethodbutton);
                    mMethodRowHeight = getResources().getDimensionPixelSize(R.dimen.calculator_capsule_button_height);
                    Log.d(  "onResize", "mMethodRowHeight = " + mMethodRowHeight);
                    int maxHeight = mNoMethodMaxHeight - mMethodRowHeight;
                    int h = height + getResources().getDimensionPixelSize(R.dimen.space_methodtopadjust);
                    if (h < minHeight) {
                        h = minHeight;
                    } else if (h > maxHeight) {
                        h = maxHeight;
                    }
                    ((ViewGroup.MarginLayoutParams) params).topMargin = h;
                    mMethodViewContainer.setLayoutParams(params);
                }
                setWebViewBottomHeight();
                Log.d("mathqillCall", "onResized: height = " + height);

            }
        });
    }

    @JavascriptInterface
    public String getResult() {

        // The page waits on this call for the auto result, so the work runs on its own thread and
        // the wait is capped at Consts.AUTO_RESULT_TIMEOUT ms.
        FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
            @Override
            public String call() {
                String res = "";
                try {
                    res = SymjaManager.getInstance().getAutoResult();
                } catch (Throwable e) {
                    // A failed evaluation clears the last formula and yields an empty string.
                    SettingParams.setLastFormula("");
                    e.printStackTrace();
                }
                return res;
            }
        });

        Thread thread = new Thread(task);

        String res = "";
        try {
            thread.start();
            res = task.get(Consts.AUTO_RESULT_TIMEOUT, TimeUnit.MILLISECONDS);
            // The no-argument setLastFormula runs only when a result came back in time; a timeout
            // clears the last formula instead.
            SettingParams.setLastFormula();
        } catch (TimeoutException e) {
            // On timeout the page receives an empty string, and a parse is queued that will call
            // getMethods(true), since mAutoResFinished is now false.
            mAutoResFinished = false;
            SettingParams.setLastFormula("");
            Toast.makeText(getContext(), R.string.toast_result_too_slow, Toast.LENGTH_SHORT).show();
            mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The worker is interrupted whether or not it finished; whether a running evaluation
            // actually stops depends on it responding to interrupts.
            thread.interrupt();
        }

        return res;
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initView(final Bundle savedInstanceState) {
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The interface is registered before the page loads, so the page can call back from the
        // start.
        mWebView.addJavascriptInterface(this, InjectConsts.CALC_INJECTOR);
        mWebView.loadUrl("file:///android_asset/edit/Mathbot Editor.html");

        // The keyboard and Enter key are enabled only in this callback, after the engine has
        // finished initializing.
        SymjaManager.init(new SymjaManager.InitListener() {
            @Override
            public void onComplete() {
                String savedFormula = null;
                if (savedInstanceState != null) {
                    // savedFormula stays null only on a fresh start; a restored state without the
                    // key yields "", which is still sent to the editor.
                    savedFormula = savedInstanceState.getString(STATE_FORMULA, "");
                }
                if (savedFormula != null) {
                    final String formula = savedFormula;
                    // The restored formula is pushed only once the page has finished loading,
                    // since editorCallJS targets window.__Editor inside that page.
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            Stats.doActionEvent("loadformula", formula);
                            Log.d("load formula", formula);
                            SettingParams.setLastFormula("");
                            // Every \newline gets a trailing space before the text goes back to
                            // the editor.
                            editorCallJS("setFormula", formula.replace("\\newline", "\\newline "));
                            mMethodHandler.sendEmptyMessage(MSG_METHOD_PARSE);
                            setWebViewBottomHeight();
                        }
                    });
                } else {
                    mWebView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            setWebViewBottomHeight();
                        }
                    });
                }
                mKeyboardLayout.setEnabled(true);
                mEnterkeyView.setEnabled(true);
            }
        });

    }

    /**
     * Null means the bottom spacing has not yet reached the page. It is sent only once, and it is
     * reset to null on failure so that a later page load or resize tries again.
     */
    private String mWebViewBottomHeightSetted = null;
    private void setWebViewBottomHeight() {
        if (mWebViewBottomHeightSetted == null) {
            try {
                mWebViewBottomHeightSetted = getResources().getString(R.string.space_adjust);
                editorCallJS("setBottomHeight", mWebViewBottomHeightSetted);
            } catch (Throwable t) {
                mWebViewBottomHeightSetted = null;
            }
        }
    }

    private void onKeyboardEvent(String symbol, boolean slideBack) {
        // A null or empty symbol is only logged as NOKEY. A real symbol goes to the editor, and
        // the keyboard may return to its first page. When reading the formula throws, the key is
        // logged with "INITING..." instead.
        if (symbol == null || symbol.isEmpty()) {
            Stats.doKeyboardEvent("NOKEY", SymjaManager.getInstance().getFormula());
        } else {
            editorCallJS("handleClick", symbol);
            if (slideBack) {
                mKeyboardLayout.setActivePage(0);
            }
            try {
                Stats.doKeyboardEvent(symbol, SymjaManager.getInstance().getFormula());
            } catch (Throwable e){
                try {
                    Stats.doKeyboardEvent(symbol, "INITING...");
                } catch (Throwable ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Every call into the editor page goes through here, as window.__Editor.<methodName> with the
     * given arguments.
     */
    public void editorCallJS(String methodName, Object... args) {
        mWebView.callJavaScript("window.__Editor." + methodName, args);
    }

    /**
     * Runs on the methodParseThread looper, so parse requests are handled one at a time in order
     * and block only that thread.
     */
    private class MethodHandler extends Handler {

        public MethodHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_METHOD_PARSE: {
                    // With neither a current nor a last formula there is nothing to parse, so the
                    // empty-state tip is shown instead.
                    if (TextUtils.isEmpty(SymjaManager.getInstance().getFormula()) &&
                            SymjaManager.getInstance().getLastFormula().isEmpty()) {
                        mMainHandler.sendEmptyMessage(MSG_SHOW_MIDDLE_AREA);
                        break;
                    }

                    if (SettingParams.isDebug()
                            && SymjaManager.getInstance().getFormula().equals("0098110046")) {
                        throw new NullPointerException("debug");
                    }

                    // getMethods runs on a fresh thread so the wait can be capped at
                    // Consts.AUTO_METHOD_PARSE_TIMEOUT ms; a timeout or failure leaves methods
                    // null, and nothing is posted for this request.
                    FutureTask<List<BaseMethod>> task = new FutureTask<List<BaseMethod>>(new Callable<List<BaseMethod>>() {
                        @Override
                        public List<BaseMethod> call() throws Exception {
                            return SymjaManager.getInstance().getMethods(!mAutoResFinished);
                        }
                    });

                    Thread thread = new Thread(task);
                    List<BaseMethod> methods = null;
                    try {
                        thread.start();
                        methods = task.get(Consts.AUTO_METHOD_PARSE_TIMEOUT, TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        thread.interrupt();
                    }

                    // If another parse was queued while this one ran, this result is stale and is
                    // dropped; the queued parse will post the newer list.
                    if(methods != null && !hasMessages(MSG_METHOD_PARSE)) {
                        Message message = mMainHandler.obtainMessage();
                        message.what = MSG_METHOD_PARSE_SUCCESS;
                        message.obj = methods;
                        mMainHandler.sendMessage(message);
                    }
                }
                break;
            }

        }
    }

    private int mNoMethodMaxHeight = 0;
    private int mMethodRowHeight = 0;
    private Map<String, Button> mMethodViews = new HashMap<>();

    // MainThreadHandler should be static class to prevent leaking fragment !!!
    private static class MainThreadHandler extends Handler {
        /**
         * The fragment is held only weakly, and any message is ignored once the fragment has been
         * collected.
         */
        private final WeakReference<CalculatorFragment> mFragment;
        public MainThreadHandler(CalculatorFragment fragment) {
            super(Looper.getMainLooper());
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mFragment.get() != null) {
                // The container is emptied for every message, so each case either rebuilds it from
                // scratch or leaves it empty.
                mFragment.get().mMethodViewContainer.removeAllViews();
                switch (msg.what) {
                    case MSG_SHOW_MIDDLE_AREA: {
                        mFragment.get().showEmptyTip();
                        mFragment.get().mEmptyView.scrollTo(0, 0);
                        break;
                    }
                    case MSG_CLEAR_MIDDLE_AREA: {
                        mFragment.get().hideEmptyTip();
                        break;
                    }
                    case MSG_METHOD_PARSE_SUCCESS: {
                        mFragment.get().hideEmptyTip();
                        List<BaseMethod> methods = (List<BaseMethod>) msg.obj;
                        if (methods != null) {
                            Button tmp = null;
                            for (int i = 0; i < methods.size(); i++) {
                                if (methods.get(i) instanceof BaseMethod) {
                                    // Buttons are cached by label in mMethodViews and reused
                                    // across parses, so a label keeps the click listener, and the
                                    // method, it was first created with.
                                    tmp = mFragment.get().mMethodViews.get(methods.get(i).getLabel());
                                    if (tmp == null) {
                                        tmp = (Button) LayoutInflater.from(mFragment.get().getActivity()).inflate(R.layout.view_method, null);
                                        tmp.setText(methods.get(i).getLabel());
                                        tmp.setOnClickListener(mFragment.get().new MethodClickListener(methods.get(i)));
                                        mFragment.get().mMethodViews.put(methods.get(i).getLabel(), tmp);
                                    }
                                    mFragment.get().mMethodViewContainer.addView(tmp);
                                }
                                if (tmp != null) {
                                    int columnCnt = mFragment.get().mMethodViewContainer.getColumns();
                                    // The row count is the ceiling of methods over columns: 5
                                    // methods in 3 columns gives (5 - 1 + 3) / 3 = 2. With more
                                    // than one row, the top margin is capped so that all rows fit;
                                    // e.g. a 600 px limit and 80 px rows with 2 rows cap it at
                                    // 440.
                                    int rowCnt = (methods.size() - 1 + columnCnt) / columnCnt;
                                    if (rowCnt > 1) {
                                        try {
                                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mFragment.get().mMethodViewContainer.getLayoutParams();
                                            int maxHeight = mFragment.get().mNoMethodMaxHeight - mFragment.get().mMethodRowHeight * rowCnt;
                                            if (params.topMargin > maxHeight) {
                                                params.topMargin = maxHeight;
                                            }
                                            mFragment.get().mMethodViewContainer.setLayoutParams(params);
                                        } catch (Throwable t) {
                                            t.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }

                    }
                    break;
                }
            }
        }
    }


    private class MethodClickListener implements View.OnClickListener {

        private BaseMethod method;
        public MethodClickListener(BaseMethod method) {
            this.method = method;
        }

        @Override
        public void onClick(View v) {
            // NumericMethod evaluations go to MY_CUSTOM_THREAD_POOL_EXECUTOR. If submitting there
            // throws, e.g. a rejection once its pool and queue are full, control falls through to
            // AsyncTask.THREAD_POOL_EXECUTOR, which also runs every other method.
            if (method instanceof NumericMethod) {
                try {
                    new CalcAsyncTask(method).executeOnExecutor(MY_CUSTOM_THREAD_POOL_EXECUTOR);
                    Stats.doActionEvent(method.getLog());
                    return;
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            new CalcAsyncTask(method).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            Stats.doActionEvent(method.getLog());
        }
    }

    private class CalcAsyncTask extends AsyncTask<Void, Void, String> {
        private BaseMethod method;

        public CalcAsyncTask(BaseMethod method) {
            this.method = method;
        }


        @Override
        protected void onPreExecute() {
            onShowLoadingDialog(1000L);
            // Cancelling the loading dialog cancels this task with interruption; AsyncTask then
            // calls onCancelled instead of onPostExecute, so no screen opens.
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancel(true);
                }
            });
        }

        @Override
        protected String doInBackground(Void... params) {
            String res = "";
            try {
                res = SymjaManager.getInstance().evaluateAndConvertLaTex(method.getSymjaFormula());
            } catch (StackOverflowError overflowError) {
                SettingParams.reduceNIntePoints();
                overflowError.printStackTrace();
                res = NINTEGRATE_ERROR;
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            return res;
        }

        @Override
        protected void onPostExecute(String result) {
            onDismissLoadingDialog();
            // Draw methods open the graph screen with an empty bundle whatever the result; the
            // result text is checked only for the other methods.
            if (method instanceof DrawMethod) {
                Bundle bundle = new Bundle();
                IntentManager.startGraphActivityForResult(CalculatorFragment.this, CalculatorGraphActivity.REQUEST_CODE, bundle);
            } else {
                if (TextUtils.isEmpty(result)) {
                    showMessage(R.string.toast_result_error);
                } else if (result.equals(NINTEGRATE_ERROR)) {
                    showMessage(R.string.toast_nintegrate_error);
                } else {
                    // A non-empty result still counts as an error unless SymjaManager.isFinal
                    // accepts it. An accepted result opens the result screen with the formatted
                    // input, label and output, and the New button is disabled for the solve and
                    // draw methods.
                    if (!SymjaManager.isFinal(result)) {
                        showMessage(R.string.toast_result_error);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString(CalculatorResultActivity.BUNDLE_SYMJA_FORMULA, method.formatInput(SymjaManager.getInstance().getFormulaLaTex()));
                        bundle.putString(CalculatorResultActivity.BUNDLE_METHOD_LABEL, method.getLabel());
                        bundle.putString(CalculatorResultActivity.BUNDLE_RESULT, method.formatOutput(result));
                        bundle.putBoolean(CalculatorResultActivity.BUNDLE_BTN_NEW_ENABLE, !(method instanceof SolveMethod) && !(method instanceof Solve2Method) && !(method instanceof DrawMethod));
                        IntentManager.startResultActivityForResult(CalculatorFragment.this, CalculatorResultActivity.REQUEST_CODE, bundle);
                    }
                }
            }
        }

    }

    /**
     * Maps the stored setting to a WebView text size by comparing it with three string resources;
     * any other value leaves the current size unchanged.
     */
    private void setWebViewFontSize() {
        if (mWebView != null) {
            String fontSize = SettingParams.getFontSize();
            if (fontSize.equals(getString(R.string.font_size_big))) {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
            } else if (fontSize.equals(getString(R.string.font_size_mid))) {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
            } else if (fontSize.equals(getString(R.string.font_size_sm))) {
                mWebView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
            }
        }
    }

    private void showMessage(int stringId) {
        // Short toast, centered on screen, used for the clipboard, result and error messages.
        Toast toast = Toast.makeText(getActivity(), getString(stringId), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Pool sizes come from the CPU count; with 4 CPUs there are 5 core and 9 maximum threads.
     * Threads beyond the core start only once the 128-slot queue is full, and idle extra threads
     * end after one second.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;
    /**
     * Requested stack size in bytes for each worker, passed to the Thread constructor, which may
     * treat it only as a hint.
     */
    private static int MY_STACK_SIZE = 40000;
    /**
     * Each worker gets its own new ThreadGroup and a name numbered from #1 upward.
     */
    private static ThreadFactory myFactory = new ThreadFactory() {
        private AtomicInteger mCount = new AtomicInteger(1);
        public Thread newThread(Runnable r) {
            ThreadGroup newThreadGroup = new ThreadGroup("threadGroup");
            return new Thread(newThreadGroup, r, "NIAsyncTask #" + mCount.getAndIncrement(), MY_STACK_SIZE);
        }
    };
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);
    public static Executor MY_CUSTOM_THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, myFactory);

}
