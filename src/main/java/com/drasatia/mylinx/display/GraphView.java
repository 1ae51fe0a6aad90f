package com.drasatia.mylinx.display;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.drasatia.mylinx.R;
import com.drasatia.mylinx.display.paintcode.RoundalStyleKit;

/**
 * Custom view that draws the roundal graph through RoundalStyleKit, optionally held to a fixed width
 * to height ratio and drawn pressed while touched.
 */
public class GraphView extends View
{
    private float mAspectRatio = 0;         //Accepted aspect ratio for this view. If zero, no scaling will occur.
    private boolean mIsMonotone = false;    //True if this view is to be coloured only with accent colour.
    private float mValueArc = 0;            //Arc length of the "value" in the doughnut graph.
    private boolean mPressed = false;       //Set to true when we want to draw this item pressed (e.g from onClick)
    private boolean mDisableTouch=false;    //Set to true if we want to make view untouchable.

    //---------------------------------------------------------------------------------------------------------------------------------------------
    //Constructors
    //---------------------------------------------------------------------------------------------------------------------------------------------
    public GraphView(Context context)
    {
        super(context);
        init(null, 0);
    }

    public GraphView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(attrs, 0);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------
    //Initializes the view by extracting properties from XML.
    //---------------------------------------------------------------------------------------------------------------------------------------------
    private void init(AttributeSet attrs, int defStyle)
    {
        // Load attributes (indices into the GraphView styleable)
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.GraphView, defStyle, 0);

        // Attributes are read by index into the GraphView styleable, so these indices must follow
        // the attribute order declared there.
        mValueArc=a.getFloat(R.styleable.GraphView_valueArc, 0);                 //Value arc
        // With no monotone attribute given, the view defaults to monotone, unlike the field's
        // initial value of false.
        mIsMonotone=a.getBoolean(R.styleable.GraphView_monotone, true);          //Monotone
        mAspectRatio=a.getFloat(R.styleable.GraphView_aspectRatio, 0);              //Aspect ratio

        // The TypedArray must be recycled once read and must not be used after this line.
        a.recycle();
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------
    //Override the base class to provide our own drawing methodology.
    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The target rect is the whole view; AspectFit keeps the roundal circular and centred when
        // the view is not square.
        RoundalStyleKit.drawRoundal(canvas, new RectF(0,0,this.getWidth(),this.getHeight()), RoundalStyleKit.ResizingBehavior.AspectFit, mValueArc, mPressed, mIsMonotone);
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------
    //Override the base class so changes in layout can be accomodated correctly.
    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        //Spec Mode Restrictions
        int wSpecMode=MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode=MeasureSpec.getMode(heightMeasureSpec);
        // The returned modes are discarded here.
        DisplayHelper.measureSpecificationModeFromInt(wSpecMode);
        DisplayHelper.measureSpecificationModeFromInt(hSpecMode);

        //Turn numbers into more readable format.
        int widthSize=MeasureSpec.getSize(widthMeasureSpec);
        int heightSize=MeasureSpec.getSize(heightMeasureSpec);

        // A ratio of zero or less keeps the normal measurement. Otherwise height is width divided
        // by the ratio, e.g. width 300 and ratio 1.5 give height 200, and the height spec is
        // ignored.
        if(mAspectRatio>0)
        {
            //Restrict to an aspect ratio
            int resultHeight=(int)(widthSize/mAspectRatio);
            // The result is cast to int, so fractional pixels are truncated.
            setMeasuredDimension(widthSize, resultHeight);
        }
        else
        {
            //Call the superclass values.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------
    //Call this to disable touch processing.
    //---------------------------------------------------------------------------------------------------------------------------------------------
    public void disableTouch()
    {
        mDisableTouch=true;
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------
    //Override the onTouchEvent method so a press action can be registered and drawn correctly.
    //---------------------------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Returning false lets the event pass to views underneath, and the pressed state is never
        // changed while touch is disabled.
        if(mDisableTouch)
            return false;
        else
        {
            //We draw ourselves pressed, depending on the touch action.
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    mPressed=true;
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mPressed=false;
                    invalidate();
                    break;

                default:
                    //do nothing
            }

            //Call the superclass as a fail safe, but we don't block the event.
            super.onTouchEvent(event);
            // Returning true claims the whole gesture, so later events such as UP are delivered to
            // this view.
            return true;
        }
    }

    //---------------------------------------------------------------------------------------------------------------------------------------------
    //Public setters for other aspects of this class that need to be publicly accessible.
    //---------------------------------------------------------------------------------------------------------------------------------------------
    public void setMonotone(boolean monotone)
    {
        mIsMonotone=monotone;
        invalidate();                               //Lets the view know to re-draw.
    }

    /**
     * The value is passed straight to the drawing code, where 1.0 is a full circle; it is not
     * clamped.
     */
    public void setValueArc(float value)
    {
        mValueArc=value;
        invalidate();                               //Lets the view know to re-draw.
    }
}
