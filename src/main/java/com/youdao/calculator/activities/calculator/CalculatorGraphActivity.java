/*
 * Plots functions on a zoomable graph screen and places numeric axis labels over it: 8 along X and
 * 15 along Y. A web view shows the formulas as a colour legend. The inner Axises object owns the
 * label pools and their spacing, and the activity's public methods wrap it so the scale view can
 * move, rescale and recycle labels. Each pool works as a ring: mMinIdx marks the label with the
 * smallest position and getSortedAxisAt counts from it, so labels read in ascending order. After a
 * pan or zoom, examineAxisVisibility wraps labels that left the visible band to the far side,
 * hides those that cannot fit, then recomputes the ring start.
 */
package com.youdao.calculator.activities.calculator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.base.BaseActivity;
import com.youdao.calculator.annotation.ViewId;
import com.youdao.calculator.constant.InjectConsts;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.view.AxisLabelView;
import com.youdao.calculator.view.CustomWebView;
import com.youdao.calculator.view.ScaleGraphView;

public class CalculatorGraphActivity extends BaseActivity {
    public static final int REQUEST_CODE = 1023;
    /**
     * Caps how many formulas get a legend entry: one per colour defined in ScaleGraphView.
     */
    public static final int mMaxFuncNum = ScaleGraphView.mColors.length;
    @ViewId(R.id.toolbar_actionbar)
    private Toolbar mToolbar;
    @ViewId(R.id.fl_graph_viewgroup)
    private FrameLayout mViewContainer;
    @ViewId(R.id.calculator_graph_yxfunction)
    private CustomWebView mFunctionView;
    @ViewId(R.id.ll_graph_warn_tip)
    private View mWarnTipTextView;
    @ViewId(R.id.ll_wholegraph)
    private ScaleGraphView mScaleView;

    /**
     * Maps 0 to X and every other value, including -1, to Y; for the two real directions this is
     * the inverse of AxisDirect2int.
     */
    public static AxisLabelView.AxisDirect int2AxisDirect(int d) {
        AxisLabelView.AxisDirect ad;
        switch (d) {
            case 0:
                ad = AxisLabelView.AxisDirect.X;
                break;
            case 1:
                ad = AxisLabelView.AxisDirect.Y;
                break;
            case -1:
            default:
                ad = AxisLabelView.AxisDirect.Y;
                break;
        }
        return ad;
    }

    /**
     * Uses INVISIBLE rather than GONE, so the tip keeps its layout space while hidden.
     */
    public void setWarnTextView(boolean needZoomTip) {
        if (needZoomTip) {
            mWarnTipTextView.setVisibility(View.VISIBLE);
        } else {
            mWarnTipTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Uses the full display size rather than the container's measured size, so it can run in
     * initControls before layout has happened.
     */
    public void initAxises() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point outSize = new Point();
        wm.getDefaultDisplay().getSize(outSize);
        int width = outSize.x;
        int height = outSize.y;

        mAxises.init(width, height);
    }

    public Axises mAxises = new Axises();

    /**
     * X gives 0 and Y gives 1, which are the indices into every two-element array in Axises.
     */
    public static int AxisDirect2int(AxisLabelView.AxisDirect d) {
        int i;
        switch (d) {
            case X:
                i = 0;
                break;
            case Y:
                i = 1;
                break;
            default:
                i = -1;
                break;
        }
        return i;
    }

    // X/Y分别对应0/1
    class Axises {
        static final int X = 0;
        static final int Y = 1;

        /**
         * Number of labels currently in each pool, set by init(d, ...); getRealIdx wraps indices
         * by this count.
         */
        public int[] mAxiscnt = {0, 0};
        /**
         * Ring start per direction: the pool slot whose label has the smallest position, as found
         * by adjustMinIdx.
         */
        public int[] mMinIdx = {0, 0};
        public float idealPosUnit = 150.0f;
        public float[] idealPosMin = {5.0f, 5.0f}; // 左边距
        /**
         * Upper edge of the visible band; initParams overwrites both values from the screen size
         * and later from the toolbar height.
         */
        public float[] idealPosMax = {1100.0f, 1600.0f};
        public float[] mDefaultPos = {900.0f, 1300.0f};
        public int[] mDefaultAxisCnt = {8, 15};

        /**
         * Pixel spacing between neighbouring labels, while mLabelUnit is the value step: at start
         * X rises by 2 per step and Y falls by 2, so Y values decrease as the position grows
         * downward.
         */
        float[] mPosUnit = {200.0f, 200.0f};
        /**
         * Same array object as idealPosMin, not a copy, so a write to either is seen through both.
         */
        float[] mPosMin = idealPosMin;
        float[] mLabelUnit = {2.0f, -2.0f};
        /**
         * Label value of slot 0: X starts at -4 and Y at 8.
         */
        float[] mLabelMin = {-4.0f, 8.0f};

        /**
         * Pool sizes are fixed here from mDefaultAxisCnt, so X has 8 slots and Y has 15.
         */
        AxisLabelView[] mAxisXs = new AxisLabelView[mDefaultAxisCnt[X]];
        AxisLabelView[] mAxisYs = new AxisLabelView[mDefaultAxisCnt[Y]];
        /**
         * Both pools indexed by direction; setAxisArray must replace the field and this slot
         * together so they keep referring to the same array.
         */
        AxisLabelView[][] mAxisArrays = {mAxisXs, mAxisYs};

        /**
         * Worked example for a 1080 x 1920 screen: idealPosMax becomes {1080, 1670} and the
         * default positions {540, 960}. The raw units are 270 and 256, and their mean 263 becomes
         * the spacing on both axes. Since 263/100 truncates to 2, the ideal unit becomes 150.
         */
        public void initParams(int w, int h) {
            idealPosMax[0] = w;
            idealPosMax[1] = h - 250;
            // On screens 250 pixels tall or less the fixed margin would go negative, so 90% of the
            // height is used instead.
            if (idealPosMax[1] < 0.0f) {
                idealPosMax[1] = h * 0.9f;
            }
            // The toolbar height is zero until layout, so the Y limit is refined when the first
            // global layout runs; the listener then removes itself, so the refinement happens
            // once.
            mToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    idealPosMax[1] = h - 10 - mToolbar.getHeight();
                    if (idealPosMax[1] < 0.0f) {
                        idealPosMax[1] = h * 0.9f;
                    }
                    mToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
            mDefaultPos[0] = (float) (w * 0.5);
            mDefaultPos[1] = (float) (h * 0.5);
            // w*2/mDefaultAxisCnt is integer division, so the fraction is dropped before the cast.
            mPosUnit[0] = (float) (w * 2 / mDefaultAxisCnt[X]);
            mPosUnit[1] = (float) (h * 2 / mDefaultAxisCnt[Y]);
            idealPosUnit = (mPosUnit[X] + mPosUnit[Y]) * 0.5f;
            // Both axes share the averaged spacing so that grid cells stay square.
            mPosUnit[X] = mPosUnit[Y] = idealPosUnit;
            int t = (int) (idealPosUnit / 100.0f);
            if (t > 1 && t <= 10) {
                // 将posUnit截整到最近的100.超过1000就不截整单位了
                idealPosUnit = t * 100 - 50;
            } else {
                // Outside 200..1099 the ideal unit falls back to 70% of the spacing; for example,
                // a spacing of 150 gives t = 1 and an ideal unit of 105.
                idealPosUnit = mPosUnit[X] * 0.7f;
            }
        }

        public int getCnt(AxisLabelView.AxisDirect d) {
            return mAxiscnt[AxisDirect2int(d)];
        }

        public int getMinIdx(AxisLabelView.AxisDirect d) {
            return mMinIdx[AxisDirect2int(d)];
        }

        /**
         * The given index is first wrapped into the pool range by getRealIdx.
         */
        public void setMinIdx(int i, AxisLabelView.AxisDirect d) {
            int di = AxisDirect2int(d);
            mMinIdx[di] = getRealIdx(di, i);
        }

        /**
         * Linear scan for the smallest position. Slot 0 is the first candidate and only a strictly
         * smaller position replaces it, so slot 0 wins a tie; otherwise the highest slot holding
         * the minimum wins.
         */
        public void adjustMinIdx(AxisLabelView.AxisDirect d) {
            int di = AxisDirect2int(d);
            mMinIdx[di] = 0;
            float minPos = getAxisAt(d, mMinIdx[di]).getPos(d);
            for (int i = getCnt(d) - 1; i > 0; --i) {
                float curPos = getAxisAt(d, i).getPos(d);
                if (curPos < minPos) {
                    minPos = curPos;
                    mMinIdx[di] = i;
                }
            }
        }

        /**
         * Wraps by only one pool length: for a pool of 8, 9 maps to 1 and -3 maps to 5, so inputs
         * must lie in -cnt..2cnt-1.
         */
        protected int getRealIdx(int d, int real) {
            if (real >= mAxiscnt[d]) {
                real -= mAxiscnt[d];
            }
            if (real < 0) {
                real += mAxiscnt[d];
            }
            return real;
        }

        public AxisLabelView getAxisAt(AxisLabelView.AxisDirect d, int i) {
            int di = AxisDirect2int(d);
            return mAxisArrays[di][getRealIdx(di, i)];
        }

        /**
         * The null checks skip slots that init has not filled yet.
         */
        public void hide() {
            for (AxisLabelView[] axises : mAxisArrays) {
                for (AxisLabelView v : axises) {
                    if (v != null)
                        v.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void show() {
            for (AxisLabelView[] axises : mAxisArrays) {
                for (AxisLabelView v : axises) {
                    if (v != null)
                        v.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * initParams must run first, because init(d, ...) reads mPosUnit and mDefaultPos.
         */
        public void init(int w, int h) {
            initParams(w, h);
            init(AxisLabelView.AxisDirect.X, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            init(AxisLabelView.AxisDirect.Y, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            // A failure while placing labels is only printed, so setup continues with the labels
            // where init(d, ...) left them.
            try {
                examineAxisVisibility();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Creates each label view on first use and adds it to the container, reusing existing
         * views on later calls. Slot i is placed at posMin + i*posUnit and shows labelMin +
         * i*labelUnit; for example, X slot 3 sits at 5 + 3*263 = 794 px and shows 2.
         */
        public void init(AxisLabelView.AxisDirect axisDirect, int w, int h) {
            CalculatorGraphActivity act = CalculatorGraphActivity.this;
            int d = AxisDirect2int(axisDirect);
            int nAxises = mDefaultAxisCnt[d];
            float labelUnit = mLabelUnit[d];
            float posUnit = mPosUnit[d];
            float posMin = mPosMin[d];
            float labelMin = mLabelMin[d];
            int i = 0;
            for (i = 0; i < nAxises; ++i) {
                AxisLabelView newTv;
                if (mAxisArrays[d][i] == null) {
                    newTv = new AxisLabelView(act);
                    newTv.setDirectionMode(axisDirect);
                    mViewContainer.addView(newTv, w, h);
                    mAxisArrays[d][i] = newTv;
                } else {
                    newTv = mAxisArrays[d][i];
                }
                float xy = posMin + i * posUnit;
                float dispXY = labelMin + i * labelUnit;
                newTv.setPos(axisDirect, xy);
                newTv.setText(dispXY);
                // 转给frame定位
                newTv.setPos(int2AxisDirect(1 - d), mDefaultPos[1 - d]);
            }
            // After the loop i equals nAxises, so the pool count is the default count.
            mAxiscnt[d] = i;
        }

    }

    public float getIdealPosUnit() {
        return mAxises.idealPosUnit;
    }

    public float getIdealPosMin(int d) {
        return mAxises.idealPosMin[d];
    }

    public float getIdealPosMax(int d) {
        return mAxises.idealPosMax[d];
    }

    public int getAxisCnt(AxisLabelView.AxisDirect d) {
        return mAxises.getCnt(d);
    }

    public int getMinAxisIdx(AxisLabelView.AxisDirect d) {
        return mAxises.getMinIdx(d);
    }

    public void setMinAxisIdx(AxisLabelView.AxisDirect d, int i) {
        mAxises.setMinIdx(i, d);
    }

    public void adjustMinAxisIdx(AxisLabelView.AxisDirect d) {
        mAxises.adjustMinIdx(d);
    }

    public AxisLabelView getAxisAt(AxisLabelView.AxisDirect d, int i) {
        return mAxises.getAxisAt(d, i);
    }

    /**
     * 直接对应正向的顺序
     */
    public AxisLabelView getSortedAxisAt(AxisLabelView.AxisDirect d, int i) {
        // Offsetting by the ring start makes i = 0 the lowest-positioned label; getRealIdx folds
        // the sum back into the pool.
        return mAxises.getAxisAt(d, getMinAxisIdx(d) + i);
    }

    /**
     * 自动缩放相关
     */
    public Float getPosUnit(AxisLabelView.AxisDirect d) throws Exception {
        return mAxises.mPosUnit[AxisDirect2int(d)];
    }

    /**
     * Takes the gap between the two middle labels in sorted order as the new spacing and re-spaces
     * every other label outward from them. With 8 labels, slots 3 and 4 set the gap, slots 2..0
     * step down from 3 and slots 5..7 step up from 4. A pool of one or no labels is left
     * unchanged.
     */
    public void refreshPosUnit(AxisLabelView.AxisDirect d) {
        int cnt = getAxisCnt(d);
        if (cnt > 1) {
            int mid = cnt / 2;
            mAxises.mPosUnit[AxisDirect2int(d)] = getSortedAxisAt(d, mid).getPos(d) - getSortedAxisAt(d, mid - 1).getPos(d);
            float curPos = getSortedAxisAt(d, mid - 1).getPos(d);
            for (int t = mid - 2; t >= 0; --t) {
                curPos -= mAxises.mPosUnit[AxisDirect2int(d)];
                getSortedAxisAt(d, t).setPos(d, curPos);
            }
            curPos = getSortedAxisAt(d, mid).getPos(d);
            for (int t = mid + 1; t < cnt; ++t) {
                curPos += mAxises.mPosUnit[AxisDirect2int(d)];
                getSortedAxisAt(d, t).setPos(d, curPos);
            }
        }
    }

    public Float scaleLabelUnit(AxisLabelView.AxisDirect d, float scale) throws Exception {
        // Divides in place and returns the new unit, so a scale of 2 halves the value step.
        return mAxises.mLabelUnit[AxisDirect2int(d)] /= scale;

    }

    /**
     * Multiplies both units; for example, times 2 turns {2, -2} into {4, -4}.
     */
    public void zoomLabelUnit(float times) {
        mAxises.mLabelUnit[0] *= times;
        mAxises.mLabelUnit[1] *= times;
    }

    public void setLabelMin(AxisLabelView.AxisDirect d, float l) {
        mAxises.mLabelMin[AxisDirect2int(d)] = l;
    }

    public void setLabelMin(float x, float y) {
        mAxises.mLabelMin[0] = x;
        mAxises.mLabelMin[1] = y;
    }

    public void setLabelUnit(float x, float y) {
        mAxises.mLabelUnit[0] = x;
        mAxises.mLabelUnit[1] = y;
    }

    public Float getLabelUnit(AxisLabelView.AxisDirect d) throws Exception {
        return mAxises.mLabelUnit[AxisDirect2int(d)];
    }

    /**
     * Updates the named field and the mAxisArrays slot together so both refer to the new array;
     * any other direction is ignored.
     */
    public void setAxisArray(AxisLabelView.AxisDirect d, AxisLabelView[] newarray) {
        switch (d) {
            case X:
                mAxises.mAxisXs = mAxises.mAxisArrays[0] = newarray;
                break;
            case Y:
                mAxises.mAxisYs = mAxises.mAxisArrays[1] = newarray;
                break;
            default:
                break;
        }
    }

    public AxisLabelView[] getAxisArray(int di) {
        return mAxises.mAxisArrays[di];
    }

    @SuppressWarnings("UnusedDeclaration")
    public AxisLabelView[] getAxisArray(AxisLabelView.AxisDirect d) throws Exception {
        return getAxisArray(AxisDirect2int(d));
    }

    /**
     * Wraps X, then Y, then redraws once for both.
     */
    public void examineAxisVisibility() throws Exception {
        examineAxisVisibility(AxisLabelView.AxisDirect.X);
        examineAxisVisibility(AxisLabelView.AxisDirect.Y);
        invalidateAllViews();
    }

    public void invalidateAllViews() {
        // Redraw errors are only printed.
        try {
            mViewContainer.invalidate();
            mScaleView.invalidate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks sorted neighbours: a label gap outside 0.8 to 1.2 times the label unit's magnitude is
     * logged as a warning. Every error is swallowed, so the check never stops
     * examineAxisVisibility.
     */
    public void printAxisDebug(AxisLabelView.AxisDirect d, int start) {
        //idx是以topleftaxis 为基准
        try {
            for (int i = 1; i < getAxisCnt(d); i++) {
                AxisLabelView tv = getSortedAxisAt(d, i);
                float diff = tv.getLabel() - getSortedAxisAt(d, i - 1).getLabel();
                if (Math.abs(diff) > Math.abs(getLabelUnit(d)) * 1.2f || Math.abs(diff) < Math.abs(getLabelUnit(d)) * 0.8f) {
                    Log.w("graph",
                            "axis " + d + " : " + "min=" + getMinAxisIdx(d) + " BUG " + i + " : d=" + diff + ", l=" + tv.getLabel() + ", p="
                                    + tv.getPos(d) + ", while unit should be " + getLabelUnit(d));
                    tv.setText(getSortedAxisAt(d, i - 1).getLabel() + diff);
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * adjust is the span of the whole pool, so moving a label by it keeps the ring's spacing;
     * labelAdjust moves the label's value by the same number of steps.
     */
    public synchronized void examineAxisVisibility(AxisLabelView.AxisDirect d) throws Exception {
        int di = AxisDirect2int(d);
        double adjust = getAxisCnt(d) * getPosUnit(d);
        Float labelAdjust = getAxisCnt(d) * getLabelUnit(d);

        printAxisDebug(d, 0);

        // stat=0,正常
        // stat=-1,都在原点左边
        // stat=1,都在原点右边
        int stat = 1;
        // Walks from the highest position down. Example on a 1080 px X axis with spacing 263:
        // labels at 1846, 1583 and 1320 exceed 1080, and each lands below 5 after subtracting
        // 2104, so they are hidden. The label at 1057 is inside the band and ends state 1, and the
        // rest stay where they are.
        for (int i = getAxisCnt(d) - 1; i >= 0; --i) {
            boolean hide = false;
            AxisLabelView tv1 = getSortedAxisAt(d, i);

            float xy = tv1.getPos(d);
            float xyLabel = tv1.getLabel();
            switch (stat) {
                case 1:
                    if (xy > getIdealPosMax(di)) {
                        xy -= adjust;
                        if (xy < getIdealPosMin(di)) {
                            hide = true;
                        } else {
                            tv1.setText(xyLabel - labelAdjust);
                        }
                    } else {
                        // The first label found inside the band keeps its position and only
                        // switches the state.
                        stat--;
                    }
                    break;
                case 0:
                    if (xy >= getIdealPosMin(di)) {
                        break;
                    }
                    stat--;
                    // the axis that drops below the minimum is already wrapped as in stat -1
                case -1:
                    xy += adjust;
                    if (xy > getIdealPosMax(di)) {
                        hide = true;
                    } else {
                        tv1.setText(labelAdjust + xyLabel);
                    }
                    break;
                default:
                    break;
            }

            // Hidden labels keep their old position and text.
            if (hide) {
                tv1.setVisibility(View.INVISIBLE);
            } else {
                tv1.setPos(d, xy);
                tv1.setVisibility(View.VISIBLE);
            }
        }

        // Positions have changed, so the ring start that getSortedAxisAt relies on is recomputed.
        adjustMinAxisIdx(d);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_calculator_gragh;
    }

    @Override
    protected void readIntent() {
        if (mAxises != null) {
            mAxises.show();
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void initControls(final Bundle savedInstanceState) {
        // Axes are built first and need the injected container and toolbar.
        initAxises();

        if (mFunctionView != null) {
            mFunctionView.getSettings().setJavaScriptEnabled(true);
            String jsFile = "file:///android_asset/edit/Mathbot Legend.html";
            mFunctionView.loadUrl(jsFile);
            // Splits the combined LaTeX on a literal \newline; the regex needs four backslashes in
            // Java source to match one.
            String[] latexs = SymjaManager.getInstance().getFormulaLaTex().split("\\\\newline");
            int maxLatex = latexs.length - 1;
            StringBuilder sb = new StringBuilder();
            // Walks from the last formula backwards, taking at most one per colour. The i-th
            // formula from the end gets colour i even when it is skipped, so colours stay tied to
            // position.
            for (int i = 0; i < mMaxFuncNum && i <= maxLatex; ++i) {
                String tStr = latexs[maxLatex - i];
                if (tStr.startsWith("y=")) {
                    tStr = tStr.substring(2);
                }
                // After a leading y= is stripped, anything still containing y or = gets no legend
                // entry.
                if (!tStr.contains("y") && !tStr.contains("=")) {
                    // Each entry is the LaTeX, then &#, then the low 24 bits of the colour as
                    // unpadded uppercase hex, then $$ as the separator; for example, x^2 with
                    // 0x12AB34 gives x^2&#12AB34$$.
                    sb.append(String.format("%s&#%X$$", tStr, (0xFFFFFF & ScaleGraphView.mColors[i])));
                }
            }
            final String para = sb.toString();

            mFunctionView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // The legend string is sent once the page reports it has finished loading.
                    mFunctionView.callJavaScript("window." + InjectConsts.GRAPH_INJECTOR + ".setFormulaColor", para);
                }
            });
        }
    }

    @Override
    protected void setListeners() {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The event is logged after the default back handling has run.
        Stats.doActionEvent("physicalGraph_back_click", "graph");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Detaches the label views that this activity added to the container.
        mViewContainer.removeAllViews();
    }

}
