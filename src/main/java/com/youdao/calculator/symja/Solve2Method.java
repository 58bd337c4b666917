/*
 * Equation-system method: the newest equation comes from the current formula, the earlier ones
 * from SymjaManager's last formula, and the unknowns are whichever of x, y and z appear. An empty
 * solution set is replaced by a fixed message.
 */
package com.youdao.calculator.symja;

import com.youdao.calculator.constant.MethodConsts;

public class Solve2Method extends AbstractMethod {
  public static final String KEY = "Solve2";

  @Override
  public String getLabel() {
    return "求解方程组";
  }

  @Override
  public String formatOutput(String result) {
    if (result.equals("\\{\\}")) {
      result = "无解";
    }
   return result;
  }

  @Override
  public String formatInput(String brief) {
    brief = brief.replace("\\slash", "/");

    String pat = "\\\\newline";
    String[] eqs = brief.split(pat);
    String styleStart = "\\left(\n" +
                        "\\begin{split}\n";
    String styleEnd = "\\end{split}\n" +
                      "\\right)";
    brief = styleStart;
    for (String eq : eqs) {
       brief = brief + eq + "\\\\\n";
    }
    brief = brief + styleEnd;
    return dealLogarithm(brief);
  }

  @Override
  public String getSymjaFormula() {
    String formula = SymjaManager.getInstance().getFormula();
    // the last formula holds the earlier equations, separated by "\n"
    String[] eqs = SymjaManager.getInstance().getLastFormula().split("\\\\n");
    for (String eq : eqs) {
      // A leading and a trailing '*' are stripped from each earlier equation.
      if (eq.startsWith("*"))
         eq = eq.substring(1);
      
      int p = eq.length();
      if (p > 0 && eq.charAt(p-1) == '*')
         eq = eq.substring(0, p-1);
      // Earlier equations follow the newest, joined by commas: current x+y==3 and last *x-y==1*
      // give x+y==3, x-y==1.
      formula = formula + ", " + eq;
    }

    // including their related unknown
    StringBuilder unknown = new StringBuilder("{");
    if (formula.contains("x")) {
      unknown.append("x,");
    }
    if (formula.contains("y")) {
      unknown.append("y,");
    }
    if (formula.contains("z")) {
      unknown.append("z,");
    }
    // With x and y present the builder holds {x,y, so dropping its last character and adding }
    // gives {x,y}.
    unknown.deleteCharAt(unknown.length() - 1);
    unknown.append("}");

    return String.format(MethodConsts.SYMJA_SOLVE2, formula, unknown);
  }

  @Override
  public String getLog() {
    return "equationset_click";
  }
}
