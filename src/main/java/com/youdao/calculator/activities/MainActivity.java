/*
 * Hosts the navigation drawer and swaps the calculator, tutorial, settings and feedback fragments
 * inside one content frame. Each fragment is tagged with its menu item id, so it is created once
 * and afterwards only hidden or shown. mPreShowItem holds the id on screen: it is saved across
 * recreation, restored in initDrawerLayout, and used by the drawer-close callback to reset the
 * title. After creation, a low-priority background thread preloads classes listed in an asset file
 * and runs one symbolic integral to warm up the Symja engine. The activity also shows a one-time
 * cover view and finishes only on two back presses within three seconds.
 */
package com.youdao.calculator.activities;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.fragments.CalculatorFragment;
import com.youdao.calculator.fragments.FeedbackFragment;
import com.youdao.calculator.fragments.SettingFragment;
import com.youdao.calculator.fragments.TutorialFragment;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.tools.PreferenceUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.matheclipse.core.eval.ExprEvaluator;

public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String STATE_ITEM = "currentItem";
    private static final String TAG = MainActivity.class.getSimpleName();

    public static CustomWebView CACHE_RESULT_WEB_VIEW = null;

    private Toolbar mActionBarToolbar;
    private ActionBarDrawerToggle mDrawerToggle;

    @ViewId(R.id.nav_view)
    private NavigationView mNavigationView;
    @ViewId(R.id.drawer_layout)
    private DrawerLayout mDrawerLayout;
    @ViewId(R.id.cover)
    private View mCoverView;

    //导航栏对应的fragments
    @SuppressLint("UseSparseArrays")
    private final Map<Integer, Class> mNavFragments = new HashMap<Integer, Class>() {{
        put(R.id.nav_calculator, CalculatorFragment.class);
        put(R.id.nav_tutorial, TutorialFragment.class);
        put(R.id.nav_settings, SettingFragment.class);
        put(R.id.nav_feedback, FeedbackFragment.class);
    }};

    //当前显示的导航项
    private int mPreShowItem = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // The toolbar must be fetched before initDrawerLayout. That method skips all drawer setup,
        // including showing the first fragment, when the toolbar is null.
        mActionBarToolbar = getActionBarToolbar();

        initDrawerLayout(savedInstanceState);
        //检查更新
        UmengUpdateAgent.update(this);

        setupCoverView();
    }

    @Override
    protected void setListeners() {
        mNavigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState runs here, after onRestoreInstanceState, so the toggle icon matches the
        // drawer's restored open or closed state.
        mDrawerToggle.syncState();

        //symja预加载,提升性能
        startSymjaWarmup();
    }

    /**
     * Runs entirely on a new thread and touches no activity fields. Every failure is only printed,
     * so a missing asset or a bad class name just ends or skips that part of the warm-up.
     */
    void startSymjaWarmup() {
        new Thread() {
            public void run() {
                setName("Symja warm-up thread.");
                // Priority 3 is below Thread.NORM_PRIORITY (5), so the warm-up yields CPU time to
                // normal-priority threads such as the UI thread.
                setPriority(3);
                Log.i("Calc", "Symja warm-up thread started.");

                long start = System.currentTimeMillis();
                int n = 0;
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(
                            new InputStreamReader(getAssets().open("preload_classes.txt")));
                    // getClass() is the anonymous Thread subclass, so the listed classes are
                    // loaded through the app's own class loader.
                    ClassLoader loader = getClass().getClassLoader();
                    String clsName;
                    while ((clsName = reader.readLine()) != null) {
                        clsName = clsName.trim();
                        // Blank lines and lines starting with # are skipped as comments in the
                        // list.
                        if (clsName.equals("") || clsName.startsWith("#"))
                            continue;
                        // Entries may use slash-separated internal names. For example, a/b/Cls
                        // becomes a.b.Cls before loadClass.
                        clsName = clsName.replace('/', '.');
                        try {
                            Class<?> cls = loader.loadClass(clsName);
                            // For names containing IntRules, the public RULES field is also looked
                            // up. A missing field is only printed, and the class still counts as
                            // loaded.
                            if (clsName.contains("IntRules")) {
                                // access its public fields:
                                try {
                                    cls.getField("RULES");
                                } catch (NoSuchFieldException | SecurityException e) {
                                    e.printStackTrace();
                                }
                            }
                            // n counts only classes that loaded, so the log reports successes
                            // rather than lines read.
                            n++;
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    Log.i("Calc", "Loaded " + n + " classes in " +
                            (System.currentTimeMillis() - start) + "ms");
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing in finally releases the asset stream whether the loop completed or
                    // threw.
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // evaluate a small expression to warm up
                start = System.currentTimeMillis();
                // A throwaway evaluator computes one integral so the engine runs once before the
                // user's first calculation. The result is discarded.
                ExprEvaluator eval = new ExprEvaluator(false, (short) 100);
                eval.evaluate("integrate(x+x^2, x)");
                Log.i("Calc", "Warm up calculation took " +
                        (System.currentTimeMillis() - start) + "ms. Warm-up thread exiting...");
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button press to open or close the drawer. Any other item
        // falls through to the default handling.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        // Switching is delayed while the drawer closes on the next line. The item is
        // captured so its id is read when the delay ends.
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                onNavItemSelected(item.getItemId());
            }
        }, Consts.NAV_DRAWER_LAUNCH_DELAY);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // The title is mirrored onto the support action bar only when one is installed.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved item id is read back in initDrawerLayout to reopen the same section after
        // recreation.
        outState.putInt(STATE_ITEM, mPreShowItem);
        super.onSaveInstanceState(outState);
    }

    private void setupCoverView() {
        // The cover shows until it is tapped once. The tap stores false, so later launches skip
        // this block.
        if (PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_SHOW_COVER, true)) {
            mCoverView.setVisibility(View.VISIBLE);
            mCoverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_SHOW_COVER, false);
                    mCoverView.setVisibility(View.GONE);
                }
            });
        }
    }

    private void initDrawerLayout(Bundle savedInstanceState) {
        if (mDrawerLayout != null && mActionBarToolbar != null && mNavigationView != null) {
            // Setup mDrawerToggle
            mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));

            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mActionBarToolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    // Once the drawer has closed, the title is reset to the section that is on
                    // screen.
                    setTitle(mNavigationView.getMenu().findItem(mPreShowItem).getTitle());
                }
            };

            // Setup drawer mDrawerToggle
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerLayout.setDrawerShadow(R.drawable.ic_drawer_shadow, GravityCompat.START);

            // After recreation, the fragment manager may already hold the tagged fragments.
            // Reselecting the saved id reuses them by tag, and returns early if the saved fragment
            // is already visible.
            if (savedInstanceState != null) {
                mPreShowItem = savedInstanceState.getInt(STATE_ITEM);
                onNavItemSelected(mPreShowItem);
            } else {
                onNavItemSelected(R.id.nav_calculator);
            }
        }
    }

    private void onNavItemSelected(int itemId) {
        // The early exit needs both the same id and a visible fragment. At first launch
        // mPreShowItem is -1 and no fragment has tag "-1", so the switch proceeds.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(mPreShowItem));
        boolean isPreShow = fragment != null && fragment.isVisible();
        //如果没有更换导航,就不用操作
        if (itemId == mPreShowItem && isPreShow) return;

        mPreShowItem = itemId;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        //隐藏之前显示的fragment
        for (int i = 0; i < mNavigationView.getMenu().size(); i++) {
            // Every menu item's tagged fragment is hidden, not just the previous one. After the
            // show below, only the chosen fragment remains visible.
            fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(mNavigationView.getMenu().getItem(i).getItemId()));
            if (fragment != null) {
                ft.hide(fragment);
            }
        }

        //更换标题
        mNavigationView.setCheckedItem(itemId);
        setTitle(mNavigationView.getMenu().findItem(itemId).getTitle());
        //显示fragment
        fragment = getSupportFragmentManager().findFragmentByTag(String.valueOf(itemId));

        if (fragment == null) {
            //新建fragment
            fragment = Fragment.instantiate(this, mNavFragments.get(itemId).getName());
            ft.add(R.id.content_frame, fragment, String.valueOf(itemId));
        }
        ft.show(fragment);

        // commitAllowingStateLoss lets a delayed switch from onNavigationItemSelected commit even
        // if it runs after onSaveInstanceState.
        ft.commitAllowingStateLoss();
    }

    /**
     * The initial value lies far in the past, so the first press always falls outside the 3000 ms
     * window.
     */
    private long lastBackPressedTime = -3000;

    //实现再按一次退出应用
    @Override
    public void onBackPressed() {
        // Example: a press at t and another at t+2500 ms finish the activity. A second press at
        // t+3500 instead shows the "press again to exit" toast and restarts the window.
        if (System.currentTimeMillis() - lastBackPressedTime < 3000) {
            finish();
        } else {
            lastBackPressedTime = System.currentTimeMillis();
            Toast.makeText(this, "再按一次退出应用", Toast.LENGTH_SHORT).show();
        }
    }
}
