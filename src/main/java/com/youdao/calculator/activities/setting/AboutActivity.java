/*
 * Shows the about screen with a version line and a debug label whose visibility follows the
 * boolean stored under PREF_KEY_DEBUG. The layout id and the setup and listener hooks are
 * overrides of BaseActivity. initControls and onClick use the @ViewId fields without null checks,
 * so those fields must already be bound to views from activity_about. A burst of quick taps on the
 * content text flips the debug preference. A main-thread handler clears the tap count one second
 * after the latest tap.
 */
package com.youdao.calculator.activities.setting;

import static com.youdao.calculator.constant.PreferenceConsts.PREF_KEY_DEBUG;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.PreferenceUtil;
import com.youdao.tools.Toaster;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @ViewId(R.id.tv_about_content)
    private TextView mContentTV;

    @ViewId(R.id.tv_about_version)
    private TextView mVersionTV;

    @ViewId(R.id.tv_debug)
    private TextView mDebugTV;

    /**
     * Taps on the content text in the current burst. It is cleared when the toggle fires or when
     * the delayed runnable from onClick runs.
     */
    private int count = 0;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void readIntent() {

    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        // The about_version resource is used as a format string, and its placeholder receives the
        // fixed version text passed here.
        mVersionTV.setText(String.format(getResources().getString(R.string.about_version),
                "1.2.0"));
        // The label is hidden first and shown only when the stored flag is true; a missing
        // preference reads as false.
        mDebugTV.setVisibility(View.GONE);
        if (PreferenceUtil.getBoolean(PREF_KEY_DEBUG, false)) {
            mDebugTV.setVisibility(View.VISIBLE);
        }
        Stats.doPageEvent("AboutusPage");
    }

    @Override
    protected void setListeners() {
        mContentTV.setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // Up/Home closes the screen. With no early return, the item still reaches the
                // superclass handler.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_about_content:
                count++;
                // Taps 1 to 5 only count. The sixth tap makes count 6, which is greater than 5, so
                // count resets to 0 and the flag flips.
                if (count > 5) {
                    count = 0;
                    // Each branch writes the opposite value, shows a toast and sets the label to
                    // match the new value.
                    if (PreferenceUtil.getBoolean(PREF_KEY_DEBUG, false)) {
                        PreferenceUtil.putBoolean(PREF_KEY_DEBUG, false);
                        Toaster.showMsg(this, "测试服已关闭，请重新启动应用");
                        mDebugTV.setVisibility(View.GONE);
                    } else {
                        PreferenceUtil.putBoolean(PREF_KEY_DEBUG, true);
                        Toaster.showMsg(this, "测试服已开启，请重新启动应用");
                        mDebugTV.setVisibility(View.VISIBLE);
                    }
                }
                // Reset the tap counter unless the next tap follows within a second
                getMainHandler().removeCallbacksAndMessages(null);
                // Passing null above drops every pending callback and message on this handler, not
                // only the previous reset, so the one-second window restarts from this tap.
                getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        count = 0;
                    }
                }, 1000);
                break;
        }
    }
}
