/*
 * Numeric-result method: the current formula from SymjaManager is inserted into the
 * MethodConsts.SYMJA_NUMERIC template to form the expression to evaluate.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.constant.MethodConsts;

public class NumericMethod extends AbstractMethod {
  public static final String KEY = "Numeric";

  @Override
  public String getLabel() {
    return "数值结果";
  }

  @Override
  public String getSymjaFormula() {
    String formula = SymjaManager.getInstance().getFormula();
    return String.format(MethodConsts.SYMJA_NUMERIC, formula);
  }

  @Override
  public String getLog() {
    return "numeric_click";
  }
}
