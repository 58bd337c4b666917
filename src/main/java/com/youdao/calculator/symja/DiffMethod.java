/*
 * Differentiation method: fills the MethodConsts.SYMJA_DIFF template with the current formula and
 * the unknown from SettingParams, which is always x.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.constant.MethodConsts;

public class DiffMethod extends AbstractMethod {
  public static final String KEY = "Diff";

  @Override
  public String getLabel() {
    return "求导";
  }

  @Override
  public String getSymjaFormula() {
    String formula = SymjaManager.getInstance().getFormula();
    return String.format(MethodConsts.SYMJA_DIFF, formula, SettingParams.getUnKnown());
  }

  @Override
  public String getLog() {
    return "derivation_click";
  }
}
