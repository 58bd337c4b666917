/*
 * Three string constants named for calculation, result and graph injectors.
 */
package com.youdao.calculator.constant;

public class InjectConsts {
    public final static String CALC_INJECTOR = "__Symja";
    public static final String CALC_RESULT_INJECTOR = "_symja_result";
    public static final String GRAPH_INJECTOR = "__Legend";
}
