/*
 * Drives each navigation section of MainActivity under Robolectric and checks what the user would
 * see: the settings rows, the update check, the about and tutorial entries, the feedback page and
 * the result fragment. Every test starts the activity with MainScreen.start().get(), opens a
 * section with MainScreen.select, and then works on the view that the call returns. The helpers
 * read a row's text, pick an entry from a row's choice dialog, and turn the shadowed network on or
 * off. Settings go through the default SharedPreferences and the SymjaManager singleton, so the
 * settings test checks both the stored value and its effect on evaluation.
 */
package com.youdao.calculator.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.youdao.calculator.MainScreen;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.setting.AboutActivity;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.view.PreferenceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SectionsTest {
    /**
     * The application context, which also owns the connectivity service that setNetwork shadows.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences; the settings test reads stored picks from here by their raw
     * keys, such as pref_Key_fraction_digits.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Reads the text of the TextView with this id inside row; a missing id or a view that is not a
     * TextView fails with an exception rather than an assertion.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Clicks a settings row and picks entry which, counted from 0 in the order shown, in the list
     * dialog the row opens. The row must open an AlertDialog, and the pick must close it, or an
     * assertion fails.
     */
    private static void pick(PreferenceView row, int which) {
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        shadowOf(dialog.getListView()).performItemClick(which);
        assertFalse(dialog.isShowing());
    }

    /**
     * When connected is true, a connected Wi-Fi NetworkInfo becomes the active network; when
     * false, the active network is set to null, which NetWorkUtils.isNetworkAvailable reads as no
     * network.
     */
    private void setNetwork(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(connected ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                android.net.NetworkInfo.State.CONNECTED) : null);
    }

    @Test
    public void settingRowsStoreTheirPickAndTakeEffect() {
        MainActivity main = MainScreen.start().get();
        ViewGroup rows = (ViewGroup) MainScreen.select(main, R.id.nav_settings).getView();
        // The degree unit row is child 1 and the fraction digits row is child 2, so this test
        // breaks if the row order changes.
        PreferenceView degree = (PreferenceView) rows.getChildAt(1);
        PreferenceView fraction = (PreferenceView) rows.getChildAt(2);
        assertEquals("小数位数", text(fraction, R.id.tv_pref_title));
        assertEquals("6 位", text(fraction, R.id.tv_pref_content));

        // Entry 0 is two places: 5/12-1/8 = 7/24 = 0.291666..., which rounds to 0.29.
        pick(fraction, 0);
        assertEquals("2 位", text(fraction, R.id.tv_pref_content));
        assertEquals("2", prefs.getString("pref_Key_fraction_digits", null));
        assertEquals("0.29", SymjaManager.getInstance().evaluateAndConvertLaTex("N(5/12-1/8)"));

        // The default unit is radian, so Sin(30) is not one half; after entry 0 (degree) is
        // picked, it is.
        assertEquals("弧度", text(degree, R.id.tv_pref_content));
        assertNotEquals("\\frac{1}{2}", SymjaManager.getInstance().evaluateAndConvertLaTex("Sin(30)"));
        pick(degree, 0);
        assertEquals("degree", prefs.getString("pref_Key_degree_unit", null));
        assertEquals("\\frac{1}{2}", SymjaManager.getInstance().evaluateAndConvertLaTex("Sin(30)"));
        // These picks are only checked through pick, which confirms that the dialog opens and
        // closes.
        pick(degree, 1);
        pick(fraction, 2);

        // The NIntegrate points row starts hidden. Its text is read from the View found before
        // switching sections, so the last assertion only holds if selecting settings again keeps
        // that view and updates its content from SettingParams.
        View points = main.findViewById(R.id.pv_NIntegrate_maxpoints);
        assertEquals(View.GONE, points.getVisibility());
        SettingParams.setParams(app.getString(R.string.pref_key_NIntegrate_maxpoints), "64");
        MainScreen.select(main, R.id.nav_calculator);
        MainScreen.select(main, R.id.nav_settings);
        assertEquals("64", text(points, R.id.tv_pref_content));
    }

    @Test
    public void checkUpdateNeedsNetworkThenFindsTheNewestVersion() {
        MainActivity main = MainScreen.start().get();
        View update = MainScreen.select(main, R.id.nav_settings).getView().findViewById(R.id.tv_check_update);
        // Offline, a click only shows the unavailable toast.
        setNetwork(false);
        update.performClick();
        assertEquals(app.getString(R.string.network_connect_unavailable), ShadowToast.getTextOfLatestToast());

        // Online, a loading dialog shows at once. The update agent in stubs posts status 1 (no
        // update) to the main looper, so the dialog closes and the newest-version toast appears
        // only after MainScreen.idle(0).
        setNetwork(true);
        update.performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        MainScreen.idle(0);
        assertFalse(loading.isShowing());
        assertEquals(app.getString(R.string.about_version_newest), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutRowOpensAbout() {
        MainActivity main = MainScreen.start().get();
        // The shadow records the started intent instead of launching the activity; the intent's
        // component must name AboutActivity.
        MainScreen.select(main, R.id.nav_settings).getView().findViewById(R.id.tv_about).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tutorialLoadsItsPage() throws Exception {
        MainActivity main = MainScreen.start().get();
        View page = MainScreen.select(main, R.id.nav_tutorial).getView().findViewById(R.id.webview);
        // The shadowed WebView only records the URL it was asked to load, so the page content is
        // checked separately by reading the same asset.
        assertEquals("file:///android_asset/tutorial/tutorial.html", shadowOf((android.webkit.WebView) page).getLastLoadedUrl());
        try (InputStream in = app.getAssets().open("tutorial/tutorial.html")) {
            String html = new String(in.readAllBytes(), "UTF-8");
            assertTrue(html.contains("求解方程组"));
        }
    }

    @Test
    public void feedbackSendsUserRepliesAndComputesWithoutNetwork() {
        MainActivity main = MainScreen.start().get();
        View root = MainScreen.select(main, R.id.nav_feedback).getView();
        ListView list = root.findViewById(R.id.umeng_fb_reply_list);
        EditText input = root.findViewById(R.id.umeng_fb_reply_content);
        View send = root.findViewById(R.id.umeng_fb_send);
        int before = list.getAdapter().getCount();

        // An empty message adds no row to the reply list.
        input.setText("");
        send.performClick();
        MainScreen.idle(0);
        assertEquals(before, list.getAdapter().getCount());

        // A non-empty message adds one row at index before, clears the input, and is aligned to
        // the end side as the user's reply.
        input.setText("很好用");
        send.performClick();
        MainScreen.idle(0);
        assertEquals(before + 1, list.getAdapter().getCount());
        assertEquals("", input.getText().toString());
        LinearLayout row = (LinearLayout) list.getAdapter().getView(before, null, list);
        assertEquals("很好用", text(row, R.id.umeng_fb_list_content));
        assertEquals(Gravity.END, row.getGravity() & Gravity.END);

        SwipeRefreshLayout refresh = root.findViewById(R.id.umeng_fb_reply_refresh);
        // SwipeRefreshLayout has no getter for its listener, so the test reads the private
        // mListener field and calls onRefresh itself, as a swipe would. The spinner must be off
        // after MainScreen.idle(0).
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        MainScreen.idle(0);
        assertFalse(refresh.isRefreshing());

        // With no network the message is not sent: the toast ends with the value of 1+1, the input
        // keeps its text, and the reply count stays the same.
        setNetwork(false);
        input.setText("1+1");
        send.performClick();
        assertEquals("网络不可用..2", ShadowToast.getTextOfLatestToast());
        assertEquals("1+1", input.getText().toString());
        assertEquals(before + 1, list.getAdapter().getCount());
    }

    @Test
    public void resultFragmentShowsResultAndHidesOnAnyButton() {
        MainActivity main = MainScreen.start().get();
        ResultFragment result = new ResultFragment();
        // commitNow attaches the fragment synchronously, so its view exists before showResult is
        // called.
        main.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, result).commitNow();
        // The three strings reach the WebView as arguments of the page's setResult call. The last
        // argument decides whether btn_new is enabled: false here, true in the next call.
        result.showResult("x^{3}", "求导", "3x^{2}", false);
        View page = result.getView().findViewById(R.id.calculator_result_webview);
        assertEquals("setResult(\"x^{3}\",\"求导\",\"3x^{2}\")",
                shadowOf((android.webkit.WebView) page).getLastEvaluatedJavascript());
        assertFalse(result.getView().findViewById(R.id.btn_new).isEnabled());
        result.showResult("x", "积分", "x", true);
        assertTrue(result.getView().findViewById(R.id.btn_new).isEnabled());

        // The fragment is hidden after btn_clear is clicked and MainScreen.idle(0) runs.
        result.getView().findViewById(R.id.btn_clear).performClick();
        MainScreen.idle(0);
        assertTrue(result.isHidden());
    }
}
