/*
 * Base for the calculation methods: it cleans up LaTeX input before evaluation and returns results
 * unchanged, while subclasses supply the label, formula and log name.
 */
package com.youdao.calculator.symja;

public abstract class AbstractMethod implements BaseMethod {

  /**
   * Wraps the argument of the first \log_{base}{arg} in parentheses when it has at least two
   * characters and is not a number. For \log_{2}{x+1}, p=8 and end=12, so inner is x+1 and the
   * result is \log_{2}{(x+1)}. \log_{2}{x} and \log_{2}{100} stay as they are.
   */
  protected String dealLogarithm(String brief) {
    int patlen = "\\log_{".length();
    int p = brief.indexOf("\\log_{");
    if (p >= 0) {
      p = brief.indexOf('{', p + patlen + 1);
      if (p > 0) {
        int end = brief.indexOf('}', p);
        if (end - p > 2) {
          String inner = brief.substring(p + 1, end);
          boolean isNumber = true;
          try {
            Float.valueOf(inner);
          } catch (Exception e) {
            isNumber = false;
          }
          if (!isNumber) {
            StringBuilder ret = new StringBuilder(brief.substring(0, p+1));
            ret.append("(")
              .append(inner)
              .append(")")
              .append(brief.substring(end));
            brief = ret.toString();
          }
        }
      }
    }
    return brief;
  }

  @Override
  public String formatInput(String brief) {
    brief = brief.replace("\\slash", "/");

    String pat = "\\newline";
    int p = brief.lastIndexOf(pat);
    if (p >= 0)
      brief = brief.substring(p + pat.length());
    
    return dealLogarithm(brief);
  }

  @Override
  public String formatOutput(String brief) {
    return brief;
  }
}
