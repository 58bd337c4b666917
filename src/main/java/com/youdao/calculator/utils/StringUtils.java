package com.youdao.calculator.utils;

public class StringUtils {
    /**
     * Symja writes a function's arguments in square brackets; the pages show round ones. The index
     * of \sqrt[n]{...} keeps its square brackets.
     */
    public static String replaceFunctionBracket(String tex) {
        return tex.replaceAll("(?<!\\\\sqrt)\\[", "(").replaceAll("(?<!\\\\sqrt\\[[^\\[\\]]{0,50})\\]", ")");
    }
}
