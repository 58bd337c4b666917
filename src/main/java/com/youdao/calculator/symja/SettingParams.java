/*
 * Holds the calculator's settings in static fields. init must run first: it reads each value
 * through PreferenceUtil, with defaults from resources, after which the getters return the cached
 * values. setParams changes only the in-memory copy, while setLastFormula and reduceNIntePoints
 * also write to preferences.
 */
package com.youdao.calculator.symja;

import android.content.Context;

import com.youdao.calculator.R;
import com.youdao.tools.PreferenceUtil;

/**
 * <b>SettingParams</b>
 * 设置的参数
 */
public class SettingParams {
    private static Context mContext = null;

    private static String mPrefKeyFormula = "formula_key";
    private static String mLastFormula = "";

    private static String mPrefKeyDegreeUnit; // 角度单位
    private static String mPrefKeyFontSize;
    private static String mPrefKeyFraction;

    private static String mDegreeUnit;
    private static String mFontSize;
    private static int mPrecision;

    private static String mDegreeUnitDefault;
    private static String mFontSizeDefault;
    private static String mFractionDefault;

    private static String mPrefKeyNIntePoints;
    private static int mNIntePoints;

    private static int newlinePatternLen = -1;

    /**
     * Returns false when init has not run or the resource cannot be read, since any Throwable is
     * swallowed.
     */
    public static boolean isDebug() {
        boolean ret = false;
        try {
            ret = mContext.getResources().getBoolean(R.bool.isdebug);
        } catch (Throwable t) {
        }
        return ret;
    }

    public static String getNewlineStr() {
        return "\\n";
    }

    /**
     * Caches the length of the two-character \n marker, which is 2, on the first call.
     */
    public static int getNewlinePatternLen() {
        if (newlinePatternLen <= 0)
            newlinePatternLen = getNewlineStr().length();
        return newlinePatternLen;
    }

    public static void init(Context c) {
        // Keeping the application context rather than the given one avoids holding an Activity in
        // a static field.
        Context context = c.getApplicationContext();
        mContext = context;

        mLastFormula = PreferenceUtil.getString(mPrefKeyFormula, "");

        mPrefKeyFontSize = context.getResources().getString(R.string.pref_key_font_size);
        mFontSizeDefault = context.getResources().getString(R.string.font_size_default);
        mFontSize = PreferenceUtil.getString(mPrefKeyFontSize, mFontSizeDefault);

        mPrefKeyDegreeUnit = context.getResources().getString(R.string.pref_key_degree_unit);
        mDegreeUnitDefault = context.getResources().getString(R.string.degree_unit_default);
        mDegreeUnit = PreferenceUtil.getString(mPrefKeyDegreeUnit, mDegreeUnitDefault);

        mPrefKeyFraction = context.getResources().getString(R.string.pref_key_fraction_digits);
        mFractionDefault = context.getResources().getString(R.string.setting_fraction_default);
        // Numeric settings are stored as strings and parsed here, so a non-numeric stored value
        // makes Integer.valueOf throw NumberFormatException. Integration points default to 128.
        mPrecision = Integer.valueOf(PreferenceUtil.getString(mPrefKeyFraction, mFractionDefault));

        mPrefKeyNIntePoints = context.getResources().getString(R.string.pref_key_NIntegrate_maxpoints);
        mNIntePoints = Integer.valueOf(PreferenceUtil.getString(mPrefKeyNIntePoints, "128"));
    }

    public static void reduceNIntePoints() {
        // Halved after a stack overflow, never below 1, and stored for later runs.
        mNIntePoints = Math.max(1, mNIntePoints / 2);
        // Stored as a string so that init can read it back with getString; 3 halves to 1, and 1
        // stays at 1.
        PreferenceUtil.putString(mPrefKeyNIntePoints, String.valueOf(mNIntePoints));
    }

    /**
     * Routes a changed preference key to its cached field without persisting it. Unknown keys are
     * ignored, and the two numeric keys throw on non-numeric values.
     */
    public static void setParams(String key, String val) {
        if (key.equals(mPrefKeyFontSize)) {
            mFontSize = val;
        } else if (key.equals(mPrefKeyDegreeUnit)) {
            mDegreeUnit = val;
        } else if (key.equals(mPrefKeyFraction)) {
            mPrecision = Integer.valueOf(val);
        } else if (key.equals(mPrefKeyFormula)) {
            mLastFormula = val;
        } else if (key.equals(mPrefKeyNIntePoints)) {
            mNIntePoints = Integer.valueOf(val);
        }
    }

    public static void setLastFormula(String formula) {
        mLastFormula = formula;
        PreferenceUtil.putString(mPrefKeyFormula, formula);
    }

    /**
     * Saves the current formula in its LaTeX form from SymjaManager, both in memory and in
     * preferences.
     */
    public static void setLastFormula() {
        String formula = SymjaManager.getInstance().getFormulaLaTex();
        setLastFormula(formula);
    }

    public static String getLastFormula() {
        return mLastFormula;
    }

    public static String getFontSize() {
        return mFontSize;
    }

    public static String getDegreeUnit() {
        return mDegreeUnit;
    }

    /**
     * The unknown is fixed to x; the differentiate, integrate and solve methods all pass it into
     * their templates.
     */
    public static String getUnKnown() {
        return "x";
    }

    public static int getPrecision() {
        return mPrecision;
    }

    public static int getNIntePoints() {
        return mNIntePoints;
    }

    public static int getMaxLineCnt() {
        return 10;
    }
}
