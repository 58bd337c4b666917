/*
 * Plots up to three formulas as line segments in pixel coordinates and keeps them in step with
 * panning and zooming. init reads the formulas. The first onDraw estimates each curve's value
 * range, zooms the axis labels until every curve reaches the visible band, and then calGraph
 * samples each curve with an adaptive pixel step into one flat segment array per formula. A pan
 * shifts the stored points through mScaleMatrix and trX/trY, and supGraphX then samples only the
 * newly exposed strip. A zoom scales the matrix and rearranges the axis labels, which may trigger
 * a full recalculation that resets the matrix. The hosting Context is cast to
 * CalculatorGraphActivity, which supplies axis label positions, pixel units and label values.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.util.AttributeSet;
import android.util.Log;

import com.youdao.calculator.R;
import com.youdao.calculator.activities.calculator.CalculatorGraphActivity;
import com.youdao.calculator.symja.SymjaManager;
import com.youdao.calculator.utils.Stats;
import com.youdao.calculator.view.AxisLabelView.AxisDirect;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each group of four floats in a segment array (x0, y0, x1, y1) is one line for Canvas.drawLines.
 */
public class ScaleGraphView extends ScaleView{
    /**
     * One colour per formula; the array length also fixes how many formulas can be plotted.
     */
    public static final int [] mColors = {0xffed2e35, 0xff2e7acf,0xffefb557}; 
    public static final int mMaxFuncNum = mColors.length;
    /**
     * Number of formula slots filled by init; while it is zero, onDraw treats the draw as the
     * first one and runs init and the initial zoom.
     */
    public int mFuncNum = 0;
    /**
     * Subtracted from y label positions when values are converted to pixels; it is never assigned
     * in this class.
     */
    float ybias = 0;
    /**
     * Pixel range sampled horizontally: sampling starts 150 px left of x = 0, and xend is replaced
     * by the activity's ideal maximum x position before each sampling pass.
     */
    private float x1 = -150, xend = 4000;
    private int smallGap = 5;
    /**
     * Default step of 25 px; a refined step is this divided by smallGap, i.e. 5 px.
     */
    private float xstep = smallGap*smallGap;
    private Paint[] linePaint = new Paint[mMaxFuncNum];
    private String[] graphFunctions = new String[mMaxFuncNum];
    /**
     * Allocated once per formula with room for 5004 floats and reused by every later pass.
     */
    private float[][] graphPts = new float[mMaxFuncNum][];
    /**
     * Number of floats of graphPts[idx] handed to drawLines, kept a multiple of four so only whole
     * segments are drawn.
     */
    private int[] mPtsCnt = new int[mMaxFuncNum];
    /**
     * Indexes of the x value of the leftmost and rightmost stored point; supGraphX starts new
     * samples next to these.
     */
    private int[] mMinXIdx = new int[mMaxFuncNum];
    private int[] mMaxXIdx = new int[mMaxFuncNum];
    /**
     * Smallest and largest function values (not pixels) found by roughEstimateGraph, used for the
     * first zoom.
     */
    private float[] ymins = new float[mMaxFuncNum];
    private float[] ymaxs = new float[mMaxFuncNum];
    
    /**
     * TOOBIGYGAP is the pixel y a steep jump must reach to count as passing through infinity;
     * TOOSMALLUNIT is the smallest label unit that may still be refined on zoom-in.
     */
    float TOOBIGYGAP, TOOSMALLUNIT = 0.000001f, TOOBIGCOORDIGAP = 5000;
    float tooBigScreenCoor; // func(x) values beyond this are clamped
    /**
     * tooBigKgap is a slope in pixels per pixel beyond which neighbouring samples are not joined;
     * the arc gaps are changes of slope angle in radians that shrink or widen the step;
     * TOOBIGSCREEN is an off-screen pixel y used for edge points; UNUNIT_K is NaN, so every slope
     * test on the first samples is false.
     */
    float tooBigKgap = 10, TOOBIGARCGAP = 0.08f, TOOSMALLARCGAP = TOOBIGARCGAP/10, TOOBIGSCREEN = 1000000, UNUNIT_K = Float.NaN;
    /**
     * Floats a sampling pass must write before slope tests start, and how many lead-in floats may
     * be collapsed when the pass ends.
     */
    private int lookBackNum = 8;
    /**
     * Translation accumulated in mScaleMatrix since the last full recalculation. Stored points
     * stay in the untranslated frame, so new samples subtract these from the label positions.
     */
    float trX = 0;
    float trY = 0;
    /**
     * Sorts labels by ascending position, along Y when the first label is in Y mode and along X
     * otherwise; equal positions compare as 0.
     */
    private Comparator<AxisLabelView> axisComparator = new Comparator<AxisLabelView>() {
        @Override
        public int compare(AxisLabelView first, AxisLabelView second) {
            AxisDirect d = first.isDirectionMode(AxisDirect.Y)?AxisDirect.Y:AxisDirect.X;
            int res = 0;
            if(first.getPos(d)<second.getPos(d)){
                res = 1;
            }else if(first.getPos(d)>second.getPos(d)){
                res = -1;
            }
            return -res;
        }
    };
    
    float xfactor = 1, yfactor = 1;
    
    /**
     * oriMatrix stays identity; mScaleMatrix collects pans and zooms applied to the stored points
     * at draw time and is reset to oriMatrix whenever all points are recomputed in the current
     * screen frame.
     */
    Matrix oriMatrix = new Matrix();
    Matrix mScaleMatrix = new Matrix(oriMatrix);
    protected Context mContext;
    
    public ScaleGraphView(Context context) {
        this(context, null);
    }

    public ScaleGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Replaces every 'x' in the stored expression by the parenthesized value, evaluates it and
     * parses the answer, so a non-numeric answer throws NumberFormatException, which callers catch
     * and treat as an undefined point. The result is clamped to ±tooBigScreenCoor so huge values
     * still map to finite pixels.
     */
    float func(float x, int idx) throws Exception{
        // Plain decimal notation: Symja would read the E of Float.toString(0.0001f) as Euler's number.
        String xStr = "("+new BigDecimal(Float.toString(x)).toPlainString()+")";
        String expStr = graphFunctions[idx].replace("x",xStr);
        float y = Float.parseFloat(SymjaManager.getInstance().evaluateSymja(expStr));
        
        if(y >= tooBigScreenCoor)
            y = tooBigScreenCoor;
        else
        if(y <= -tooBigScreenCoor)
            y = -tooBigScreenCoor;
        return y;
    }
    /**
     * Evaluates like func and widens ymins/ymaxs for idx; when evaluation throws, neither bound
     * changes.
     */
    float findMinmaxFunc(float x, int idx) throws Exception{
        float y = func(x, idx);
        if(ymins[idx]>y)
            ymins[idx] = y;
        if(ymaxs[idx] < y)
            ymaxs[idx] = y;
        return y;
    }
    /**
     * Each paint gets its formula's colour and a 2 px stroke width. The current formula goes to
     * slot 0, wrapped in N(...) to request a numeric result, and mFuncNum is then at least 1,
     * which marks init as done for onDraw.
     */
    protected void init(){
        int i;
        for(i=0;i<mMaxFuncNum; i++){
            linePaint[i] = new Paint();
            linePaint[i].setColor(mColors[i]);
            linePaint[i].setStyle(Style.STROKE);
            linePaint[i].setStrokeWidth(2);
            linePaint[i].setStyle(Style.FILL);
        }
        String expStr = SymjaManager.getInstance().getFormula();
        if(expStr.startsWith("y="))
            expStr = expStr.substring(3);
        graphFunctions[0] = "N("+expStr+")";
        mFuncNum = 1;
        
        expStr = SymjaManager.getInstance().getLastFormula();
        if(expStr.isEmpty())
        {
            graphFunctions[1] = null;
            graphFunctions[2] = null;
        }else
        {
            // Matches a literal backslash followed by n, with any asterisks on either side, so
            // each such break in the text separates two formulas.
            String[] fields = expStr.split("[\\*]*\\\\n[\\*]*");
            // Walks from the last field backwards, so the newest formulas fill the slots when more
            // are present than fit; the loop stops once all slots are counted.
            for(i=fields.length-1;i>=0 && mFuncNum<mMaxFuncNum; i--){
                if(fields[i].startsWith("y="))
                    fields[i] = fields[i].substring(3);
                // Fields that still contain 'y' after the prefix is cut are not stored, but the
                // count advances for them as well.
                if(!fields[i].contains("y")){
                    graphFunctions[mFuncNum] = "N("+fields[i]+")";
                }
                mFuncNum++;
            }
        }
        Stats.doActionEvent("drawgraph", "funcs="+mFuncNum+":"+SymjaManager.getInstance().getFormula()+","+SymjaManager.getInstance().getLastFormula());
    }
    /**
     * True for the ±TOOBIGSCREEN markers that calGraph writes where a curve passes through
     * infinity.
     */
    protected boolean isInfScreen(float y){
        return (y>=TOOBIGSCREEN||y <= -TOOBIGSCREEN);
    }
    /**
     * Recalculates all graphs from scratch and resets the translation and the scale matrix.
     * */
    protected boolean calGraph() {
        boolean needZoomTip = false;
        // The translation is cleared first because calGraph(idx) converts label positions using
        // trX and trY; the matrix is reset afterwards so it matches the freshly computed,
        // untranslated points.
        trY = 0;
        trX = 0;
        // calGraph(i) is evaluated before needZoomTip, so every formula is recomputed even after
        // an earlier one has asked for the zoom tip.
        for(int i=0;i<mFuncNum; i++)
            if(calGraph(i) || needZoomTip)
                needZoomTip = true;
        CalculatorGraphActivity act = (CalculatorGraphActivity)mContext;
        if(act!=null)
            act.setWarnTextView(needZoomTip);
        mScaleMatrix.set(oriMatrix);
        Log.d("gragh", "after set ,mScaleMatrix = "+mScaleMatrix.toShortString());
        return needZoomTip;
    }
    /**
     * Clears the formula's points and resamples the full width, from x1 to 50 px past the
     * activity's ideal maximum, starting at index 0. If the activity lookup throws before
     * sampling, the count stays 0 and false is returned.
     */
    protected boolean calGraph(int idx) {  //Calculate the curve function, and fill the mPts points of graphs
        boolean needZoomTip = false;
        mPtsCnt[idx] = 0;
        mMaxXIdx[idx] = mMinXIdx[idx] = 0;
        try{
            CalculatorGraphActivity mContext = (CalculatorGraphActivity)this.mContext;
            xend = mContext.getIdealPosMax(0) + 2*xstep;
            boolean zoom = calGraph(idx, this.x1+this.trX, this.xend+this.trX, 0);
            if(zoom||needZoomTip)
                needZoomTip = true;
        }catch(Throwable e) {
            e.printStackTrace();
        }
        return needZoomTip;
    }
    /**
     * Samples every 250 px (ten default steps) across the visible width, plus the end point, to
     * find the range of function values; failing samples inside the loop are ignored. The bounds
     * start crossed at ±tooBigScreenCoor so the first good sample replaces both; if no sample
     * succeeds, both take the resource default.
     */
    protected void roughEstimateGraph(int idx){
        try{
            CalculatorGraphActivity mContext = (CalculatorGraphActivity)this.mContext;
            xend = mContext.getIdealPosMax(0);
            float curXstep = 10*xstep;
            // Init the four values used to transit from x to func(x)
            AxisLabelView tv1 = mContext.getSortedAxisAt(AxisDirect.X, 0);
            // Pixel-to-value mapping: with the first x label −4 at pixel 100 and xratio 25 px per
            // unit, pixel 350 maps to (350 − 100)/25 − 4 = 6.
            float xgap1 = tv1.getPos(AxisDirect.X) - this.trX; // position of the first X coor
            float xmin = tv1.getLabel();    // value of the first X coor
            float unit = mContext.getPosUnit(AxisDirect.X);  // unit pixel
            float xratio = unit/mContext.getLabelUnit(AxisDirect.X);
            
            // Init the values used to get the clamp bound of func(x)
            tv1 = mContext.getSortedAxisAt(AxisDirect.Y, 0);
            float ratio = mContext.getPosUnit(AxisDirect.Y)/mContext.getLabelUnit(AxisDirect.Y);
            float ygap1 = tv1.getPos(AxisDirect.Y)-this.ybias - this.trY;
            float ymin1 = tv1.getLabel();
            // Function value whose pixel y would reach TOOBIGSCREEN, made positive and padded by
            // 2; func clamps its results to this bound.
            this.tooBigScreenCoor = (this.TOOBIGSCREEN - ygap1)/ratio+ymin1;
            if(this.tooBigScreenCoor<0)
                this.tooBigScreenCoor = -this.tooBigScreenCoor;
            this.tooBigScreenCoor = 2+this.tooBigScreenCoor;
            
            ymins[idx] = tooBigScreenCoor;
            ymaxs[idx] = -tooBigScreenCoor;
            for(float x=x1; x<xend; x+=curXstep){
                float x1 = (x-xgap1)/xratio + xmin; // value at the displayed x coor
                try{
                    findMinmaxFunc(x1, idx);
                }catch(Throwable e){
                }
            }
            float x1 = (xend-xgap1)/xratio + xmin; // value at the displayed x coor
            findMinmaxFunc(x1, idx);
        }catch(Throwable e){
            e.printStackTrace();
        }
        if(ymins[idx]>ymaxs[idx])
            ymins[idx] = ymaxs[idx] = this.getResources().getInteger(R.integer.defaultBigGraphLabel);
    }
    /**
     * Samples formula idx from pixel x xsupstart to xsupend and appends segments from iStart,
     * rounded down to a multiple of four. It returns true when two steep jumps fall close
     * together, which asks the activity to suggest zooming in. The step shrinks from 25 to 5 px
     * when the slope angle changes sharply or its sign flips, and grows again on smooth stretches;
     * steep jumps either break the line or are drawn out to the screen edges.
     */
    protected boolean calGraph(int idx, float xsupstart, float xsupend, int iStart) {  //Calculate the curve function, and fill the mPts points of graphs
        Log.d("graph", "calGraph ("+idx+", "+xsupstart+", "+xsupend+", "+iStart+")");
        // Write limit of 5000 floats, lowered by four for each point that fails; the array keeps
        // four floats spare.
        int cnt = 5000/4*4; 
        int i = iStart/4*4;
        CalculatorGraphActivity mContext = null;
        boolean needZoomTip = false;
        try{
            mContext = (CalculatorGraphActivity)this.mContext;
            if(graphPts[idx]==null)
                graphPts[idx] = new float[5000/4*4+4];
            // Init the four values used to transit from x to func(x)
            AxisLabelView tv1 = mContext.getSortedAxisAt(AxisDirect.X, 0);
            float xgap1 = tv1.getPos(AxisDirect.X) - this.trX; // position of the first X coor
            float xmin = tv1.getLabel();    // value of the first X coor
            float unit = mContext.getPosUnit(AxisDirect.X);  // unit pixel
            float xratio = unit/mContext.getLabelUnit(AxisDirect.X);
            
            // Init the four values used to transit from func(x) to y
            tv1 = mContext.getSortedAxisAt(AxisDirect.Y, 0);
            // Value-to-pixel scale for y. Its sign follows the label unit, so a negative label
            // unit maps larger values to smaller pixel y.
            float ratio = mContext.getPosUnit(AxisDirect.Y)/mContext.getLabelUnit(AxisDirect.Y);
            // 5000 px, and kept at least 2 below TOOBIGSCREEN.
            this.TOOBIGYGAP = this.TOOBIGCOORDIGAP;
            if(this.TOOBIGYGAP>this.TOOBIGSCREEN-2)
                this.TOOBIGYGAP = this.TOOBIGSCREEN-2;
            float ygap1 = tv1.getPos(AxisDirect.Y)-this.ybias - this.trY;
            float ymin1 = tv1.getLabel();
            this.tooBigScreenCoor = (this.TOOBIGSCREEN - ygap1)/ratio+ymin1;
            if(this.tooBigScreenCoor<0)
                this.tooBigScreenCoor = -this.tooBigScreenCoor;
            this.tooBigScreenCoor = 2+this.tooBigScreenCoor;
            
            // repeat is true once a stored point also waits as the start of the next segment. k is
            // the previous slope. lastDramatic starts 250 px left of xsupstart, so the first steep
            // jump cannot trigger the zoom tip. x starts two default steps early so the slope
            // tests have history by the time xsupstart is reached.
            boolean repeat = false;
            float curXstep = smallGap;
            float k = UNUNIT_K;
            float lastDramatic = xsupstart-10*xstep;
            float x = xsupstart-2*xstep;
            // (endx, endy) is the point where a refined step goes back to the bigger one
            float endx = xsupstart;
            Float endy = null;
            // The point at xsupstart is evaluated up front and reused when the walk reaches it; if
            // that evaluation fails, sampling starts one step after xsupstart with no cached
            // point.
            try{
                float y = func((endx-xgap1)/xratio+xmin, idx);
                endy = (y-ymin1)*ratio + ygap1;
            }catch(Throwable e){
                x = xsupstart+curXstep;
            }
            Float startY = null;
            while(i<cnt && x<xsupend){
                boolean shouldJudge = true;
                try
                {
                    float y;
                    if(endy!=null)
                    {
                        // Within 1 px of endx the cached endy is reused instead of evaluating
                        // again.
                        if(x!=endx && !(x<endx+1 && x>endx-1))
                        {
                            y = ygap1 + ( func((x-xgap1)/xratio+xmin, idx) -ymin1 )*ratio;
                            // The curve left the range between startY and endy while refining
                            if(startY!=null)
                            {
                                if(endy>startY)
                                {
                                    if(y>endy || y<startY)
                                        lastDramatic = endx;
                                }else if(y<endy || y>startY)
                                    lastDramatic = endx;
                            }
                        }else
                        {
                            // Reached the end of the refined part, restore the bigger step
                            y = endy;
                            endy = null;
                            endx = xsupstart;
                            shouldJudge = false;
                            curXstep*=smallGap;
                            if(curXstep>xstep)
                                curXstep = xstep;
                            else
                                Log.d("graph", "reuse bigger xstep "+curXstep+" at i="+i+", idx="+idx);
                        }
                    }else
                        y = ygap1 + ( func((x-xgap1)/xratio+xmin, idx) -ymin1 )*ratio;
                    
                    // Slope tests run only after lookBackNum floats of this pass and only for a
                    // point that will join the previous one. graphPts[i-2] and graphPts[i-1] are
                    // the x and y of that previous point.
                    if(i>lookBackNum+iStart && repeat && shouldJudge){
                        float dy = y-graphPts[idx][i-1];
                        float newk = dy/(x-graphPts[idx][i-2]);
                        if(k*newk<0 && curXstep>smallGap){
                            // The slope changed its sign: retry with a smaller step
                            startY = graphPts[idx][i-1];
                            // Moves back to the previous x and advances by the smaller step, e.g.
                            // from previous x + 25 to previous x + 5.
                            x -= curXstep;
                            curXstep/=smallGap;
                            Log.d("graph", "use smaller xstep "+curXstep+" at i="+i+", idx="+idx);
                            x+=curXstep;
                            y = ygap1 + ( func((x-xgap1)/xratio+xmin, idx)  -ymin1 )*ratio;
                            dy = y-graphPts[idx][i-1];
                            newk = dy/(x-graphPts[idx][i-2]);
                        }
                        // A steep rise after a slope below 1. When the previous slope fell
                        // steeply, the previous pixel y was at most 0 and the new one is at least
                        // TOOBIGYGAP, the curve is drawn down to one edge and back from the other;
                        // otherwise the two points are left unjoined.
                        if(newk>tooBigKgap && k<1)
                        {
                            if(y>=TOOBIGYGAP&&graphPts[idx][i-1]<=0&&k<-tooBigKgap)
                            {
                                // Jump through infinity: draw to the screen edges
                                graphPts[idx][i++] = x;
                                graphPts[idx][i++] = -TOOBIGSCREEN;
                                graphPts[idx][i++] = x;
                                graphPts[idx][i++] = TOOBIGSCREEN;
                                newk = -TOOBIGSCREEN;
                                repeat = true;
                            }else
                            {
                                // Closes the pending segment on the previous point itself, a
                                // zero-length line, so the jump is not drawn; the current point
                                // then opens a fresh segment.
                                graphPts[idx][i] = graphPts[idx][i-2];
                                i++;
                                graphPts[idx][i] = graphPts[idx][i-2];
                                i++;
                                repeat = false;
                            }
                            // Two steep rises within 25 px ask for the zoom tip; steep falls use a
                            // 50 px window.
                            if(x>lastDramatic && x-lastDramatic<=smallGap*5)
                                needZoomTip = true;
                            lastDramatic = x;
                        }else
                        if(newk<-tooBigKgap && k>-1)
                        {
                            if(y<=0&&graphPts[idx][i-1]>TOOBIGYGAP&&k>tooBigKgap)
                            {
                                // Jump through infinity: draw to the screen edges
                                graphPts[idx][i++] = x;
                                graphPts[idx][i++] = TOOBIGSCREEN;
                                graphPts[idx][i++] = x;
                                graphPts[idx][i++] = -TOOBIGSCREEN;
                                newk = TOOBIGSCREEN;
                                repeat = true;
                            }
                            else{
                                graphPts[idx][i] = graphPts[idx][i-2];
                                i++;
                                graphPts[idx][i] = graphPts[idx][i-2];
                                i++;
                                repeat = false;
                            }
                            if(x>lastDramatic && x-lastDramatic<=2*smallGap*5)
                                needZoomTip = true;
                            lastDramatic = x;
                        }else
                        if(curXstep>smallGap)
                        {
                            // Change of slope angle. Above 0.08 rad, the stretch from the previous
                            // point is redone at the smaller step, and this point is cached as
                            // (endx, endy) where the larger step resumes.
                            dy = (float)(Math.atan(newk)-Math.atan(k));
                            if(dy>TOOBIGARCGAP || dy<-TOOBIGARCGAP) // Too big arc gap
                            {
                                endx = x;
                                endy = y;
                                startY = graphPts[idx][i-1];
                                x -= curXstep;
                                curXstep/=smallGap;
                                Log.d("graph", "use smaller xstep "+curXstep+" at i="+i+", idx="+idx);
                                x+=curXstep;
                                y = ygap1 + ( func((x-xgap1)/xratio+xmin, idx)  -ymin1 )*ratio;
                                dy = y-graphPts[idx][i-1];
                                newk = dy/(x-graphPts[idx][i-2]);
                            }
                        }
                        else if(x>endx)
                        {
                            if(dy<TOOBIGYGAP/smallGap&&dy>-TOOBIGYGAP/smallGap)
                            {
                                curXstep*=smallGap;
                                Log.d("graph", "use bigger xstep "+curXstep+" at i="+i+", idx="+idx);
                            }
                            else
                            {
                                dy = (float)(Math.atan(newk)-Math.atan(k));
                                if(dy<TOOSMALLARCGAP&&dy>-TOOSMALLARCGAP)
                                {
                                    curXstep*=smallGap;
                                    Log.d("graph", "use bigger xstep "+curXstep+" at i="+i+", idx="+idx);
                                }
                            }
                        }
                        k = newk;
                    }
                    
                    // Closes the pending segment, or opens the first one when nothing is pending.
                    graphPts[idx][i++] = x;
                    graphPts[idx][i++] = y;
                    if(i==2&&x>xsupstart+curXstep&&!repeat)
                    {
                        // Fill up the part before the first point with single pixel steps
                        k = UNUNIT_K;
                        endx = x;
                        endy = y;
                        startY = null;
                        try{
                            // Walks left one pixel at a time, for at most xstep − 1 pixels,
                            // storing each point twice so consecutive points form joined segments
                            // back to the first computed point.
                            for(int j=1; j<xstep; ++j)
                            {
                                x = endx-j;
                                y = ygap1 + ( func((x-xgap1)/xratio+xmin, idx) -ymin1 )*ratio;
                                graphPts[idx][i++] = x;
                                graphPts[idx][i++] = y;
                                graphPts[idx][i++] = x;
                                graphPts[idx][i++] = y;
                            }
                        }catch(Throwable e2){
                            // Stop filling at the first point that cannot be calculated
                        }
                        // Drops a trailing unpaired point, records the leftmost filled x, then
                        // reopens a segment at the first computed point so sampling continues to
                        // the right from there.
                        i = i/4*4;
                        if(i>=2&&graphPts[idx][i-2]<graphPts[idx][mMinXIdx[idx]])
                            mMinXIdx[idx] = i-2;
                        x = endx;
                        graphPts[idx][i++] = endx;
                        graphPts[idx][i++] = endy;
                        endy = null;
                    }
                    // Every point after the first one also starts the next line
                    if(repeat)
                    {
                        graphPts[idx][i++] = x;
                        graphPts[idx][i++] = y;
                    }
                    repeat = true;
                }catch(Throwable e){
                    // Cannot calculate here: go on with the default step
                    i = i/4*4;
                    // Rounding i drops the pending start point; each failure lowers the write
                    // limit by four floats and resets the step to 25 px.
                    cnt -= 4;
                    curXstep = xstep;
                    Log.d("graph", "use default xstep "+curXstep+" when cannot calcul at i="+i+", idx="+idx);
                    // When a line was being drawn and room remains, single-pixel points after the
                    // last step are tried up to the failed x, stopping at the first that fails, so
                    // the curve reaches as close to the undefined point as it can be computed.
                    if(repeat && i>=4)
                    {
                        i -= 2;
                        if(i+xstep*4<cnt)
                        {
                            x -= curXstep;
                            int j = 1;
                            try{
                                for(; j<curXstep; j++)
                                {
                                    float y = ygap1 + ( func((j+x-xgap1)/xratio+xmin, idx) -ymin1 )*ratio;
                                    graphPts[idx][i++] = j+x;
                                    graphPts[idx][i++] = y;
                                    graphPts[idx][i++] = j+x;
                                    graphPts[idx][i++] = y;
                                }
                            }catch(Throwable e2){
                                // Stop at the first point that cannot be calculated
                            }
                            if(j>1)
                                i = i/4*4-2;
                        }
                    }
                    // Cleared so the next computed point is not also duplicated as a segment
                    // start.
                    repeat = false;
                }
                x+=curXstep;
            }
        }catch(NullPointerException e){
            // Drops the points of this call
            i = iStart;
            e.printStackTrace();
        }catch(Throwable e){
            e.printStackTrace();
            if(mContext!=null)
                mContext.setWarnTextView(true);
        }
        
        // Only whole segments are counted, so a pending start point is dropped.
        mPtsCnt[idx] = i/4*4;
        if(mPtsCnt[idx]>2&&graphPts[idx][mPtsCnt[idx]-2]>graphPts[idx][mMaxXIdx[idx]])
            mMaxXIdx[idx] = mPtsCnt[idx]-2;
        // When this pass added enough floats and its lead-in lies left of xsupstart, the first
        // lookBackNum floats are collapsed onto the point at iStart + lookBackNum, so they draw
        // nothing over the existing curve.
        if(mPtsCnt[idx]-iStart>lookBackNum+2){
            int cut = lookBackNum;
            if(graphPts[idx][iStart+cut]<=xsupstart&&graphPts[idx][iStart]<graphPts[idx][iStart+cut]){
                for(int t=0;t<cut-1;t+=2)
                {
                    graphPts[idx][iStart+t] = graphPts[idx][iStart+cut]; 
                    graphPts[idx][iStart+t+1] = graphPts[idx][iStart+cut+1];
                }
            }
        }
        Log.d("graph", "calGraph finished, mPtsCnt = "+mPtsCnt[idx]+" :"+graphPts[idx][iStart]+" ~ "+(mPtsCnt[idx]>2?graphPts[idx][mPtsCnt[idx]-2]:"null"));
        return needZoomTip;
    }
    /**
     * Pans the stored points through the matrix, then keeps them bounded: more than 1000 floats in
     * the first formula triggers a full recalculation, and a vertical offset beyond three times
     * the ideal y maximum is folded into the stored y values. Each formula then gets samples for
     * the strip exposed horizontally.
     */
    protected void translateGraph(float distanceX, float distanceY) {
        if(graphPts[0]==null)
            return;
        trX += distanceX;
        trY += distanceY;
        mScaleMatrix.postTranslate(distanceX, distanceY);
        try{
            if(mPtsCnt[0]>1000)
            {
                Log.d("graph", "ptsCnt="+mPtsCnt[0]+", too big, recalGraph");
                Stats.doActionEvent("drawgraph", "translate too much: mPtsCnt[0]="+mPtsCnt[0]+", trX = "+trX+", trY = "+trY);
                calGraph();
                return;
            }
            CalculatorGraphActivity act = (CalculatorGraphActivity)mContext;
            if(Math.abs(trY)>act.getIdealPosMax(1)*3)
            {
                Log.d("graph", "adjust y with trY = "+trY);
                Stats.doActionEvent("drawgraph", "translate y too much: trX="+trX+", trY="+trY);
                for(int i=0;i<mFuncNum;i++){
                    adjustGraphY(i);
                }
                // Once trY is folded into the points, the matrix gives up the same translation so
                // the picture does not jump.
                mScaleMatrix.postTranslate(0, -trY);
                trY = 0;
            }
        }catch(Throwable e)
        { 
            e.printStackTrace();
            trY = 0;
        }
        
        for(int i=0;i<mFuncNum;i++){
            supGraphX(distanceX, i);
        }
    }
    protected void adjustGraphY(int idx){
        // Moves all y values by trY, except the ones at the screen edges
        int i = 1;
        while(i<mPtsCnt[idx]){
            // Odd indexes hold y values; the ±TOOBIGSCREEN edge markers are skipped so they stay
            // off screen.
            if(isInfScreen(graphPts[idx][i]))
            {
                Log.d("graph", "inf y at i="+i+", idx="+idx);
                i+=2;
                continue;
            }
            graphPts[idx][i] += trY;
            i+=2;
        }
    }
    /**
     * Appends the points for the part of the screen uncovered by a horizontal move.
     * */
    protected void supGraphX(float distanceX, int idx) {
        int nowPts = mPtsCnt[idx];
        float xsupstart, xsupend;
        Float supendY = null;
        if(distanceX<0){
            // trX already includes distanceX, so this is the old right edge in the stored frame.
            // Example: xend 1000, trX −30 after a −10 px drag gives 1020 to 1030; if the rightmost
            // stored x is 1025, the strip becomes 1025 to 1051, widened to xstep + 1 px.
            xsupstart = xend-trX+distanceX;
            if(graphPts[idx][mMaxXIdx[idx]]>xsupstart-xstep) xsupstart = graphPts[idx][mMaxXIdx[idx]];
            xsupend = xend-trX;
            if(xsupend<xsupstart)
                return;
            else if(xsupend-xsupstart<=xstep)
                xsupend = xsupstart+xstep+1;
        }
        else{
            // Dragging right exposes the left edge. When the leftmost stored point is within one
            // step of the strip, the strip ends there and that point's y is kept for joining; a
            // short strip is widened leftwards to 2*xstep − 1 px.
            xsupstart = x1 - trX ;
            xsupend = x1 - trX + distanceX;
            if(graphPts[idx][mMinXIdx[idx]]<xsupend+xstep){
                xsupend = graphPts[idx][mMinXIdx[idx]];
                supendY = graphPts[idx][mMinXIdx[idx]+1];
            }
            if(xsupend<xsupstart)
                return;
            else if(xsupend-xsupstart<=xstep)
                xsupstart = xsupend-xstep-xstep+1;
        }
        // New samples are appended after the existing ones, so left and right strips share one
        // array in no x order, and mMinXIdx and mMaxXIdx track the ends.
        calGraph(idx, xsupstart, xsupend, nowPts);
        if(distanceX<0){
            if(mPtsCnt[idx]>=2 && graphPts[idx][mPtsCnt[idx]-2]>graphPts[idx][mMaxXIdx[idx]])
                mMaxXIdx[idx] = mPtsCnt[idx]-2;
        }else
        if(mPtsCnt[idx]>nowPts){
            // Joins the new samples to the old leftmost point only when their last point moved
            // right (or fewer than four floats were added) and lies within one step left of it.
            if(supendY!=null&&(mPtsCnt[idx]-nowPts<4||graphPts[idx][mPtsCnt[idx]-2]>graphPts[idx][mPtsCnt[idx]-4]
                    )){
                float xgap = xsupend-graphPts[idx][mPtsCnt[idx]-2];
                if(xgap<=xstep&&xgap>=0)
                {
                    // Connect the new points to the first point of the old graph
                    graphPts[idx][mPtsCnt[idx]] = graphPts[idx][mPtsCnt[idx]-2];
                    graphPts[idx][mPtsCnt[idx]+1] = graphPts[idx][mPtsCnt[idx]-1];
                    graphPts[idx][mPtsCnt[idx]+2] = xsupend;
                    graphPts[idx][mPtsCnt[idx]+3] = supendY.floatValue();
                    
                    Log.d("graph", "sup point at "+mPtsCnt[idx]+" : "+graphPts[idx][mPtsCnt[idx]]+","+
                            graphPts[idx][mPtsCnt[idx]+1]+","+graphPts[idx][mPtsCnt[idx]+2]+","+graphPts[idx][mPtsCnt[idx]+3]);
                    mPtsCnt[idx] += 4;
                }
            }
            if(graphPts[idx][nowPts]<graphPts[idx][mMinXIdx[idx]])
                mMinXIdx[idx] = nowPts;
        }
    }
    /**
     * On the first call, runs init, chooses an initial y zoom and computes all curves; later calls
     * compute only formulas that have no points yet. The warning text and the zero-axis placement
     * are updated only when the activity was looked up during this call.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean isFirst = false;
        if(mFuncNum<=0){
            init();
            isFirst = true;
        }
        boolean needZoomTip = false;
        CalculatorGraphActivity act = null;
     if(isFirst) {
        try{
            act = (CalculatorGraphActivity)mContext;
            int zoomTimes = 1; 
            AxisDirect d = AxisDirect.Y;
            // The labels start from −4 in steps of 2, negated for y; tmpMax and tmpMin form the
            // initial band ±labelMax.
            float labelMax = 0, labelMin = -4, labelUnit = 2, tmpMax, tmpMin;
            act.setLabelMin(labelMin, 8);
            act.setLabelUnit(labelUnit, -labelUnit);
            labelUnit = act.getLabelUnit(d);
            labelMax = -labelUnit*act.getAxisCnt(d)/4;
            tmpMax = labelMax;
            tmpMin = -labelMax;
            int i;
            for(i=0;i<mFuncNum;i++)
                roughEstimateGraph(i);
            // Zoom out until every graph reaches the visible range
            for(i=0;i<mFuncNum;i++){
                // The band grows by the next power of two above the ratio: tmpMax 4 and a minimum
                // of 20 give log2(5) ≈ 2.32, so 2^3 = 8 and tmpMax becomes 32. Each formula is
                // tested against the band already grown for earlier ones.
                if(ymins[i]>tmpMax){
                    zoomTimes = 1<<(((int)(Math.log(ymins[i]/tmpMax)/Math.log(2))+1));
                    tmpMax*=zoomTimes;
                    tmpMin*=zoomTimes;
                }else if(ymaxs[i]<tmpMin){
                    // A maximum of −10 below tmpMin −4 gives log2(2.5) ≈ 1.32, so 2^2 = 4 and
                    // tmpMin becomes −16.
                    zoomTimes = 1<<(((int)(Math.log(ymaxs[i]/tmpMin)/Math.log(2))+1));
                    tmpMax*=zoomTimes;
                    tmpMin*=zoomTimes;
                }
            }
            // The zoom of every step together
            zoomTimes = (int)(tmpMax/labelMax);
            if(zoomTimes>1){
                act.zoomLabelUnit(zoomTimes);
                labelUnit = act.getLabelUnit(d);
                labelMax = act.getAxisCnt(d)/4*-labelUnit; 
                act.setLabelMin(AxisDirect.Y, labelMax);
                act.setLabelMin(AxisDirect.X, act.getAxisCnt(AxisDirect.X)/4*labelUnit);
                Log.d("gragh", "init scale zoomTimes = "+zoomTimes+", maxAxisY = "+labelMax);
            }
            act.initAxises();

            needZoomTip = calGraph();
        }catch(Throwable e){
            e.printStackTrace();
        }
      }else{
        // Translating or zooming...
        for(int i=0;i<mFuncNum;i++){
            if(graphPts[i]==null)
            {
                if(calGraph(i)||needZoomTip)
                    needZoomTip = true;
                act = (CalculatorGraphActivity)mContext;
            }
        }
    }
        // drawLines reads mPtsCnt floats, four per segment, through the accumulated matrix.
        int saveCount = canvas.save();
        canvas.concat(mScaleMatrix);
        for(int i=0;i<mFuncNum;i++){
            if(graphPts[i]!=null)
                canvas.drawLines(graphPts[i], 0, mPtsCnt[i], linePaint[i]);
        }
        
        canvas.restoreToCount(saveCount);
        if(act!=null)
        {
            act.setWarnTextView(needZoomTip);
            try{
                moveZero(act);
            }catch(Throwable e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Shifts one label along d by diffXY pixels; a null label is skipped.
     */
    protected void moveD(AxisDirect d, AxisLabelView tv1, float diffXY) {
        if(tv1!=null){
            float xy = tv1.getPos(d);
            xy += diffXY;
            tv1.setPos(d, xy);
        }
    }
    // Moves each axis to the zero position of the other direction, kept inside the ideal bounds
    protected void moveZero(CalculatorGraphActivity act) throws Exception{
        for(int dim=0; dim<=1; ++dim)
        {
            AxisDirect d = CalculatorGraphActivity.int2AxisDirect(dim);
            int baseIdx = act.getAxisCnt(d)/2;
            AxisLabelView tv = act.getSortedAxisAt(d, baseIdx);
            float unit = act.getPosUnit(d);
            float labelUnit = act.getLabelUnit(d);
            // Pixel position of value zero along d: label 4 at pixel 300 with 50 px per label unit
            // of 2 gives 300 − 4*50/2 = 200. It is clamped to the ideal bounds, and the flags
            // record which bound was used.
            float dimMin = tv.getPos(d)- tv.getLabel()*unit/labelUnit;
            int bInf = 0, bSup = 0;
            if(dimMin < act.getIdealPosMin(dim)){
                dimMin = act.getIdealPosMin(dim);
                bInf = 1;
            }else if(dimMin>act.getIdealPosMax(dim)){
                dimMin = act.getIdealPosMax(dim);
                bSup = 1;
            }
            // All labels of the other direction are placed on this line.
            for(AxisLabelView tvi : act.getAxisArray(1-dim)){
                tvi.setPos(d, dimMin);
                tvi.setAdjustHBound(bInf);
                tvi.setAdjustVBound(bSup);
            }
        }
    }
    /**
     * Moves every axis label with the drag, re-places the zero axes, then pans the curves.
     */
    @Override
    public void translate(float distanceX, float distanceY) {
        super.translate(distanceX, distanceY);
        Log.d("graph", "translate("+distanceX+", "+distanceY+")");
        // Move the X,Y coordinates ruler, x number 
        try{
            CalculatorGraphActivity act = (CalculatorGraphActivity)mContext;
            AxisDirect d = AxisDirect.Y;
            for(int i=0;i<act.getAxisCnt(d);i++)
            {
                AxisLabelView tv = act.getAxisAt(d, i);
                moveD(AxisLabelView.AxisDirect.Y, tv, distanceY);
            }
            d = AxisDirect.X;
            for(int i=0;i<act.getAxisCnt(d);i++)
            {
                AxisLabelView tv = act.getAxisAt(d, i);
                moveD(AxisLabelView.AxisDirect.X, tv, distanceX);
            }
            moveZero(act);
            act.examineAxisVisibility();
            
        }catch(Throwable e){
            e.printStackTrace();
        }
        // Move the graph
        translateGraph(distanceX, distanceY);
    }
    /**
     * Scales a label's distance from the focus: focus 100, label 300 and scale 1.5 give 400.
     */
    protected void scaleD(AxisDirect d, AxisLabelView tv1, float myXY,
            float scale) throws Exception{
        if(tv1!=null){
            float xy = tv1.getPos(d);
            xy = myXY+(xy-myXY)*scale;
            tv1.setPos(d, xy);
        }
    }
    /**
     * After the labels are scaled about the focus, keeps their spacing near the activity's ideal
     * unit: above twice that unit the labels are interleaved half a label unit apart, below it
     * every other label moves outward, and a spacing of zero or less resets the axes. Only the y
     * pass recomputes the curves, and only when labels changed, so one scale call recalculates
     * once after both axes.
     */
    protected void dealScale(AxisDirect d, float myXY, float scale) throws Exception{
        boolean needReCalGraph = true;
        CalculatorGraphActivity act = (CalculatorGraphActivity)mContext;
        AxisLabelView tv1; 
        float maxxy, step1, xy;
        Float step2;
        float unit = act.getPosUnit(d)*scale;
        for(AxisLabelView tvi : act.getAxisArray(d)){
            scaleD( d, tvi, myXY, scale);
        }
        int scaleLevel = 2;
        float scaleThreshold = act.getIdealPosUnit();
        float xmin, labelUnit = act.getLabelUnit(d);
        Log.d("graph", "scale at "+d+" with unit="+unit+", scale="+scale+", labelUnit="+labelUnit+
                " where min="+act.getMinAxisIdx(d));
        if(((labelUnit>TOOSMALLUNIT)||(labelUnit<-TOOSMALLUNIT))&&
                unit>scaleLevel*scaleThreshold)
        {
            Stats.doActionEvent("drawgraph", "scale in at "+d+" with unit="+unit+", scale="+scale+", labelUnit="+labelUnit);
            // With 8 labels, baseIdx1 is 2, baseIdx2 is 5 and scope is 2: labels 0 and 1 move half
            // a new step right of labels 2 and 3, and labels 6 and 7 half a step right of 4 and 5,
            // valued xmin + 2.5, 3.5, 4.5 and 5.5 label units.
            unit /= scaleLevel;
            int baseIdx1 = (act.getAxisCnt(d)+1)/4;
            int baseIdx2 = (act.getAxisCnt(d)*3-3)/4;
            int scope = act.getAxisCnt(d)/4;
            step1 = act.getSortedAxisAt(d, scope).getPos(d)-act.getSortedAxisAt(d, 0).getPos(d)+unit;
           
            xmin = act.getSortedAxisAt(d, 0).getLabel();
            float newLabel = xmin+(scope+0.5f)*labelUnit;
            for(int i=0;i<baseIdx1;i++)
            {
                tv1 = act.getSortedAxisAt(d, i);
                xy = tv1.getPos(d);
                
                tv1.setPos(d, xy+step1);
                tv1.setText(newLabel);
                newLabel += labelUnit;
            }

            maxxy = act.getSortedAxisAt(d, baseIdx1).getPos(d)+step1;
            step2 = null;
            for(int i=baseIdx2+1;i<act.getAxisCnt(d);i++)
            {
                tv1 = act.getSortedAxisAt(d, i);
                xy = tv1.getPos(d);
                tv1.setText(newLabel);
                if(step2==null)
                    step2 = xy-maxxy;
                tv1.setPos(d, xy-step2);
                newLabel += labelUnit;
            }
            
            // Re-sorted so index order matches screen order again.
            Arrays.sort(act.getAxisArray(d), 0, act.getAxisCnt(d), axisComparator);
            act.setMinAxisIdx(d, 0);
            act.scaleLabelUnit(d, scaleLevel);
        }else
        if(unit>0&&unit<scaleThreshold){
            Stats.doActionEvent("drawgraph", "scale out at "+d+" with unit="+unit+", scale="+scale+", labelUnit="+labelUnit);
            unit *= scaleLevel;
            int i=0, axisCnt = act.getAxisCnt(d), 
                    baseIdx2 = (axisCnt-1)/2*2, scope = axisCnt/2;
            
            tv1 = act.getSortedAxisAt(d, 0);
            xmin = tv1.getLabel();
            labelUnit = act.getLabelUnit(d)*scaleLevel;
            float newLabel = xmin-labelUnit;
            xy = tv1.getPos(d)-unit;
            xmin = act.getSortedAxisAt(d, i).getLabel();
            // r is the fractional part of the first label over the doubled label unit. Near zero,
            // the odd-indexed labels move and the even ones stay; otherwise the even ones move and
            // the new values shift by half a doubled unit.
            float r = xmin/labelUnit;
            r -= (int)r;
            if(r<0.1&&r>-0.1)
                i = 1-i;
            else
                newLabel += labelUnit/2;
            
            for(; i<scope; i+=2)
            {
                tv1 = act.getSortedAxisAt(d, i);
                tv1.setPos(d, xy);
                tv1.setText(newLabel);
                
                xy -= unit;
                newLabel -= labelUnit;
            }
            
            tv1 = act.getSortedAxisAt(d, baseIdx2);
            xmin = tv1.getLabel();
            newLabel = xmin + labelUnit + ((i%2==0)?(labelUnit>0?labelUnit/2:-labelUnit/2):0);
            xy = tv1.getPos(d)+unit;
            for(; i<axisCnt; i+=2)
            {
                tv1 = act.getSortedAxisAt(d, i);
                tv1.setPos(d, xy);
                tv1.setText(newLabel);
                
                xy += unit;
                newLabel += labelUnit;
            }
            Arrays.sort(act.getAxisArray(d), 0, axisCnt, axisComparator);
            act.setMinAxisIdx(d, 0);
            act.scaleLabelUnit(d, 1f/scaleLevel);
        }else 
        if(unit<=0)
        {
            Stats.doActionEvent("drawgraph", "scale error at "+d+" with unit="+unit+", scale="+scale+", labelUnit="+labelUnit);
            act.initAxises();
        }else
            needReCalGraph = false;
        act.refreshPosUnit(d);
        act.examineAxisVisibility(d);
        moveZero(act);
        if(needReCalGraph && d==AxisLabelView.AxisDirect.Y)
        {
            calGraph();
        }
        act.printAxisDebug(d, 0);
        act.invalidateAllViews();
    }
    /**
     * Ignored until curves exist. The matrix zooms the stored points about the focus immediately;
     * dealScale then adjusts the labels and may recompute the points, which resets the matrix.
     */
    @Override
    public synchronized void scale(float scale, float focusX, float focusY) { // focusX and focusY for center
        if(graphPts[0]==null)
            return;
        super.scale(scale, focusX, focusY);
        float myX = focusX, myY = focusY;
                mScaleMatrix.postScale(scale, scale, focusX, focusY);
                    Log.d("gragh", "after "+scale+", "+focusX+", "+focusY+", mScaleMatrix = "+mScaleMatrix.toShortString());
            
        try{
            dealScale(AxisDirect.X, myX, xfactor*scale);
            dealScale(AxisDirect.Y, myY, yfactor*scale);
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * Keeps the zero axes and label visibility in step with the animated move.
     */
    @Override
    public void animateTo(float scaleFrom, float scaleTo, float xFrom, float xTo, float yFrom, float yTo, int duration) {
        super.animateTo(scaleFrom, scaleTo, xFrom, xTo, yFrom, yTo, duration);
        try{
            CalculatorGraphActivity act = (CalculatorGraphActivity)mContext;
            moveZero(act);
            act.examineAxisVisibility();
        }catch(Throwable e){
            e.printStackTrace();
        }
    }
    /**
     * Only clears the superclass's scrolling flag; nothing is recomputed.
     */
    @Override
    protected void onDragEnd() {
        mIsScrolling = false;
    }
    
    /**
     * Recomputes every curve and resets the translation and the matrix.
     */
    @Override
    public void adjustImage() {
       calGraph();
    }
}
