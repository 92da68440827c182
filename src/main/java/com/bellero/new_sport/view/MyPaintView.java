/*
 * Draws a filled blue pie wedge that starts at the top of its bounding square and sweeps clockwise
 * by an angle set from a count. setAngle turns the count into degrees and a dp size into the pixel
 * side of the square. setRadios instead takes the side from the view's width just before the next
 * draw. Whichever of the two writes mRadios last decides the size.
 */
package com.bellero.new_sport.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

public class MyPaintView extends View {

    private int mAngle;
    private float mRadios;
    private Context mContext;

    public MyPaintView(Context context) {
        super(context);
        mContext = context;
    }

    public MyPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    /**
     * Each unit is 6 degrees, so 15 gives 90 degrees and 60 wraps to 0, an empty wedge. The cast
     * below requires the view to have been built with an Activity context.
     */
    public void setAngle(int sizeIndp, int angle) {
        mAngle = angle * 6 % 360;
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(dm);
        // convert dp to px
        float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 48 dp at density 1.5 gives
        // 72.5, stored as 72.
        mRadios = (int) (sizeIndp * scale + 0.5f);
    }

    public void setRadios() {
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // The listener removes itself, so the width is read once, at the first pre-draw
                // after this call; returning true lets that draw proceed.
                getViewTreeObserver().removeOnPreDrawListener(this);
                mRadios = getWidth();
                System.out.println("@@@@@@@" + mRadios);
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
        // The wedge fits a square of side mRadios anchored at the top-left corner, so its radius
        // is half of mRadios; while mRadios is 0 nothing shows.
        RectF oval2 = new RectF(0, 0, mRadios, mRadios);// setting a arc
        canvas.drawArc(oval2, -90, mAngle, true, paint);
    }

}
