package com.drasatia.mylinx.display;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.paintcode.BarChartStyleKit;

import timber.log.Timber;

/**
 * Custom graph view element
 */
public class GraphBulletView extends View {
    private static final String TAG = "GraphBulletView";

    /**
     * Enforced aspect ratio of the view
     */
    private float mAspectRatio = 0.0f;

    private boolean mPressed = false;

    private boolean mDisableTouch = false;

    private float mBand1 = 0.0f;

    private float mBand2 = 0.0f;

    private float mBand3 = 0.0f;

    private float mBand4 = 0.0f;

    private float mBand5 = 0.0f;

    public GraphBulletView(Context context) {
        super(context);
        init(null, 0);
    }

    public GraphBulletView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GraphBulletView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Initializes this custom view with custom attributes
     *
     * @param attrs Attributes to initialize one or more customizable elements to
     * @param defStyle The default style to apply to this view. If 0, does not apply a default style
     */
    private void init(AttributeSet attrs, int defStyle) {
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.GraphView, defStyle, 0);

        // Aspect ratio attribute
        mAspectRatio = a.getFloat(R.styleable.GraphView_aspectRatio, 0.0f);

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The bar values are passed straight through. This view applies no scaling or clamping to
        // them.
        BarChartStyleKit.drawBarChart(canvas, new RectF(0, 0, getWidth(), getHeight()), BarChartStyleKit.ResizingBehavior.AspectFit, mPressed, mBand1, mBand2, mBand3, mBand4, mBand5);
    }

    /**
     * No touch interaction on this view
     */
    public void disableTouch() { mDisableTouch = true; }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch reach parent views, and mPressed stays unchanged.
        if (mDisableTouch) return false;

        // Only UP, CANCEL and DOWN change the pressed look; a cancelled gesture never sends UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPressed = false;
                invalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                mPressed = true;
                invalidate();
                break;
        }

        super.onTouchEvent(event);
        // Returning true consumes the gesture so the view goes on getting events up to ACTION_UP.
        return true;
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        Timber.d("onMeasure: ");
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        DisplayHelper.MeasureSpecificationMode widthSpecMode = DisplayHelper.measureSpecificationModeFromInt(widthMode);
        DisplayHelper.MeasureSpecificationMode heightSpecMode = DisplayHelper.measureSpecificationModeFromInt(heightMode);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        Timber.d("onMeasure: widthSize: " + widthSize + ", heightSize: " + heightSize + ", widthMode: " + widthSpecMode + ", heightMode: " + heightSpecMode);

        // Height follows the width when an aspect ratio is set
        if (mAspectRatio > 0) {
            // The measure mode is ignored, so the view can go beyond a height limit. For example,
            // width 300 with ratio 1.5 gives height 200.
            setMeasuredDimension(widthSize, (int) (widthSize / mAspectRatio));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets the height of the band 1 bar
     */
    public void setBand1(float band1) {
        // Each setter redraws straight away, so setting all five bands queues five invalidations.
        mBand1 = band1;
        invalidate();
    }

    /**
     * Sets the height of the band 2 bar
     */
    public void setBand2(float band2) {
        mBand2 = band2;
        invalidate();
    }

    /**
     * Sets the height of the band 3 bar
     */
    public void setBand3(float band3) {
        mBand3 = band3;
        invalidate();
    }

    /**
     * Sets the height of the band 4 bar
     */
    public void setBand4(float band4) {
        mBand4 = band4;
        invalidate();
    }

    /**
     * Sets the height of the band 5 bar
     */
    public void setBand5(float band5) {
        mBand5 = band5;
        invalidate();
    }

}
