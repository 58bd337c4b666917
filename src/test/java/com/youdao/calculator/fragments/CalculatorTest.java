package com.youdao.calculator.fragments;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.youdao.calculator.MainScreen;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.view.KeyboardLayout;
import com.youdao.calculator.view.PreferenceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests play the editor page's part: they call the fragment's bridge methods as the page
 * does and read the scripts sent to the pages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CalculatorTest.RecordingWebView.class)
public class CalculatorTest {
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The script is recorded before super runs, so the list keeps the order of the calls.
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private CalculatorFragment calc;

    @Before
    public void start() {
        // Clears a static cache that would otherwise carry a web view over from an earlier test.
        MainActivity.CACHE_RESULT_WEB_VIEW = null;
        // An empty last formula makes the editor open empty, which the empty-tip test relies on.
        SettingParams.setLastFormula("");
        controller = MainScreen.start();
        main = controller.get();
        calc = (CalculatorFragment) MainScreen.section(main, R.id.nav_calculator);
        // The enter button is enabled only once the engine is ready, so the keys reach the editor
        // after this.
        waitFor(() -> calc.getView().findViewById(R.id.btn_enter).isEnabled());
        // Drops the scripts sent at start-up, so the tests see only their own.
        RecordingWebView.scripts.clear();
    }

    /**
     * Work finishes on background threads and posts back to the main looper, so each round both
     * advances that looper 10 ms and sleeps 50 ms of real time. This gives up to 600 rounds, about
     * 30 s, before the final assert.
     */
    private static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            MainScreen.idle(10);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static String lastScript() {
        // Throws if nothing has been recorded.
        return RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1);
    }

    private static String editor(String function, String arg) {
        // Backslashes are doubled as in a JS string literal, so \sin gives
        // window.__Editor.handleClick("\\sin"). Quotes are not escaped.
        return "window.__Editor." + function + "(\"" + arg.replace("\\", "\\\\") + "\")";
    }

    private void pressKey(String label) {
        // The keyboard's first child is a ViewPager of GridViews. Each item is a String[] with the
        // label at 0 and the symbol at 1. The first match across pages is clicked, and "" matches
        // a blank cell.
        ViewPager pager = (ViewPager) ((ViewGroup) calc.getView().findViewById(R.id.math_keyboard)).getChildAt(0);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            for (int k = 0; k < grid.getAdapter().getCount(); k++) {
                if (((String[]) grid.getAdapter().getItem(k))[0].equals(label)) {
                    grid.performItemClick(null, k, k);
                    return;
                }
            }
        }
        fail("no key " + label);
    }

    private static Rect onScreen(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
    }

    /**
     * Clears the buttons first, so the wait ends on this formula's buttons and not on old ones.
     */
    private List<String> methods(String formula, String latex) {
        ViewGroup ops = calc.getView().findViewById(R.id.calculator_ops);
        ops.removeAllViews();
        calc.setFormula(formula, latex);
        waitFor(() -> ops.getChildCount() > 0);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < ops.getChildCount(); i++) {
            labels.add(((Button) ops.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /**
     * Taps the method button with this label and returns the result screen it opens.
     */
    private Intent compute(String label) {
        ViewGroup ops = calc.getView().findViewById(R.id.calculator_ops);
        // Counts the toasts before the tap, so a failure toast can end the wait.
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < ops.getChildCount(); i++) {
            if (((Button) ops.getChildAt(i)).getText().toString().equals(label)) {
                ops.getChildAt(i).performClick();
            }
        }
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null || ShadowToast.shownToastCount() > toasts);
        // Peeking first and then taking the intent removes it, so the next compute waits for a
        // fresh start. Null means a toast came instead.
        return shadowOf(main).peekNextStartedActivityForResult() == null ? null
                : shadowOf(main).getNextStartedActivityForResult().intent;
    }

    @Test
    public void keysReachTheEditorOnceSymjaIsReady() {
        // A fresh inflation shows that the keyboard and enter button start disabled until the
        // engine is ready.
        View layout = LayoutInflater.from(main).inflate(R.layout.fragment_calculator, null);
        assertFalse(layout.findViewById(R.id.math_keyboard).isEnabled());
        assertFalse(layout.findViewById(R.id.btn_enter).isEnabled());
        KeyboardLayout keyboard = calc.getView().findViewById(R.id.math_keyboard);
        keyboard.setEnabled(false);
        pressKey("7");
        assertTrue(RecordingWebView.scripts.isEmpty());
        keyboard.setEnabled(true);
        pressKey("7");
        assertEquals(editor("handleClick", "7"), lastScript());
        // The sin key on page 1 sends \sin, and the keyboard falls back to page 0 after the press.
        keyboard.setActivePage(1);
        pressKey("sin");
        assertEquals(editor("handleClick", "\\sin"), lastScript());
        assertEquals(0, ((ViewPager) keyboard.getChildAt(0)).getCurrentItem());

        // no key with a symbol lies under the enter button; the blank cell there sends nothing
        View enter = calc.getView().findViewById(R.id.btn_enter);
        ViewPager pager = (ViewPager) keyboard.getChildAt(0);
        // Page 1 goes first, so the pager ends on page 0 for the ⌫ tap below.
        for (int page = 1; page >= 0; page--) {
            pager.setCurrentItem(page, false);
            MainScreen.idle(100);
            GridView grid = (GridView) pager.getChildAt(page);
            for (int k = 0; k < grid.getChildCount(); k++) {
                String symbol = ((String[]) grid.getAdapter().getItem(k))[1];
                // A cell overlaps the enter button exactly when its symbol is empty.
                assertEquals(symbol, symbol.isEmpty(), Rect.intersects(onScreen(enter), onScreen(grid.getChildAt(k))));
            }
        }
        int sent = RecordingWebView.scripts.size();
        pressKey("");
        assertEquals(sent, RecordingWebView.scripts.size());
        // a finger's tap on ⌫, once the first start's cover is tapped away
        main.findViewById(R.id.cover).performClick();
        Rect delete = onScreen(((GridView) pager.getChildAt(0)).getChildAt(9));
        // Down and up go through the activity's dispatch, so hit testing finds the cell. The 200
        // ms idle lets each event's posted work run.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            main.dispatchTouchEvent(MotionEvent.obtain(now, now, action, delete.centerX(), delete.centerY(), 0));
            MainScreen.idle(200);
        }
        assertEquals(editor("handleClick", "delete"), lastScript());

        shadowOf(main).clickMenuItem(R.id.action_undo);
        assertEquals(editor("handleClick", "undo"), lastScript());
        shadowOf(main).clickMenuItem(R.id.action_redo);
        assertEquals(editor("handleClick", "redo"), lastScript());

        // A single line leaves room, so enter sends newline.
        calc.setFormula("x", "x");
        enter.performClick();
        assertEquals(editor("handleClick", "newline"), lastScript());
        // The lines are joined with \n in the formula and \newline in the LaTeX. At the maximum
        // line count, enter sends nothing and shows the toast.
        String[] lines = new String[SettingParams.getMaxLineCnt()];
        Arrays.fill(lines, "x");
        calc.setFormula(String.join("\\n", lines), String.join("\\newline", lines));
        RecordingWebView.scripts.clear();
        enter.performClick();
        assertTrue(RecordingWebView.scripts.isEmpty());
        assertEquals(main.getString(R.string.toast_too_many_lines), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formulaPutsItsMethodButtonsAndEmptyShowsTheTip() {
        // The equation gets one button, and x^3 gets five, in this order.
        assertEquals(Arrays.asList("求解方程"), methods("x^2+2*x+1==0", "x^2+2x+1=0"));
        assertEquals(Arrays.asList("求导", "积分", "绘制图像", "多项式分解", "多项式展开"), methods("x^3", "x^3"));
        View empty = calc.getView().findViewById(R.id.view_empty);
        assertEquals(View.GONE, empty.getVisibility());
        // An empty formula removes every button and shows the tip.
        calc.setFormula("", "");
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(0, ((ViewGroup) calc.getView().findViewById(R.id.calculator_ops)).getChildCount());
    }

    @Test
    public void methodOpensTheResultScreenWhichShowsTheResult() {
        methods("x^2+2*x+1==0", "x^2+2x+1=0");
        Intent intent = compute("求解方程");
        // The result intent carries the LaTeX, the method label and the result string.
        assertEquals("x^2+2x+1=0", intent.getStringExtra("symja_formula"));
        assertEquals("求解方程", intent.getStringExtra("method_label"));
        assertTrue(intent.getStringExtra("mResult"), intent.getStringExtra("mResult").contains("x\\to -1"));
        CalculatorResultActivity result = showResult(intent);
        // The page receives setResult with the LaTeX, the label and then the result.
        assertTrue(lastScript(), lastScript().startsWith("setResult(\"x^2+2x+1=0\",\"求解方程\",\""));
        assertEquals(0.5f, result.findViewById(R.id.btn_new).getAlpha(), 0);

        // the index of an n-th root keeps its square brackets
        methods("(8)^(1/(3))", "\\sqrt[3]{8}");
        showResult(compute("数值结果"));
        // In the script, the LaTeX's backslash shows up doubled and the [3] stays in place.
        assertTrue(lastScript(), lastScript().startsWith("setResult(\"\\\\sqrt[3]{8}\",\"数值结果\",\""));

        methods("x^3", "x^3");
        intent = compute("积分");
        assertTrue(intent.getStringExtra("mResult"), intent.getStringExtra("mResult").endsWith(" + C"));

        methods("Sin(x)^(1/3)*Log(x)^(1/2)", "\\sin(x)^{1/3}\\sqrt{\\ln(x)}");
        // A failing integral starts nothing, so compute returns null and the error toast is the
        // latest.
        assertEquals(null, compute("积分"));
        assertEquals(main.getString(R.string.toast_result_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void numericIntegralHalvesThePointsOnEachOverflowUntilItAnswers() {
        methods("Integrate(x^x,{x,1,2})", "\\int_{1}^{2}{x^{x}}d{x}");
        Intent intent = null;
        // Each failed press must show the toast and halve the setting with integer division, for
        // example 1001 → 500. Eight presses cap the loop.
        for (int press = 0; press < 8 && intent == null; press++) {
            int points = SettingParams.getNIntePoints();
            intent = compute("数值结果");
            if (intent == null) {
                assertEquals(main.getString(R.string.toast_nintegrate_error), ShadowToast.getTextOfLatestToast());
                assertEquals(points / 2, SettingParams.getNIntePoints());
            }
        }
        // The numeric result is rounded half-up to 4 places before comparing.
        assertEquals("2.0504", new BigDecimal(intent.getStringExtra("mResult")).setScale(4, RoundingMode.HALF_UP).toPlainString());
    }

    private static CalculatorResultActivity showResult(Intent intent) {
        CalculatorResultActivity result = Robolectric.buildActivity(CalculatorResultActivity.class, intent).setup().get();
        // The page is the container's first child. Its finish is fired by hand so the activity
        // sends setResult.
        WebView page = (WebView) ((ViewGroup) result.findViewById(R.id.fl_content_webview)).getChildAt(0);
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        return result;
    }

    /**
     * Opens the result screen for the derivative of x^3 and leaves it with this button.
     */
    private Intent backFromResult(int button) {
        // Assumes the buttons for x^3 are already shown.
        Intent started = compute("求导");
        CalculatorResultActivity result = Robolectric.buildActivity(CalculatorResultActivity.class, started).setup().get();
        // Clearing here leaves only what the button and main's reply send.
        RecordingWebView.scripts.clear();
        result.findViewById(button).performClick();
        assertTrue(result.isFinishing());
        // Hands main the result code and intent as the framework would after the result screen
        // finishes. idle(0) then runs main's reply.
        shadowOf(main).receiveResult(started, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        MainScreen.idle(0);
        return started;
    }

    @Test
    public void resultScreenButtonsResumeClearOrReuse() {
        methods("x^3", "x^3");
        backFromResult(R.id.btn_resume);
        // Resume leaves the editor alone: no editor call at all.
        for (String script : RecordingWebView.scripts) {
            assertFalse(script, script.startsWith("window.__Editor."));
        }
        backFromResult(R.id.btn_clear);
        assertEquals(editor("handleClick", "clear"), lastScript());
        Intent started = backFromResult(R.id.btn_new);
        // The new button loads the returned result as the editor's formula.
        assertEquals(editor("setFormula", started.getStringExtra("mResult")), lastScript());
    }

    @Test
    public void autoResultGivesTheTexOrTimesOutToContinueCalculating() {
        assertEquals(Arrays.asList("数值结果"), methods("(5)/(12)-(1)/(8)", "\\frac{5}{12}-\\frac{1}{8}"));
        // The arithmetic gets its LaTeX result and is stored as the last formula.
        assertEquals("\\frac{7}{24}", calc.getResult());
        assertEquals("\\frac{5}{12}-\\frac{1}{8}", SettingParams.getLastFormula());

        calc.setFormula(SLOW, SLOW);
        // After the timeout, the result is empty and the too-slow toast shows. The continue button
        // then comes first among the buttons.
        assertEquals("", calc.getResult());
        assertEquals(main.getString(R.string.toast_result_too_slow), ShadowToast.getTextOfLatestToast());
        ViewGroup ops = calc.getView().findViewById(R.id.calculator_ops);
        waitFor(() -> ops.getChildCount() > 0
                && ((Button) ops.getChildAt(0)).getText().toString().equals("继续计算(耗时较长)"));
    }

    // runs for minutes in little memory, so it reaches the timeout on any machine
    private static final String SLOW = "Sum(Mod(k,7),{k,1,10^9})";

    @Test
    public void emptyTipTapSendsItsExample() {
        ImageView tip = calc.getView().findViewById(R.id.view_empty_img);
        assertEquals(View.VISIBLE, calc.getView().findViewById(R.id.view_empty).getVisibility());
        int[] tips = ReflectionHelpers.getField(calc, "emptyTipIds");
        String[] examples = ReflectionHelpers.getField(calc, "mExample");
        // binarySearch needs emptyTipIds sorted ascending. The index of the shown drawable also
        // picks the example that is sent.
        int shown = Arrays.binarySearch(tips, shadowOf(tip.getDrawable()).getCreatedFromResId());
        tip.performClick();
        assertEquals(editor("setFormula", examples[shown]), lastScript());
    }

    @Test
    public void copyPutsTheResultOnTheClipboard() {
        // The text is copied as given, and a toast confirms it.
        calc.copyToClipboard("\\frac{7}{24}");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("\\frac{7}{24}", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.result_clipboard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recreatedEditorGetsItsFormulaBack() throws Exception {
        methods("x^2", "x^2");
        // The thread behind mMethodHandler does the parsing. After recreate, the old fragment's
        // thread must stop within 2 s.
        Thread parse = ((android.os.Handler) ReflectionHelpers.getField(calc, "mMethodHandler")).getLooper().getThread();
        main = controller.recreate().get();
        parse.join(2000);
        assertFalse("the old fragment's parse thread ends", parse.isAlive());
        MainScreen.idle(0);
        WebView page = MainScreen.section(main, R.id.nav_calculator).getView().findViewById(R.id.calculator_editor_webview);
        RecordingWebView.scripts.clear();
        // The new editor page's finish is fired by hand, and its first script must restore the
        // saved formula.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(editor("setFormula", "x^2"), RecordingWebView.scripts.get(0));
    }

    @Test
    public void fontSizeFromSettingsSetsTheEditorText() {
        // Row 0 of settings opens a list dialog. Item 0 there must set the editor's text zoom to
        // 150.
        ViewGroup rows = (ViewGroup) MainScreen.select(main, R.id.nav_settings).getView();
        rows.getChildAt(0).performClick();
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // Switching back shows the same calculator fragment, so calc still points at the live
        // editor.
        MainScreen.select(main, R.id.nav_calculator);
        WebView page = calc.getView().findViewById(R.id.calculator_editor_webview);
        assertEquals(150, page.getSettings().getTextZoom());
        ((PreferenceView) rows.getChildAt(0)).performClick();
        shadowOf(((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
    }
}
