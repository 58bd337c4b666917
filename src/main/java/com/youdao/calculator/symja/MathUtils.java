/*
 * Runs a Symja code string through a SymjaInterpreter that writes into an in-memory stream, and
 * returns that output decoded as UTF-8. Any exception is printed and yields an empty string. The
 * elapsed time is logged under the Calc tag whether or not evaluation succeeds; the one-argument
 * form passes an empty function string.
 */
package com.youdao.calculator.symja;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import org.matheclipse.core.eval.SymjaInterpreter;

public class MathUtils extends org.matheclipse.core.eval.MathUtils {

  public static String evaluate(String codeString) {
    return evaluate(codeString, "");
  }

  public static String evaluate(String codeString, String function) {
    long start = System.currentTimeMillis();
    try {
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      SymjaInterpreter interpreter = new SymjaInterpreter(codeString, stream);
      try {
        interpreter.eval(function);
        return stream.toString("UTF-8");
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        stream.close();

      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      long end = System.currentTimeMillis();
      long diff = end - start;
      Log.i("Calc", "Evaluation took " + diff + "ms for " + codeString);
    }
    return "";
  }
}
