/*
 * Grid used as a keyboard: it swallows move gestures so it does not scroll. Under wrap_content it
 * measures against a large AT_MOST height, which makes GridView size itself to all of its rows
 * rather than a scrollable window. A fixed non-negative height is applied as an exact spec; any
 * other value keeps the parent's spec.
 */
package com.youdao.calculator.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;

public class CustomKeyboardGrid extends GridView {

    private int specMode = MeasureSpec.AT_MOST;
    /**
     * Shifted right by two because MeasureSpec packs the mode into the top two bits, leaving 30
     * bits for the size. The value is positive, so initWantHeight runs only if wantHeight is zero
     * or negative.
     */
    private int wantHeight = Integer.MAX_VALUE >> 2;
    public CustomKeyboardGrid(Context context) {
        this(context, null);
    }

    public CustomKeyboardGrid(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomKeyboardGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true only for ACTION_MOVE consumes drags before GridView sees them,
                // while down and up still reach the grid so taps on keys work.
                return event.getAction() == MotionEvent.ACTION_MOVE;
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec,
            int heightMeasureSpec) {
        int expandSpec = heightMeasureSpec;
        // A missing layout params object makes getLayoutParams() null; the catch then leaves the
        // parent's spec in use. MATCH_PARENT, which is -1, also keeps that spec.
        try{
            if(getLayoutParams().height == LayoutParams.WRAP_CONTENT){
                if(wantHeight<=0){
                    initWantHeight();
                }
                expandSpec = MeasureSpec.makeMeasureSpec(wantHeight, specMode);
            }else if(getLayoutParams().height >= 0){
                expandSpec = MeasureSpec.makeMeasureSpec(getLayoutParams().height, MeasureSpec.EXACTLY);
            }
        }catch(Throwable t){
            t.printStackTrace();
        }
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    private void initWantHeight(){
        try{
            WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            Point outSize = new Point();
            wm.getDefaultDisplay().getSize(outSize);
            int x = outSize.x;
            int y = outSize.y;
            // The height is four fifths of the screen width but at least a third of its height: on
            // a 1080 x 1920 screen that gives 864, since 864 is above 640. Any failure falls back
            // to 1000 px.
            wantHeight = x * 4 /5;
            if(wantHeight < y / 3){
                wantHeight = y / 3;
            }
        }catch(Throwable t){
            wantHeight = 1000;
        }
    }
}
