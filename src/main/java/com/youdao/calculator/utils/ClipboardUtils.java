/*
 * Replaces the system clipboard's primary clip with the text as a plain-text clip labelled
 * Consts.CLIP_LABEL. The context only supplies the clipboard service.
 */
package com.youdao.calculator.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.youdao.calculator.constant.Consts;

public class ClipboardUtils {
    public static void copy(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(Consts.CLIP_LABEL, text));
    }
}
