/*
 * Draws a blue bar from the left edge whose width grows by a tenth of the view's width for each
 * unit passed to setTimes. Both constructors register a one-shot pre-draw listener that records
 * the view's width as both the full length and the bar height. Until that listener runs, both are
 * 0 and nothing is drawn.
 */
package com.bellero.new_sport.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

public class MyPaintViewSquare extends View {

    private Context mContext;
    private float mTotalLength;
    private float mHeight;
    private int mTime;

    public MyPaintViewSquare(Context context) {
        super(context);
        mContext = context;
        setTotalLength();
    }

    public MyPaintViewSquare(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setTotalLength();
    }

    /**
     * No range check: 5 fills half the width, 10 fills it all, and values above 10 run past the
     * right edge. Nothing here triggers a redraw, so the value shows at the next draw.
     */
    public void setTimes(int time) {
        mTime = time;
    }

    public void setTotalLength() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                mTotalLength = getWidth();
                // The height is also taken from the width, so a full bar is a square as wide as
                // the view.
                mHeight = getWidth();
                return true;
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //RGB setting
        Paint paint = new Paint();
        paint.setColor(Color.rgb(63, 160, 224));
        //Anti-aliasing
        paint.setAntiAlias(true);
        // bar width grows in tenths of the total length
        RectF oval2 = new RectF(0, 0, mTotalLength / 10 * mTime, mHeight);
        canvas.drawRect(oval2, paint);
    }

}
