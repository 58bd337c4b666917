/*
 * Splash screen that waits a fixed delay, chooses between the guide and the main screen from two
 * stored preferences, then finishes itself. With no first-open entry, the guide gets -1. If the
 * stored version is at least the current versionCode and the first-open flag is false, the main
 * screen opens. Otherwise, the guide gets the stored version so it can show upgrade pages.
 */
package com.youdao.calculator.activities;

import android.os.Bundle;
import android.util.Log;

import com.netease.nis.bugrpt.CrashHandler;
import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.utils.IntentManager;
import com.youdao.tools.PreferenceUtil;

public class SplashActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_splash;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // 易盾崩溃日志
        CrashHandler.init(getApplicationContext());

        //延时操作
        getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //显示引导页
                String spversion = PreferenceUtil.getString(PreferenceConsts.PREF_KEY_VERSION, null);
                Log.d("guide", "load version = " + spversion);
                // The noVersion resource is the fallback when no version string was ever saved.
                int usedVersion = getResources().getInteger(R.integer.noVersion);
                int current = getResources().getInteger(R.integer.versionCode);
                if (spversion != null) {
                    // GuideActivity saves the version as a decimal string, so it is parsed back to
                    // an int for comparison.
                    usedVersion = Integer.parseInt(spversion);
                }
                //没有pref_key_first_open_app这个数据时,版本号传负数
                if (!PreferenceUtil.contains(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP)) {
                    Log.d("guide", "no pref_key_first_open_app, so ver=-1");
                    IntentManager.startGuideActivity(SplashActivity.this, -1);
                } else if (usedVersion >= current && !PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_FIRST_OPEN_APP, true)) {
                    //已看过当前版本的引导页,直接进入主页
                    IntentManager.startMainActivity(SplashActivity.this);
                } else {
                    Log.d("guide", "has pref_key_first_open_app, ver=" + usedVersion);
                    IntentManager.startGuideActivity(SplashActivity.this, usedVersion);
                }
                // Finishing here keeps the splash out of the back stack, whichever screen was
                // started.
                SplashActivity.this.finish();
            }
        }, Consts.SPLASH_DELAY);
    }

    @Override
    protected void setListeners() {

    }

}
