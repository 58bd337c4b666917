/*
 * Routes touch input to a pinch detector or a drag detector and turns their callbacks into scale,
 * translate and adjustImage calls. In this class scale and translate only invalidate, and the
 * other hooks have empty bodies. A time stamp taken when a pinch ends keeps the finger that is
 * left on screen going to the pinch detector for a short gap. This stops it from being read as a
 * drag. When a drag ends, adjustImage runs, the same as after a pinch.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import com.youdao.calculator.R;

public class ScaleView extends View {
    /**
     * Duration in milliseconds, used when layoutImageCenter is called with a fill flag or with no
     * arguments.
     */
    protected static final int DEFAULT_ANIMAT_DURATION = 500;
    protected static float[] matrixValues = new float[9];

    protected ScaleGestureDetector mScaleDetector;
    protected GestureDetector mDragDetector;
    protected AnimationSet mAnimSet;
    protected final Transformation mTransformation = new Transformation();

    protected boolean mIsScrolling = false;
    protected long scaleEndTime = -1;
    protected boolean mFillWindow = true;
    public ScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mScaleDetector = new ScaleGestureDetector(getContext(),
                new ScaleListener());
        mDragDetector = new GestureDetector(getContext(), new DragListener());
    }

    public ScaleView(Context context) {
        this(context, null);
    }

    public void animateTo(float startScale,float endScale,float startX,float endX,float startY,float endY,int duration){
    }
    public void scaleAnimAt(float newScale,float pivotX,float pivotY,int duration){
    }
    public void animateTo(float newScale,float x,float y,int duration){
    }
    public void translateAnimTo(float fromX,float toX,float fromY,float toY,int duration){
    }
    public void translateAnimTo(float toX,float toY,int duration){
    }
    public void translateTo(int xx,int yy){

    }

    public void translate(float distanceX, float distanceY) {
        invalidate();
    }

    public void scale(float scale, float focusX, float focusY) {
        invalidate();
    }

    public void layoutImageCenter(boolean fillWindow){
        mFillWindow = fillWindow;
        layoutImageCenter(DEFAULT_ANIMAT_DURATION);
    }

    /**
     * Centres the content so it fills the window, with the default animation duration.
     */
    public void layoutImageCenter() {
        layoutImageCenter(true);
    }

    public void layoutImageCenter(int duration) {
    }

    public void adjustImage() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }

    protected class ScaleListener extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scale(detector.getScaleFactor(), detector.getFocusX(),
                    detector.getFocusY());
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // onTouchEvent compares against this time to decide whether the next events still
            // belong to the pinch.
            scaleEndTime = System.currentTimeMillis();
            adjustImage();
        }

    }

    protected class DragListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {
            mIsScrolling = true;
            translate(-distanceX, -distanceY);
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            // Consuming double taps keeps them from being treated as anything else; no action
            // follows.
            return true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // multi-finger events, and events arriving within the configured gap
        // after a scale gesture ended, go to the scale detector instead of dragging
        if (ev.getPointerCount() >= 2||ev.getAction()!= MotionEvent.ACTION_DOWN&&System.currentTimeMillis()-scaleEndTime<=getResources().getInteger(R.integer.TouchUp2to1FingerGap)) {
            mScaleDetector.onTouchEvent(ev);
        } else {
            // -1 makes the time difference huge, so later single-finger events are not held by the
            // gap.
            scaleEndTime = -1;
            mDragDetector.onTouchEvent(ev);
            // Only an up that ends a real scroll triggers onDragEnd; a plain tap leaves
            // mIsScrolling false.
            if (ev.getAction() == MotionEvent.ACTION_UP&&mIsScrolling) {
                onDragEnd();
            }
        }
        // Every event is consumed so the view keeps getting the whole gesture stream, down
        // included.
        return true;
    }

    protected void onDragEnd() {
        // The flag is cleared before adjustImage so the next gesture starts out as not scrolling.
        mIsScrolling = false;
        adjustImage();
    }
}
