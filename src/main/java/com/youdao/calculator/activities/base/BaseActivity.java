package com.youdao.calculator.activities.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.youdao.calculator.R;
import com.youdao.calculator.annotation.ViewId;

import java.lang.reflect.Field;

/**
 * Sets the layout, binds the @ViewId fields, then calls readIntent, initControls and
 * setListeners in that order.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Toolbar mActionBarToolbar;
    private ProgressDialog mLoadingDialog;

    protected abstract int getLayoutId();

    protected abstract void readIntent();

    protected abstract void initControls(Bundle savedInstanceState);

    protected abstract void setListeners();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        bindViews(this, getWindow().getDecorView());
        // Every screen with a toolbar shows Up; MainActivity's drawer toggle takes the icon over.
        if (getActionBarToolbar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        readIntent();
        initControls(savedInstanceState);
        setListeners();
    }

    /**
     * Sets every @ViewId field of target, declared in its class or a superclass, to the view of
     * that id under root.
     */
    public static void bindViews(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                ViewId viewId = field.getAnnotation(ViewId.class);
                if (viewId != null) {
                    try {
                        field.setAccessible(true);
                        field.set(target, root.findViewById(viewId.value()));
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    public Handler getMainHandler() {
        return mMainHandler;
    }

    /**
     * The layout's toolbar_actionbar, set as the support action bar on first use; null when the
     * layout has none.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (mActionBarToolbar != null) {
                setSupportActionBar(mActionBarToolbar);
            }
        }
        return mActionBarToolbar;
    }

    protected void onShowLoadingDialog() {
        if (mLoadingDialog == null) {
            mLoadingDialog = new ProgressDialog(this);
            mLoadingDialog.setMessage(getString(R.string.loading));
        }
        mLoadingDialog.show();
    }

    protected void onDismissLoadingDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
        }
    }
}
