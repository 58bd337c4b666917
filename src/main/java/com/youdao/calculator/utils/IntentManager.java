/*
 * Starts the app's screens with explicit intents. The guide screen gets the stored version as an
 * extra and the main and about screens get none. The graph and result screens are started for a
 * result from a fragment, with the caller's extras copied in, through one shared helper. No flags
 * are set, so the calling activity stays on the back stack unless it finishes itself.
 */
package com.youdao.calculator.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.youdao.calculator.activities.GuideActivity;
import com.youdao.calculator.activities.MainActivity;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.activities.calculator.CalculatorResultActivity;
import com.youdao.calculator.activities.setting.AboutActivity;
import com.youdao.calculator.constant.PreferenceConsts;

public class IntentManager {

    /**
     * version is the stored version of an earlier install, negative for a new user.
     */
    public static void startGuideActivity(Activity activity, int version) {
        Intent intent = new Intent(activity, GuideActivity.class);
        intent.putExtra(PreferenceConsts.PREF_KEY_VERSION, version);
        activity.startActivity(intent);
    }

    public static void startMainActivity(Activity activity) {
        activity.startActivity(new Intent(activity, MainActivity.class));
    }

    public static void startAboutActivity(Activity activity) {
        activity.startActivity(new Intent(activity, AboutActivity.class));
    }

    /**
     * Started from the fragment, so its onActivityResult gets the answer.
     */
    public static void startGraphActivityForResult(Fragment fragment, int requestCode, Bundle extras) {
        startForResult(fragment, CalculatorGraphActivity.class, requestCode, extras);
    }

    public static void startResultActivityForResult(Fragment fragment, int requestCode, Bundle extras) {
        startForResult(fragment, CalculatorResultActivity.class, requestCode, extras);
    }

    private static void startForResult(Fragment fragment, Class<?> cls, int requestCode, Bundle extras) {
        // The fragment's host activity serves as the intent's context, so the fragment must be
        // attached, or getActivity returns null.
        Intent intent = new Intent(fragment.getActivity(), cls);
        intent.putExtras(extras);
        fragment.startActivityForResult(intent, requestCode);
    }
}
