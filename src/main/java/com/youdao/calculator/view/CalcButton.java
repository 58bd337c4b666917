/*
 * Forwards each click on the button to an optional OnCalcListener. The click handler is set in the
 * three-argument constructor, and the shorter constructors chain to it, so every instance has the
 * handler. Calling setOnClickListener from outside would replace it.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.youdao.calculator.listener.OnCalcListener;

public class CalcButton extends Button {

    private OnCalcListener mCalcListener;

    public CalcButton(Context context) {
        this(context, null);
    }

    public CalcButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalcButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCalcListener != null) {
                    mCalcListener.onCalc();
                }
            }
        });

    }

    /**
     * Passing null stops clicks from being forwarded. A later call replaces the earlier listener.
     */
    public void setOnCalcListener(OnCalcListener listener) {
        mCalcListener = listener;
    }

}
