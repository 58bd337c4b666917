/*
 * Shared-preference keys. Changing a value would orphan settings already stored under the old key.
 * Several values use a capital K, so code should look them up through these constants rather than
 * retyped strings.
 */
package com.youdao.calculator.constant;

public class PreferenceConsts {
    public static final String PREF_KEY_VERSION = "pref_key_version";
    public static final String PREF_KEY_DEBUG = "pref_key_debug";
    public static final String PREF_KEY_DEGREE_UNIT = "pref_Key_degree_unit";
    public static final String PREF_KEY_FRACTION = "pref_Key_fraction_digits";
    public static final String PREF_KEY_UNKNOWN = "pref_Key_unknown_number";
    public static final String PREF_KEY_FONT_SIZE = "pref_Key_font_size";
    public static final String PREF_KEY_FIRST_OPEN_APP = "pref_key_first_open_app";
    public static final String PREF_KEY_SHOW_COVER = "pref_Key_show_cover";
}
