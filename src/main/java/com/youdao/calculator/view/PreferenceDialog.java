/*
 * Wraps an AlertDialog with a single-choice list. The title, entries and checked index are read
 * only when the first show builds the dialog. Later calls reuse that dialog, so setters called
 * after the first show have no effect on it.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Single-choice dialog; a pick closes it and goes to the OnChangeListener.
 */
public class PreferenceDialog {
    public interface OnChangeListener {
        void onChange(int which);
    }

    private final Context mContext;
    private String mTitle;
    private String[] mEntries;
    private int mChecked;
    private OnChangeListener mListener;
    private AlertDialog mDialog;

    public PreferenceDialog(Context context) {
        mContext = context;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setEntries(String[] entries, int checked) {
        mEntries = entries;
        // An index of -1 leaves no entry checked, which is how AlertDialog's single-choice list
        // treats it.
        mChecked = checked;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    public void show() {
        if (mDialog == null) {
            mDialog = new AlertDialog.Builder(mContext)
                    .setTitle(mTitle)
                    .setSingleChoiceItems(mEntries, mChecked, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Because the dialog closes first, the listener runs with it already
                            // dismissed; which is the tapped entry's index in mEntries.
                            dialog.dismiss();
                            if (mListener != null) {
                                mListener.onChange(which);
                            }
                        }
                    })
                    .create();
        }
        mDialog.show();
    }
}
