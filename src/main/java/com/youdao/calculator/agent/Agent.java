/*
 * Gathers device and app details once at construction and serves them through getters: OS release,
 * sanitised model, package info, screen size, a persisted device id, vendor and the stored abtest
 * value. getCommonInfo and getCommonInfoWithoutAnd join these into URL query strings that are
 * built on first call and then cached. updateAbtest and updateNewUI only write preferences.
 * readAbtest must run afterwards to reload those fields and rebuild both cached strings. network
 * queries the connection type afresh on each call.
 */
package com.youdao.calculator.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.youdao.tools.StringUtils;

import java.net.URLEncoder;
import java.util.UUID;

public class Agent {
    /**
     * URL-encoded OS release, set once in the constructor and encoded a second time when the query
     * strings are built.
     */
    private String mid;
    private String model;
    /**
     * Cached query string with a leading '&'. It stays null until the first getCommonInfo call or
     * readAbtest.
     */
    private String commonInfo;
    private PackageInfo packageInfo;
    private TelephonyManager telManager;
    private ConnectivityManager connManager;
    private Context mContext;
    private String imei;
    private String abtest;
    /**
     * Loaded only by readAbtest, so it stays false until that method runs.
     */
    private boolean newUI;
    private SharedPreferences mPrefs;
    private String screen;
    private int screenWidth, screenHeight;
    private String commonInfoWithoutAnd;
    private String vendor;

    /**
     * Order matters here. mContext, mPrefs and telManager are assigned before initMisc and
     * initIMEI, which read the package manager, resources, preferences and the telephony service.
     */
    Agent(Context context) {
        mid = encode(Build.VERSION.RELEASE);

        model = Build.MODEL;
        // Keeps letters, digits and . _ - /, turns spaces into '_' and drops everything else. For
        // example, "Nexus 5 (X)" becomes "Nexus_5_X".
        model = escapeSource(model);

        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        connManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        initMisc();
        initIMEI();
        initVendor();

        // Only abtest is read here. newUI keeps its default until readAbtest.
        abtest = mPrefs.getString("abtest", null);
    }

    /**
     * The string is built once and reused. A changed abtest appears only after readAbtest rebuilds
     * it. keyFrom reads packageInfo through version(). Example start:
     * "&keyfrom=calculator.1.2.0.android&model=Nexus_5".
     */
    public String getCommonInfo() {
        if (commonInfo == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("&keyfrom=")
              .append(URLEncoder.encode(keyFrom()));
            sb.append("&model=")
              .append(URLEncoder.encode(model()));
            sb.append("&mid=")
              .append(URLEncoder.encode(mid()));
            sb.append("&imei=")
              .append(URLEncoder.encode(imei()));
            sb.append("&vendor=")
              .append(URLEncoder.encode(vendor()));
            sb.append("&screen=")
              .append(URLEncoder.encode(screen()));
            // The abtest pair is left out when the stored value is null or empty.
            if (!TextUtils.isEmpty(abtest)) {
                sb.append("&abtest=")
                  .append(URLEncoder.encode(abtest()));
            }
            commonInfo = sb.toString();
        }
        return commonInfo;
    }

    /**
     * Holds the same pairs as getCommonInfo but without the leading '&', so it can begin a query
     * string.
     */
    public String getCommonInfoWithoutAnd() {
        if (commonInfoWithoutAnd == null) {
            StringBuffer sb = new StringBuffer();
            sb.append("keyfrom=")
              .append(URLEncoder.encode(keyFrom()));
            sb.append("&model=")
              .append(URLEncoder.encode(model()));
            sb.append("&mid=")
              .append(URLEncoder.encode(mid()));
            sb.append("&imei=")
              .append(URLEncoder.encode(imei()));
            sb.append("&vendor=")
              .append(URLEncoder.encode(vendor()));
            sb.append("&screen=")
              .append(URLEncoder.encode(screen()));
            if (!TextUtils.isEmpty(abtest)) {
                sb.append("&abtest=")
                  .append(URLEncoder.encode(abtest()));
            }
            commonInfoWithoutAnd = sb.toString();
        }
        return commonInfoWithoutAnd;
    }

    /**
     * Rebuilds on every call, unlike the lazy getter, so the cache reflects the abtest value just
     * reloaded.
     */
    private void updateCommonInfo() {
        StringBuffer sb = new StringBuffer();
        sb.append("&keyfrom=")
          .append(URLEncoder.encode(keyFrom()));
        sb.append("&model=")
          .append(URLEncoder.encode(model()));
        sb.append("&mid=")
          .append(URLEncoder.encode(mid()));
        sb.append("&imei=")
          .append(URLEncoder.encode(imei()));
        sb.append("&vendor=")
          .append(URLEncoder.encode(vendor()));
        sb.append("&screen=")
          .append(URLEncoder.encode(screen()));
        if (!TextUtils.isEmpty(abtest)) {
            sb.append("&abtest=")
              .append(URLEncoder.encode(abtest()));
        }
        commonInfo = sb.toString();
    }

    private void updateCommonInfoWithoutAnd() {
        StringBuffer sb = new StringBuffer();
        sb.append("keyfrom=")
          .append(URLEncoder.encode(keyFrom()));
        sb.append("&model=")
          .append(URLEncoder.encode(model()));
        sb.append("&mid=")
          .append(URLEncoder.encode(mid()));
        sb.append("&imei=")
          .append(URLEncoder.encode(imei()));
        sb.append("&vendor=")
          .append(URLEncoder.encode(vendor()));
        sb.append("&screen=")
          .append(URLEncoder.encode(screen()));
        if (!TextUtils.isEmpty(abtest)) {
            sb.append("&abtest=")
              .append(URLEncoder.encode(abtest()));
        }
        commonInfoWithoutAnd = sb.toString();
    }

    /**
     * Re-reads both preferences and rebuilds both cached strings. This is how values written by
     * updateAbtest or updateNewUI take effect in this object.
     */
    public void readAbtest() {
        abtest = mPrefs.getString("abtest", null);
        newUI = mPrefs.getBoolean("newui", false);
        updateCommonInfo();
        updateCommonInfoWithoutAnd();
    }

    public void updateAbtest(String abtest) {
        // commit writes synchronously. The abtest field and the cached strings stay unchanged
        // until readAbtest runs.
        mPrefs.edit()
              .putString("abtest", abtest)
              .commit();
    }

    public boolean newUI() {
        return newUI;
    }

    public void updateNewUI(boolean newUI) {
        mPrefs.edit()
              .putBoolean("newui", newUI)
              .commit();
    }

    public String abtest() {
        return abtest;
    }

    public String imei() {
        return imei;
    }

    public PackageInfo pkgInfo() {
        return packageInfo;
    }

    public String version() {
        // If the package lookup in initMisc failed, packageInfo is null and this call throws a
        // NullPointerException.
        return packageInfo.versionName;
    }

    public String screen() {
        return screen;
    }

    public int screenWidth() {
        return screenWidth;
    }

    public int screenHeight() {
        return screenHeight;
    }

    public String vendor() {
        return vendor;
    }

    public String mid() {
        return mid;
    }

    public String model() {
        return model;
    }

    public String UA() {
        return "android";
    }

    /**
     * @return the status of network
     */
    public String network() {
        // Returns "unknown" when there is no connectivity service or no active network. On mobile,
        // GPRS and EDGE map to "2g", an unknown subtype maps to "unknown" and every other subtype
        // maps to "3g". Types other than wifi and mobile use the platform type name.
        String ret = "unknown";
        if (connManager == null) {
            return ret;
        }
        NetworkInfo ni = connManager.getActiveNetworkInfo();
        if (ni == null) {
            return ret;
        }
        int type = ni.getType();
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                ret = "wifi";
                break;
            case ConnectivityManager.TYPE_MOBILE:
                switch (ni.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                        ret = "unknown";
                        break;
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                        ret = "2g";
                        break;
                    default:
                        ret = "3g";
                }
                break;
            default:
                ret = ni.getTypeName();
                break;
        }
        return ret;
    }

    public String keyFrom() {
        // For versionName 1.2.0 this yields "calculator.1.2.0.android".
        return "calculator."
                + version()
                + ".android";
    }

    private String escapeSource(String source) {
        StringBuilder sb = new StringBuilder();
        char cs[] = source.toCharArray();
        for (char c : cs) {
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || (c == '.')
                    || (c == '_')
                    || (c == '-')
                    || (c == '/')) {
                sb.append(c);
            } else if (c == ' ') {
                sb.append('_');
            }
        }
        return sb.toString();
    }

    /**
     * If the lookup fails, the stack trace is printed and packageInfo stays null, but the screen
     * fields are still filled. For example, a 1080 by 1920 pixel display gives screen "1080x1920".
     */
    private void initMisc() {
        try {
            packageInfo = mContext.getPackageManager()
                                  .getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        DisplayMetrics dm = mContext.getResources()
                                    .getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        screen = dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * Any failure, including a null input, is caught and yields an empty string, so mid is never
     * null.
     */
    private String encode(String string) {
        try {
            return URLEncoder.encode(string, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The stored "deviceId" wins, so after the first run the same value is reused. If telephony
     * returns null, a random UUID is generated. Either value is committed so it stays the same
     * across launches.
     */
    private void initIMEI() {
        String deviceId = mPrefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = telManager.getDeviceId();
            if (deviceId == null) {
                deviceId = UUID.randomUUID()
                               .toString();
            }
            mPrefs.edit()
                  .putString("deviceId", deviceId)
                  .commit();
        }
        imei = deviceId;
    }

    private void initVendor() {
        vendor = "xiaomi";
        if (StringUtils.isEmpty(vendor)) {
            vendor = "EMPTY_VENDOR";
        }
    }

}
