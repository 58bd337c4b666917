package com.youdao.calculator.symja;

/**
 * Each method supported provides a unique Symja method name to evaluate, together with other method
 * specific info.
 */
public interface BaseMethod {
  // custom preprocess original input
  public String formatInput(String input);

  // custom process of the evaluated result
  public String formatOutput(String result);

  public String getLabel();

  /**
   * The Symja expression to evaluate for the current formula. DrawMethod returns null.
   */
  public String getSymjaFormula();

  public String getLog();
}
