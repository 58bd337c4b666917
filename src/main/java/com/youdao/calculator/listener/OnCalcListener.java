/*
 * A single argument-free callback, onCalc, for implementers to handle.
 */
package com.youdao.calculator.listener;

public interface OnCalcListener {
    void onCalc();
}
