package com.youdao.calculator.symja;

import android.os.Handler;
import android.os.Looper;

import com.youdao.calculator.constant.Consts;
import com.youdao.calculator.constant.MethodConsts;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <b>SymjaManager</b>
 * Holds the editor's formula and runs every Symja evaluation of the app, one at a time.
 */
public class SymjaManager {
    public interface InitListener {
        void onComplete();
    }

    // the value of R.string.degree_unit_degree
    private static final String DEGREE = "degree";
    // a trig function call; group 1 is set for the inverse ones
    private static final Pattern TRIG = Pattern.compile("\\b(Arc)?(Sin|Cos|Tan|Cot|Sec|Csc)\\(",
            Pattern.CASE_INSENSITIVE);
    // a real number as Java prints it, e.g. 0.25, -3375000.0, 1.23456789E7
    private static final Pattern REAL = Pattern.compile("-?\\d+\\.\\d*(E-?\\d+)?");
    // an undone integral or a method function left in a result
    private static final Pattern NOT_FINAL =
            Pattern.compile("\\\\int|\\b(Integrate|NIntegrate|Solve|Diff|D|Factor|Expand)\\b");
    // the editor's line separator, with any '*' the editor puts around it
    private static final String LINE_SPLIT =
            "\\**" + Pattern.quote(SettingParams.getNewlineStr()) + "\\**";

    private static final SymjaManager sInstance = new SymjaManager();
    // Symja's engine is not thread-safe: all evaluations hold this lock
    private static final Object sEvalLock = new Object();
    private static final List<InitListener> sListeners = new ArrayList<>();
    private static boolean sInitStarted = false;
    private static boolean sReady = false;
    private static Handler sMainHandler;

    private String mFormula = "";
    private String mLastFormula = "";
    private String mFormulaLaTex = "";

    /**
     * The first call warms Symja up on a background thread; each listener then runs on the
     * main thread, at once when the set-up is already done.
     */
    public static void init(InitListener listener) {
        synchronized (sListeners) {
            if (sMainHandler == null)
                sMainHandler = new Handler(Looper.getMainLooper());
            if (sReady) {
                post(listener);
                return;
            }
            sListeners.add(listener);
            if (sInitStarted)
                return;
            sInitStarted = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // the first evaluation loads Symja's symbols and integration rules
                try {
                    sInstance.evaluateAndConvertLaTex("Integrate(x+x^2,x)");
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                synchronized (sListeners) {
                    sReady = true;
                    for (InitListener l : sListeners)
                        post(l);
                    sListeners.clear();
                }
            }
        }, "SymjaInit").start();
    }

    private static void post(final InitListener listener) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete();
            }
        });
    }

    public static SymjaManager getInstance() {
        return sInstance;
    }

    /**
     * formula holds the editor's lines joined by SettingParams.getNewlineStr().
     */
    public synchronized void setFormula(String formula, String latex) {
        mFormulaLaTex = latex;
        String newline = SettingParams.getNewlineStr();
        int p = formula.lastIndexOf(newline);
        if (p < 0) {
            mFormula = formula;
            mLastFormula = "";
        } else {
            mFormula = formula.substring(p + newline.length()).replaceAll("^\\*+", "");
            mLastFormula = formula.substring(0, p).replaceAll("\\*+$", "");
        }
    }

    public synchronized String getFormula() {
        return mFormula;
    }

    public synchronized String getLastFormula() {
        return mLastFormula;
    }

    public synchronized String getFormulaLaTex() {
        return mFormulaLaTex;
    }

    /**
     * The method buttons for the current formula; calc adds CalcMethod first.
     */
    public List<BaseMethod> getMethods(boolean calc) {
        String formula = getFormula();
        String last = getLastFormula();
        String[] earlier = last.isEmpty() ? new String[0] : last.split(LINE_SPLIT);
        List<BaseMethod> methods = new ArrayList<>();
        if (calc)
            methods.add(new CalcMethod());
        if (formula.isEmpty())
            return methods;

        if (isEquation(formula)) {
            boolean system = earlier.length > 0;
            for (String line : earlier)
                system = system && isEquation(line);
            methods.add(system ? new Solve2Method() : new SolveMethod());
            if (isDrawable(formula) && allDrawable(earlier))
                methods.add(new DrawMethod());
            return methods;
        }
        boolean[] f = flags(formula);
        if (f[0]) {
            methods.add(new NumericMethod());
        } else if (f[1]) {
            methods.add(new DiffMethod());
            methods.add(new IntegrateMethod());
            if (allDrawable(earlier))
                methods.add(new DrawMethod());
            if (f[2]) {
                methods.add(new FactorMethod());
                methods.add(new ExpandMethod());
            }
        }
        return methods;
    }

    /**
     * The TeX of the last line, or "" for an equation or a result that is not final.
     */
    public String getAutoResult() {
        String formula = getFormula();
        // any '=' is skipped, so a single one never assigns a Symja symbol
        if (formula.isEmpty() || formula.contains("="))
            return "";
        // aborted soon after the caller's timeout, so the method parse that follows can run
        String tex = evaluateAndConvertLaTex("TimeConstrained(" + formula + ","
                + (Consts.AUTO_RESULT_TIMEOUT / 1000 + 2) + ")");
        return isFinal(tex) && !tex.contains("Aborted") ? tex : "";
    }

    /**
     * The result as TeX; a real number comes as a plain decimal rounded to the precision.
     */
    public String evaluateAndConvertLaTex(String expr) {
        if (expr == null || expr.isEmpty())
            return "";
        // a real result comes back plain so that all its digits can be rounded here
        String res = run(prepare(expr, expr.startsWith("N(")) + "//If(Head(#)===Real,#,"
                + String.format(MethodConsts.SYMJA_LATEX, "#") + ")&");
        if (REAL.matcher(res).matches())
            res = round(res).stripTrailingZeros().toPlainString();
        return res;
    }

    /**
     * The plain result; a real number is rounded and printed as Java prints a double.
     */
    public String evaluateSymja(String expr) {
        if (expr == null || expr.isEmpty())
            return "";
        String res = run(prepare(expr, false));
        if (REAL.matcher(res).matches())
            res = String.valueOf(round(res).doubleValue());
        return res;
    }

    public static boolean isFinal(String latex) {
        return latex != null && !latex.isEmpty() && !NOT_FINAL.matcher(latex).find();
    }

    private static boolean isEquation(String line) {
        return line.contains("==");
    }

    // y==f(x) or an expression in x
    private static boolean isDrawable(String line) {
        boolean yEq = line.startsWith("y==");
        String rhs = yEq ? line.substring(3) : line;
        if (rhs.contains("="))
            return false;
        boolean[] f = flags(rhs);
        return f[1] && (yEq || !f[0]);
    }

    private static boolean allDrawable(String[] lines) {
        for (String line : lines) {
            if (!isDrawable(line))
                return false;
        }
        return true;
    }

    // {numeric, numeric once x is set (no other unknown), polynomial in x}, all false on failure
    private static boolean[] flags(String expr) {
        String x = SettingParams.getUnKnown();
        // given up after a few seconds, within the parse's timeout
        String res = run("TimeConstrained(" + prepare(expr, false) + String.format(
                "//{NumericQ(#),NumericQ(#/.%s->1),PolynomialQ(#,%s)}&,3)", x, x));
        String[] parts = res.replaceAll("[{}\\s]", "").split(",");
        boolean[] f = new boolean[3];
        for (int i = 0; i < parts.length && i < f.length; i++)
            f[i] = parts[i].equals("True");
        return f;
    }

    // Applies the degree unit, and turns a definite integral left undone into NIntegrate; when
    // held, before it is evaluated, so that a numeric result skips the exact try, which can
    // overflow a small stack whatever the points.
    private static String prepare(String expr, boolean held) {
        if (DEGREE.equals(SettingParams.getDegreeUnit()))
            expr = toDegree(expr);
        String rule = "/.HoldPattern(Integrate(f_,{v_,a_,b_})):>NIntegrate(f,{v,a,b},MaxPoints->"
                + SettingParams.getNIntePoints() + ")";
        return held ? "First(Hold(" + expr + ")" + rule + ")" : "((" + expr + ")" + rule + ")";
    }

    // Sin(a) becomes Sin(Degree*(a)) and ArcSin(a) becomes (ArcSin(a)/Degree).
    static String toDegree(String expr) {
        List<int[]> calls = new ArrayList<>();
        Matcher m = TRIG.matcher(expr);
        while (m.find())
            calls.add(new int[] {m.start(), m.end(), m.group(1) == null ? 0 : 1});
        StringBuilder sb = new StringBuilder(expr);
        // from the right, so the calls left of an edit keep their place
        for (int i = calls.size() - 1; i >= 0; i--) {
            int[] c = calls.get(i);
            int close = closing(sb, c[1] - 1);
            if (close < 0)
                continue;
            if (c[2] == 1) {
                sb.insert(close + 1, "/Degree)").insert(c[0], '(');
            } else {
                sb.insert(close, ')').insert(c[1], "Degree*(");
            }
        }
        return sb.toString();
    }

    // index of the ')' matching the '(' at open, or -1
    private static int closing(CharSequence s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            if (s.charAt(i) == '(') {
                depth++;
            } else if (s.charAt(i) == ')' && --depth == 0) {
                return i;
            }
        }
        return -1;
    }

    private static BigDecimal round(String real) {
        return new BigDecimal(real).setScale(SettingParams.getPrecision(), RoundingMode.HALF_UP);
    }

    // "" when Symja reports an error; a stack overflow inside Symja is thrown on to the caller
    private static String run(String code) {
        String res;
        synchronized (sEvalLock) {
            res = MathUtils.evaluate(code);
        }
        if (res.startsWith("\n" + StackOverflowError.class.getName()))
            throw new StackOverflowError(code);
        if (res.startsWith("\n") || res.startsWith("Syntax error"))
            return "";
        return res;
    }
}
