/*
 * Runs JavaScript functions in the loaded page by building a call string from Java values. Strings
 * are written as double-quoted literals, so callJavaScript("f", "x", 2) runs f("x",2). The call
 * goes to evaluateJavascript with no result callback.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Calls function(args...) in the page; strings are quoted and escaped, other values written
     * as they are.
     */
    public void callJavaScript(String function, Object... args) {
        StringBuilder js = new StringBuilder(function).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                js.append(',');
            }
            if (args[i] instanceof String) {
                appendQuoted(js, (String) args[i]);
            } else {
                // Any non-string is written through its toString, so a null argument becomes the
                // token null.
                js.append(args[i]);
            }
        }
        evaluateJavascript(js.append(')').toString(), null);
    }

    private static void appendQuoted(StringBuilder js, String s) {
        js.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':
                case '\\':
                    js.append('\\').append(c);
                    break;
                case '\n':
                    js.append("\\n");
                    break;
                case '\r':
                    js.append("\\r");
                    break;
                case '\u2028':
                case '\u2029':
                    js.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    js.append(c);
            }
        }
        js.append('"');
    }
}
