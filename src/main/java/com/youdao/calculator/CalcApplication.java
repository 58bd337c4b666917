/*
 * Application subclass that stores itself in a static field for global lookup, then initializes
 * preferences, setting parameters, environment, statistics and Symja. Order matters here.
 */
package com.youdao.calculator;

import android.support.multidex.MultiDexApplication;

import com.youdao.calculator.agent.Env;
import com.youdao.calculator.constant.PreferenceConsts;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.tools.PreferenceUtil;

public class CalcApplication extends MultiDexApplication {

	private static CalcApplication application;

	@Override
	public void onCreate() {
		super.onCreate();
		application = this;
		PreferenceUtil.init(this);
		SettingParams.init(this);
		Env.init(this);

		// PreferenceUtil.init must already have run, because the statistics debug flag is read
		// from stored preferences. It defaults to false.
		boolean isDebug = PreferenceUtil.getBoolean(PreferenceConsts.PREF_KEY_DEBUG, false);
		Stats.init(this, isDebug);
		SymjaManager.init(new SymjaManager.InitListener() {
			@Override
			public void onComplete() {
			}
		});
	}

	public static CalcApplication getInstance() {
		return application;
	}
}
