package com.youdao.calculator.agent;

import android.content.Context;

/**
 * Holds the one Agent of the app, created by init.
 */
public class Env {
    private static Agent sAgent;

    public static void init(Context context) {
        sAgent = new Agent(context.getApplicationContext());
    }

    public static Agent agent() {
        return sAgent;
    }
}
