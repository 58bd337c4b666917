/*
 * Single-equation method: fills MethodConsts.SYMJA_SOLVE with the current formula from
 * SymjaManager and the unknown from SettingParams, which is always x.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.constant.MethodConsts;

public class SolveMethod extends AbstractMethod {
  public static final String KEY = "Solve";

  @Override
  public String getLabel() {
    return "求解方程";
  }

  @Override
  public String getSymjaFormula() {
    String formula = SymjaManager.getInstance().getFormula();
    String unKnown = SettingParams.getUnKnown();
    return String.format(MethodConsts.SYMJA_SOLVE, formula, unKnown);
  }

  @Override
  public String getLog() {
    return "equation_click";
  }

}
