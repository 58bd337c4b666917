/*
 * Stand-in for the maker's helper library (not served).
 */
package com.youdao.tools;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
