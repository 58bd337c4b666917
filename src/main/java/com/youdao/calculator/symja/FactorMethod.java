/*
 * Polynomial factoring method: the current formula from SymjaManager is inserted into the
 * MethodConsts.SYMJA_FACTOR template to form the expression to evaluate.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.constant.MethodConsts;

public class FactorMethod extends AbstractMethod {
  public static final String KEY = "Factor";

  @Override
  public String getLabel() {
    return "多项式分解";
  }

  @Override
  public String getSymjaFormula() {
    String formula = SymjaManager.getInstance().getFormula();
    return String.format(MethodConsts.SYMJA_FACTOR, formula);
  }

  @Override
  public String getLog() {
    return "factoring_click";
  }
}
