/*
 * Graph-drawing method that supplies a label and a log name but no formula to evaluate.
 */
package com.youdao.calculator.symja;

public class DrawMethod extends AbstractMethod {
  public static final String KEY = "Draw";

  @Override
  public String getLabel() {
    return "绘制图像";
  }

  @Override
  public String getSymjaFormula() {
    // drawing has no Symja formula
    return null;
  }

  @Override
  public String getLog() {
    return "drawgraph_click";
  }
}
