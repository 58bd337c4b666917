package com.youdao.calculator.symja;

import java.util.ArrayList;
import java.util.List;

/**
 * SKELETON - being written.
 */
public class SymjaManager {
    public interface InitListener {
        void onComplete();
    }

    private static final SymjaManager sInstance = new SymjaManager();
    private String mFormula = "";
    private String mLastFormula = "";
    private String mFormulaLaTex = "";

    public static void init(InitListener listener) {
        listener.onComplete();
    }

    public static SymjaManager getInstance() {
        return sInstance;
    }

    public void setFormula(String formula, String latex) {
        mFormulaLaTex = latex;
    }

    public String getFormula() {
        return mFormula;
    }

    public String getLastFormula() {
        return mLastFormula;
    }

    public String getFormulaLaTex() {
        return mFormulaLaTex;
    }

    public List<BaseMethod> getMethods(boolean calc) {
        return new ArrayList<>();
    }

    public String getAutoResult() {
        return "";
    }

    public String evaluateAndConvertLaTex(String expr) {
        return "";
    }

    public String evaluateSymja(String expr) {
        return "";
    }

    public static boolean isFinal(String latex) {
        return false;
    }
}
