/*
 * Shows a swipeable guide built from the child views the ViewPager holds. When an earlier version
 * number arrives in the intent extras, those children are replaced by two old-user pages. The
 * adapter serves the pager's own children, so the page count is whatever the pager holds after
 * initControls. Tapping the last page records that the current version's guide was seen, then
 * opens the main screen.
 */
package com.youdao.calculator.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.PreferenceUtil;

public class GuideActivity extends BaseActivity {
    @ViewId(R.id.pager_guide)
    private ViewPager mViewPager;
    //上一个版本的版本号,没有则为负数
    protected int mLastVersion = -1;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_guide;
    }

    @Override
    protected void readIntent() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            //老版本用户显示
            mLastVersion = bundle.getInt(PreferenceConsts.PREF_KEY_VERSION, -1);
        }
        Log.d("guide", "in GuideActivity, got lastVersion = " + mLastVersion);
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // mLastVersion stays -1 when there were no extras or no version key. Only an upgrading
        // user (version 0 or higher) gets the two old-user pages in place of the existing
        // children.
        if (mLastVersion >= 0) {
            // 老版本用户显示
            mViewPager.removeAllViews();
            View view = LayoutInflater.from(this).inflate(R.layout.olduser_guide1, mViewPager, false);
            mViewPager.addView(view);

            view = LayoutInflater.from(this).inflate(R.layout.olduser_guide2, mViewPager, false);
            mViewPager.addView(view);
        }
        // Every page stays alive offscreen because instantiateItem hands back existing children
        // and never creates new ones. For example, two pages give a limit of 2.
        mViewPager.setOffscreenPageLimit(mViewPager.getChildCount());
        mViewPager.setAdapter(new GuidePagerAdapter());
        Stats.doPageEvent("GuidePage");
    }

    /**
     * The listener goes on the pager's last child, so this must run after initControls has settled
     * which pages exist.
     */
    @Override
    protected void setListeners() {
        // 点击最后一页进入主页
        mViewPager.getChildAt(mViewPager.getChildCount() - 1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The first-open flag and the versionCode saved as a decimal string are what
                // SplashActivity checks to skip the guide on later launches.
                PreferenceUtil.putBoolean(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP, false);
                PreferenceUtil.putString(PreferenceConsts.PREF_KEY_VERSION, "" + getResources().getInteger(R.integer.versionCode));
                IntentManager.startMainActivity(GuideActivity.this);

                finish();
            }
        });
    }

    private class GuidePagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // No page is inflated here. Each position maps straight onto an existing pager child,
            // and isViewFromObject then matches it by identity.
            return mViewPager.getChildAt(position);
        }

        @Override
        public int getCount() {
            return mViewPager.getChildCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
