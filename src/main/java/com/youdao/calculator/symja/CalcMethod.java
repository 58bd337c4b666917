/*
 * Method that passes the current formula to evaluation unchanged, with no wrapping template.
 */
package com.youdao.calculator.symja;

public class CalcMethod extends AbstractMethod {
  public static final String KEY = "Calc";

  @Override
  public String getLabel() {
    return "继续计算(耗时较长)";
  }

  @Override
  public String getSymjaFormula() {
    return SymjaManager.getInstance().getFormula();
  }

  @Override
  public String getLog() {
    return "calc_click";
  }
}
