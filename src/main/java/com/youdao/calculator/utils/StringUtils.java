package com.youdao.calculator.utils;

public class StringUtils {
    /**
     * Symja writes a function's arguments in square brackets; the pages show round ones.
     */
    public static String replaceFunctionBracket(String tex) {
        return tex.replace('[', '(').replace(']', ')');
    }
}
