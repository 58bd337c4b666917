/*
 * Draws one axis gridline with a tick and a number label, and moves itself within its parent by
 * setting a margin so the line sits at a given coordinate. In HORIZONTAL_MODE the dashed line runs
 * across the view's vertical middle, the top margin places it at mPositionY, and mPositionX sets
 * the tick position and the measured width. VERTICAL_MODE swaps the roles of the two coordinates.
 * Setters store the position and then either re-measure or re-apply the margin, depending on the
 * mode. A one-shot global-layout listener applies the first margin and shows the view once it has
 * a real size.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

public class AxisLabelView extends View {

    /**
     * Sizes are raw pixels, since setTextSize and the draw calls take pixel values.
     */
    private static final int TEXT_SIZE = 34;
    private static final int DOT_SIZE = 10;
    private static final int MARGIN_Y = 10;
    private static final int MARGIN_X = 10;
    private static final int TEXT_MARGIN = 2;
    private static final int LINE_WIDTH = 1;

    public static enum AxisDirect{
        X, Y
    };

    public static final int HORIZONTAL_MODE = 0x100; //Y方向显示
    public static final int VERTICAL_MODE = 0x101;

    private Paint linePaint = null, dotPaint = null,textPaint = null;
    private float mPositionX,mPositionY;
    private String mText = "UNINIT";
    private float mTextValue = Float.NaN;

    private boolean mAdjustHBound = false;
    private boolean mAdjustVBound = false;

    private int mDirectionMode = HORIZONTAL_MODE;

    public AxisLabelView(Context context) {
        this(context, null);
    }

    public AxisLabelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
        addLayoutMonitor();
    }

    private void addLayoutMonitor() {
        // The listener returns early while either size is zero, so it stays registered until a
        // layout gives the view a real size; after that it removes itself, and setDirectionMode
        // registers a fresh one.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                if (getWidth() == 0 || getHeight() == 0) {
                    return;
                }
                refreshView();
                setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    private void initPaint() {
        linePaint = new Paint();
        linePaint.setColor(0xFFDDDDDD);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(LINE_WIDTH);
        linePaint.setPathEffect(new DashPathEffect(new float[]{5, 5, 5, 5}, 1));

        dotPaint = new Paint();
        dotPaint.setColor(0xFF222222);
        dotPaint.setStrokeWidth(3);
        dotPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(0xFF222222);
        textPaint.setTextSize(TEXT_SIZE);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    protected void refreshView() {
        if (getWidth() == 0||getHeight()==0) {
            return;
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            // Centres the view on the coordinate: with mPositionY 200 and height 40, the top
            // margin is 180, so the line drawn at y 20 inside the view lands at 200 in the parent.
            if (mDirectionMode == HORIZONTAL_MODE) {
                float leftM = mPositionY - getHeight()/2;
                ((ViewGroup.MarginLayoutParams) lp).setMargins(0, (int) (leftM), 0, 0);
            } else if (mDirectionMode == VERTICAL_MODE) {
                float leftM = mPositionX - getWidth()/2;
                ((ViewGroup.MarginLayoutParams) lp).setMargins((int)(leftM), 0, 0, 0);
            }
            // The margin only takes effect once the layout params are set back, which also
            // requests a new layout.
            setLayoutParams(lp);
        }
    }

    public void setAdjustHBound(int descBound){
        if (descBound!=0) {
            mAdjustHBound = true;
        }else{
            mAdjustHBound = false;
        }
    }

    public void setAdjustVBound(int descBound) {
        if (descBound!=0) {
            mAdjustVBound = true;
        }else{
            mAdjustVBound = false;
        }
    }

    @Override
    public float getX() {
        return mPositionX;
    }

    @Override
    public void setX(float x) {
        mPositionX = x;
        // In horizontal mode x feeds onMeasure's width, so a re-measure is needed; in vertical
        // mode x is the line's place, which is set by the left margin.
        if(mDirectionMode == HORIZONTAL_MODE){
            requestLayout();
        }else if(mDirectionMode == VERTICAL_MODE){
            refreshView();
        }
    }

    public float getY() {
        return mPositionY;
    }

    public Float getPos(AxisDirect direction){
        // A null direction throws NullPointerException at the switch; each enum constant sets pos,
        // so a non-null direction never returns null.
        Float pos = null;
        switch (direction){
            case X:
                pos = this.getX();
                break;
            case Y:
                pos = this.getY();
                break;
        }
        return pos;
    }

    public float getLabel() {
        return mTextValue;
    }

    public void setPos(AxisDirect direction,float pos){
        switch (direction){
            case X:
                this.setX(pos);
                break;
            case Y:
                this.setY(pos);
                break;
        }
    }

    @Override
    public void setY(float y) {
        // Mirror of setX: in horizontal mode y sets the top margin, and in vertical mode y feeds
        // the measured height.
        mPositionY = y;
        if(mDirectionMode == HORIZONTAL_MODE){
            refreshView();
        }else if(mDirectionMode == VERTICAL_MODE){
            requestLayout();
        }
    }

    public void setText(String str) {
        // Non-numeric text makes parseFloat throw NumberFormatException after mText has already
        // been replaced and before any re-layout.
        mText = str;
        mTextValue = Float.parseFloat(str);
        requestLayout();
    }

    public void setText(float i,String pattern) {
        mTextValue = i;
        // The pattern must accept a float argument, such as "%.2f"; a "%d" pattern throws
        // IllegalFormatConversionException.
        mText = String.format(pattern, i);
        requestLayout();
    }

    /**
     * Keeps four significant digits and strips trailing zeros and a dangling point. 2.5f gives
     * "2.500" then "2.5", and 0f gives "0" as onDraw's axis marker. A value in exponent form, such
     * as "1.000e+10", stays as it is. Formatting uses the default locale, so where the decimal
     * mark is not "." nothing is trimmed.
     */
    public void setText(float f) {
        mTextValue = f;
        String pattern = "%.4g";
        mText = String.format(pattern, f);
        // The dot keeps integer zeros safe: "100.0" loses its last zero, the loop stops at ".",
        // and that dot is then dropped, giving "100". len tracks the current length so each
        // substring cuts one character.
        if (mText.contains(".") && !mText.contains("e")) {
            int len = mText.length();
            while(mText.endsWith("0")){
                mText = mText.substring(0,--len);
            }
            if(mText.endsWith(".")){
                mText = mText.substring(0,--len);
            }
        }
        requestLayout();
    }

    public void setText(int i,String pattern) {
        mTextValue = i;
        // The pattern must accept an integer argument; a float pattern such as "%.2f" throws
        // IllegalFormatConversionException.
        mText = String.format(pattern, i);
        requestLayout();
    }

    public void setText(int i) {
        setText(i, "%d");
    }

    public void setDirectionMode(int directionMode){
        // Setting the current mode again, or a value other than the two constants, changes
        // nothing. A change hides the view until the new listener has re-applied the margin for
        // the new mode.
        if(mDirectionMode != directionMode &&
                (directionMode ==HORIZONTAL_MODE || directionMode ==VERTICAL_MODE)){
            setVisibility(View.GONE);
            mDirectionMode = directionMode;
            addLayoutMonitor();
            requestLayout();
        }
    }

    public void setDirectionMode(AxisDirect direction){
        switch (direction){
            // An X-axis label marks an x coordinate with a vertical line, so it uses
            // VERTICAL_MODE; a Y label uses a horizontal line.
            case X:
                setDirectionMode(VERTICAL_MODE);
                break;
            case Y:
                setDirectionMode(HORIZONTAL_MODE);
                break;
        }
    }

    public int getDirectionMode(int directionMode){
        return mDirectionMode;
    }

    public boolean isDirectionMode(AxisDirect direction){
        boolean is = false;
        // Any mode other than HORIZONTAL_MODE counts as vertical; the setter's guard keeps the
        // field to the two constants.
        if(mDirectionMode == HORIZONTAL_MODE){
            if(direction == AxisDirect.Y){
                is = true;
            }
        }else{
            if(direction == AxisDirect.X){
                is = true;
            }
        }
        return is;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        int width = getWidth();

        Paint.FontMetrics fontx =textPaint.getFontMetrics();
        // The baseline fontH/2 + height/2 - bottom centres the full font box on the line.
        float fontH = fontx.bottom - fontx.top;
        Rect r = new Rect();
        if(mText != null) {
            textPaint.getTextBounds(mText, 0, mText.length(), r);
        }
        if(mDirectionMode == HORIZONTAL_MODE) {
            //水平直线
            Path linePath = new Path();
            linePath.moveTo(0, height / 2);
            linePath.lineTo(width, height / 2);
            canvas.drawPath(linePath,linePaint);
            canvas.drawLine(mPositionX-DOT_SIZE, height / 2, mPositionX, height / 2, dotPaint);
            // With mAdjustHBound set, the text starts r.width() to the right of the tick.
            // Otherwise it ends left of the tick: a 40 px wide label starts at mPositionX - 62.
            int offset = mAdjustHBound? r.width():-(r.width()+MARGIN_Y+DOT_SIZE+TEXT_MARGIN);
            canvas.drawText(mText, mPositionX + offset, fontH / 2 + height / 2 - fontx.bottom, textPaint);
            // A "0" label marks the axis itself, so a solid line is drawn over the dashed one.
            if(mText.equals("0")){
                canvas.drawLine(0, height / 2, width, height / 2, dotPaint);
            }
        }else if(mDirectionMode == VERTICAL_MODE){
            //竖直直线
            Path linePath = new Path();
            linePath.moveTo(width / 2,0);
            linePath.lineTo(width / 2,height);
            canvas.drawPath(linePath,linePaint);
            canvas.drawLine(width / 2,mPositionY-DOT_SIZE, width / 2,mPositionY, dotPaint);
            // By default the baseline sits MARGIN_X below the tick plus the font ascent (top is
            // negative), so the whole text hangs below the tick; mAdjustVBound lifts it above the
            // tick instead. In both cases the text is centred on the line.
            canvas.drawText(mText, width / 2 - r.width() / 2, mPositionY + (mAdjustVBound?(-MARGIN_X - MARGIN_Y - DOT_SIZE - r.height() *2-fontx.bottom-TEXT_MARGIN) :( MARGIN_X-fontx.top)), textPaint);
            if(mText.equals("0")){
                canvas.drawLine(width / 2, 0,width / 2,height, dotPaint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int width = widthSize;
        int height = heightSize;

        Rect r = null;
        // Any width mode other than EXACTLY, including AT_MOST, takes the width from content and
        // does not cap it at the spec size.
        switch (widthMode) {
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            default:
                r = new Rect();
                if(mText != null) {
                    textPaint.getTextBounds(mText, 0, mText.length(), r);
                }
                if(mDirectionMode == HORIZONTAL_MODE) {
                    //水平
                    width = (int) mPositionX;
                } else if(mDirectionMode == VERTICAL_MODE) {
                    //竖直
                    width = Math.max(r.width()+TEXT_MARGIN*2, 1);
                }
                break;
        }

        Paint.FontMetrics fontx = null;
        int fontH = 0;
        switch (heightMode) {
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            default:
                fontx = textPaint.getFontMetrics();
                fontH = (int) (fontx.bottom-fontx.top);
                if(mDirectionMode == HORIZONTAL_MODE) {
                    //水平
                    height = fontH;
                } else if(mDirectionMode == VERTICAL_MODE) {
                    //竖直
                    height = (int) (mPositionY + fontH + MARGIN_X+1);
                }
                break;
        }

        this.setMeasuredDimension(width, height);
    }
}
