/*
 * Robolectric tests of the app's frame: splash routing, the guide's pager, the about screen's
 * hidden debug switch, the drawer sections, the first-start cover, back-to-exit and start-up
 * logging. The tests drive the app through the default shared preferences. Some tests write keys
 * that the app reads; others read keys that the app writes. Each splash check goes through
 * splashTarget, which builds a fresh splash every time so it reads the values just committed.
 */
package com.youdao.calculator.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.youdao.calculator.MainScreen;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.setting.AboutActivity;
import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.fragments.FeedbackFragment;
import com.youdao.calculator.fragments.SettingFragment;
import com.youdao.calculator.fragments.TutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppFrameTest {
    /**
     * The key strings used below must match the app's own keys, or the tests and the app would
     * talk past each other.
     */
    private final SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Builds a new splash, checks that nothing starts at setup and that it has finished after 1500
     * ms, then returns the intent it started.
     */
    private Intent splashTarget() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The start must be delayed, not done during setup().
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashRoutesByTheStoredGuideVersion() {
        Intent intent = splashTarget();
        assertEquals(GuideActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(-1, intent.getIntExtra("pref_key_version", 0));

        // commit() is synchronous, so the next splash sees these values. The version is stored as
        // a string, while the splash passes it on as an int extra.
        prefs.edit().putBoolean("pref_key_first_open_app", false).putString("pref_key_version", "3").commit();
        assertEquals(MainActivity.class.getName(), splashTarget().getComponent().getClassName());

        // With a stored "2", the guide gets 2 as its extra and shows 2 pages, where -1 gives 3
        // pages (see the next test).
        prefs.edit().putString("pref_key_version", "2").commit();
        intent = splashTarget();
        assertEquals(2, intent.getIntExtra("pref_key_version", 0));
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager_guide);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void guideLastPageTapStoresVersionAndOpensMain() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GuideActivity.class)
                .putExtra("pref_key_version", -1);
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get();
        ViewPager pager = guide.findViewById(R.id.pager_guide);
        assertEquals(3, pager.getAdapter().getCount());
        // Page 2 is the last of the three pages.
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());

        // The tap on child 0 starts nothing. Only the tap on child 2 writes the preferences and
        // opens main.
        pager.getChildAt(0).performClick();
        assertNull(shadowOf(guide).getNextStartedActivity());
        pager.getChildAt(2).performClick();
        // These are the same values that the routing test writes to make the splash go straight to
        // main.
        assertFalse(prefs.getBoolean("pref_key_first_open_app", true));
        assertEquals("3", prefs.getString("pref_key_version", null));
        assertEquals(MainActivity.class.getName(),
                shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void aboutShowsVersionAndSixQuickTapsToggleDebug() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("版本 1.2.0", ((android.widget.TextView) about.findViewById(R.id.tv_about_version)).getText().toString());
        View content = about.findViewById(R.id.tv_about_content);
        View debug = about.findViewById(R.id.tv_debug);
        assertEquals(View.GONE, debug.getVisibility());

        // With 1100 ms between taps, six taps never count as quick, so debug stays off.
        for (int i = 0; i < 6; i++) {
            content.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(1100, TimeUnit.MILLISECONDS);
        }
        assertFalse(prefs.getBoolean("pref_key_debug", false));

        // With no clock advance between them, the six taps come fast enough to switch debug on,
        // show the debug view and raise the toast.
        for (int i = 0; i < 6; i++) {
            content.performClick();
        }
        assertTrue(prefs.getBoolean("pref_key_debug", false));
        assertEquals(View.VISIBLE, debug.getVisibility());
        assertEquals("测试服已开启，请重新启动应用", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerShowsOneSectionWithItsTitleAlsoAfterRecreation() {
        ActivityController<MainActivity> controller = MainScreen.start();
        MainActivity main = controller.get();
        // MainScreen.section finds a section by the string of its menu id used as the fragment
        // tag. The calculator is shown without any selection.
        assertTrue(MainScreen.section(main, R.id.nav_calculator) instanceof CalculatorFragment);
        assertTrue(MainScreen.section(main, R.id.nav_calculator).isVisible());
        assertEquals("计算器", main.getSupportActionBar().getTitle());

        // These three arrays are parallel: entry i gives the menu item, the fragment class it must
        // show and the action bar title.
        int[] items = {R.id.nav_tutorial, R.id.nav_settings, R.id.nav_feedback};
        Class<?>[] sections = {TutorialFragment.class, SettingFragment.class, FeedbackFragment.class};
        String[] titles = {"使用教程", "设置", "意见反馈"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(sections[i].isInstance(MainScreen.select(main, items[i])));
            assertTrue(MainScreen.section(main, items[i]).isVisible());
            assertTrue(MainScreen.section(main, R.id.nav_calculator).isHidden());
            assertEquals(titles[i], main.getSupportActionBar().getTitle());
        }
        // Once feedback is picked, the earlier settings section is hidden again, so only one
        // section is visible at a time.
        assertTrue(MainScreen.section(main, R.id.nav_settings).isHidden());

        // idle(0) runs the work that the recreated activity posted. The last pick, feedback, and
        // its title must survive.
        main = controller.recreate().get();
        MainScreen.idle(0);
        assertTrue(MainScreen.section(main, R.id.nav_feedback).isVisible());
        assertTrue(MainScreen.section(main, R.id.nav_calculator).isHidden());
        assertEquals("意见反馈", main.getSupportActionBar().getTitle());
    }

    @Test
    public void coverShowsUntilTappedAndBackTwiceWithinThreeSecondsFinishes() {
        MainActivity main = MainScreen.start().get();
        View cover = main.findViewById(R.id.cover);
        assertEquals(View.VISIBLE, cover.getVisibility());
        cover.performClick();
        assertEquals(View.GONE, cover.getVisibility());
        // A second MainActivity also starts with the cover gone, so the tap is remembered beyond
        // the single instance.
        assertEquals(View.GONE, MainScreen.start().get().findViewById(R.id.cover).getVisibility());

        // No clock advance between the two presses keeps them well inside the three-second window.
        // The first press only shows the toast.
        main.onBackPressed();
        assertEquals("再按一次退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void startChecksForUpdateAndWarmsSymjaUp() throws Exception {
        MainScreen.start();
        // The update agent's log line must name this package.
        assertTrue(logged("UmengUpdateAgent", "update check for com.youdao.calculator"));
        // Counts the asset's lines that are neither empty nor start with "#". The warm-up log must
        // report the same number of loaded classes.
        long lines = new java.io.BufferedReader(new java.io.InputStreamReader(RuntimeEnvironment.getApplication()
                .getAssets().open("preload_classes.txt"))).lines().filter(l -> !l.isEmpty() && !l.startsWith("#")).count();
        // The warm-up logs from another thread, so this polls in real time, up to 300 × 100 ms =
        // 30 s.
        for (int i = 0; i < 300 && !logged("Calc", "Warm up calculation took"); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("Calc", "Loaded " + lines + " classes"));
        assertTrue(logged("Calc", "Warm up calculation took"));
    }

    /**
     * Returns true if any message logged under the tag starts with the prefix. ShadowLog keeps
     * every log call made in the test.
     */
    private static boolean logged(String tag, String start) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(start)) {
                return true;
            }
        }
        return false;
    }
}
