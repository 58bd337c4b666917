/*
 * Polynomial expansion method: the current formula from SymjaManager is inserted into the
 * MethodConsts.SYMJA_EXPAND template to form the expression to evaluate.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.constant.MethodConsts;

public class ExpandMethod extends AbstractMethod {
  public static final String KEY = "Expand";

  @Override
  public String getLabel() {
    return "多项式展开";
  }

  @Override
  public String getSymjaFormula() {
    String formula = SymjaManager.getInstance().getFormula();
    return String.format(MethodConsts.SYMJA_EXPAND, formula);
  }

  @Override
  public String getLog() {
    return "expansion_click";
  }
}
