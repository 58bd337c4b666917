/*
 * A settings row inflated from view_setting that reads its key, title, default and entry arrays
 * from XML attributes. After inflation it looks up the stored value in PreferenceUtil, finds its
 * index among the entry values, and shows the matching entry label. A click opens a single-choice
 * PreferenceDialog that is built once. Choosing an item updates the label, stores the value, and
 * passes it to SettingParams. The NIntegrate max-points key is hidden and takes its default from
 * SettingParams.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.calculator.R;
import com.youdao.calculator.symja.SettingParams;
import com.youdao.calculator.utils.Logcat;
import com.youdao.tools.PreferenceUtil;

public class PreferenceView extends RelativeLayout implements View.OnClickListener{
    private TextView mTitleTV, mContentTV;
    private String mTitle;
    private String mDefaultValues;
    private String mPrefKey;
    private String[] mEntries, mEntryValues;
    private PreferenceDialog mPreferenceDialog;
    /**
     * -1 means no entry matches the stored value.
     */
    private int mOldCheckedIndex = -1;
    private Context mContext;
    public PreferenceView(Context context) {
        this(context,null);
    }

    public PreferenceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.view_setting, this);

        if (attrs != null) {
            // The key must be set, since equals is called on it.
            TypedArray typedArray = context.obtainStyledAttributes(attrs,
                    R.styleable.SettingPreference);
            try {
                mPrefKey = typedArray.getString(R.styleable.SettingPreference_prefKey);
                mTitle = typedArray.getString(R.styleable.SettingPreference_prefTitle);
                // This key's default comes from SettingParams at construction time, not from XML,
                // and the row is hidden.
                if(mPrefKey.equals("pref_key_NIntegrate_maxpoints")){
                    mDefaultValues = SettingParams.getNIntePoints() + "";
                    setVisibility(GONE);
                }else{
                    mDefaultValues = typedArray.getString(R.styleable.SettingPreference_prefDefaultValue);
                }
                // getTextArray returns null for an attribute that is not set, and
                // convertToStringArray then throws on its length. That exception propagates out of
                // the constructor once the finally block has recycled the array.
                mEntries = convertToStringArray(typedArray.getTextArray(R.styleable.SettingPreference_prefEntries));
                mEntryValues  = convertToStringArray(typedArray.getTextArray(R.styleable.SettingPreference_prefEntryValues));
            } finally {
                typedArray.recycle();
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTitleTV = (TextView) findViewById(R.id.tv_pref_title);
        mContentTV = (TextView) findViewById(R.id.tv_pref_content);
        // The layout editor preview has no stored preferences, so lookup and click handling are
        // skipped there.
        if(!isInEditMode()){
            try{
                mOldCheckedIndex = findIndexOfValue(PreferenceUtil.getString(mPrefKey,mDefaultValues));
                mTitleTV.setText(mTitle);
                // An unmatched stored value leaves the index at -1, so this lookup throws; the
                // catch logs the state and, for the NIntegrate key, shows the current point count
                // instead.
                mContentTV.setText(mEntries[mOldCheckedIndex]);
            }
            catch(Throwable t){
                Logcat.d("PreferenceView", "mTitle = " + mTitle + ", and mOldCheckedIndex=" + mOldCheckedIndex + ", mPrefKey=" + mPrefKey);
                if(mPrefKey.equals("pref_key_NIntegrate_maxpoints")){
                    mContentTV.setText(SettingParams.getNIntePoints() + "");
                }
                t.printStackTrace();
            }
            setOnClickListener(this);
        }
    }

    private int findIndexOfValue(String value) {
        if (value != null && mEntryValues != null) {
            // Scanning from the end means a value listed twice resolves to its last position; null
            // input or a null array gives -1.
            for (int i = mEntryValues.length - 1; i >= 0; i--) {
                if (mEntryValues[i].equals(value)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private String[] convertToStringArray(CharSequence[] charSequences){
        String[] titleResult;
        if(charSequences instanceof String[]){
            // A String[] input is returned as the same array without copying; other CharSequence
            // arrays are converted element by element.
            titleResult = (String[])charSequences;
        }else{
            titleResult = new String[charSequences.length];
            for(int i = 0;i < charSequences.length; i++){
                titleResult[i] = charSequences[i].toString();
            }
        }
        return titleResult;
    }

    @Override
    public void onClick(View v) {
        // The dialog is built on the first click only, so its title, entries and initial checked
        // index come from the state at that moment; later clicks reuse it.
        if(mPreferenceDialog==null){
            mPreferenceDialog = new PreferenceDialog(mContext);
            mPreferenceDialog.setTitle(mTitle);
            mPreferenceDialog.setEntries(mEntries, mOldCheckedIndex);
            mPreferenceDialog.setOnChangeListener(new PreferenceDialog.OnChangeListener() {
                @Override
                public void onChange(int which) {
                    mOldCheckedIndex = which;
                    // The label, the stored preference and the live SettingParams value are all
                    // updated from the same index, so they stay consistent.
                    mContentTV.setText(mEntries[which]);
                    PreferenceUtil.putString(mPrefKey, mEntryValues[which]);
                    SettingParams.setParams(mPrefKey, mEntryValues[which]);
                }
            });
        }
        mPreferenceDialog.show();
    }

    public void setContentValue(String s) {
        // Changes only the displayed text; the stored preference and mOldCheckedIndex keep their
        // values. It needs mContentTV, which is found in onFinishInflate.
        mContentTV.setText(s);
    }
}
