/*
 * Integration method that builds its expression from MethodConsts.SYMJA_INTEGRATE, the current
 * formula and the unknown x. It appends + C to every result, so x^2/2 becomes x^2/2 + C.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.constant.MethodConsts;

public class IntegrateMethod extends AbstractMethod {
  public static final String KEY = "Integrate";

  @Override
  public String getLabel() {
    return "积分";
  }

  @Override
  public String getSymjaFormula() {
    String formula = SymjaManager.getInstance().getFormula();
    return String.format(MethodConsts.SYMJA_INTEGRATE, formula, SettingParams.getUnKnown());
  }

  @Override
  public String getLog() {
    return "integration_click";
  }

  @Override
  public String formatOutput(String brief) {
     return brief + " + C";
  }
}
