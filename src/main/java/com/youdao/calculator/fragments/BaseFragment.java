/*
 * Gives each fragment a fixed start-up order and a loading dialog that can appear after a delay.
 * onCreateView inflates the layout, binds its @ViewId fields through BaseActivity.bindViews, then
 * runs the three hooks, so initControls can already use the bound views and whatever readIntent
 * read. The dialog, the main-thread handler and the pending show task are shared by both show
 * calls and the dismiss call, which also cancels a delayed show still waiting.
 */
package com.youdao.calculator.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;

/**
 * Inflates the layout, binds the @ViewId fields, then calls readIntent, initControls and
 * setListeners in that order.
 */
public abstract class BaseFragment extends Fragment {
    /**
     * Set as soon as onShowLoadingDialog returns, even while its showing is still delayed.
     */
    protected ProgressDialog loadingDialog;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on mHandler; by the time it runs, onShowLoadingDialog has already created
     * loadingDialog.
     */
    private final Runnable mShowLoading = new Runnable() {
        @Override
        public void run() {
            loadingDialog.show();
        }
    };

    protected abstract int getLayoutId();

    protected abstract void readIntent();

    protected abstract void initControls(Bundle savedInstanceState);

    protected abstract void setListeners();

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        BaseActivity.bindViews(this, view);
        readIntent();
        initControls(savedInstanceState);
        setListeners();
        return view;
    }

    protected void onShowLoadingDialog() {
        onShowLoadingDialog(0);
    }

    /**
     * Shows the dialog after delayMs unless onDismissLoadingDialog comes first.
     */
    protected void onShowLoadingDialog(long delayMs) {
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(getActivity());
            loadingDialog.setMessage(getString(R.string.loading));
        }
        // Drops an earlier pending show so at most one is queued; a delay of 0 or less shows at
        // once.
        mHandler.removeCallbacks(mShowLoading);
        if (delayMs > 0) {
            mHandler.postDelayed(mShowLoading, delayMs);
        } else {
            loadingDialog.show();
        }
    }

    protected void onDismissLoadingDialog() {
        mHandler.removeCallbacks(mShowLoading);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
