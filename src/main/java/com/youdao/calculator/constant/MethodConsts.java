/*
 * String.format templates that wrap an expression, and a variable where present, in Symja calls.
 * For example, SYMJA_DIFF with "x^2" and "x" gives "Diff(x^2,x)". SYMJA_SOLVE2 wraps its first
 * argument in braces as a list.
 */
package com.youdao.calculator.constant;

public class MethodConsts {
    public static final String SYMJA_INTEGRATE = "Integrate(%s,%s)";
    public static final String SYMJA_NUMERIC = "N(%s)";
    public static final String SYMJA_SOLVE = "Solve(%s,%s)";
    public static final String SYMJA_SOLVE2 = "Solve({%s},%s)";
    public static final String SYMJA_DIFF = "Diff(%s,%s)";
    public static final String SYMJA_LATEX = "TexForm(%s)";
    public static final String SYMJA_FACTOR = "Factor(%s)";
    public static final String SYMJA_EXPAND = "Expand(%s)";
}
