/*
 * Draws a five-bar chart at a 255 by 200 design size and scales it into any target rectangle. The
 * geometry is fixed, so only the five bar values and the pressed flag change the output.
 * resizingBehaviorApply fits the design rectangle into the target frame first. Its result sets a
 * canvas translation and separate X and Y scale factors, and every coordinate is multiplied by
 * these. Layers are painted in order: the grey stepped base, then each bar in its own save and
 * restore, then the frame lines on top.
 */
package com.drasatia.mylinx.display.paintcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.Stack;

public class BarChartStyleKit
{
    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    // Resizing Behavior
    //-----------------------------------------------------------------------------------------------------------------------------------------------------

    //Provides a set of different ways to resize - particularly useful when the frame size is different to the design size.
    public enum ResizingBehavior
    {
        AspectFit,            //The content is proportionally resized to fit into the target rectangle.
        AspectFill,           //The content is proportionally resized to completely fill the target rectangle.
        Stretch,              //The content is stretched to match the entire target rectangle.
        Center                //The content is centered in the target rectangle, but it is NOT resized.
    }

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    // Public Methods below this point
    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    public static void drawBarChart(Canvas canvas, float bar1, float bar2, float bar3, float bar4, float bar5)
    {
        // The target frame equals the design rectangle, so resizingBehaviorApply returns it
        // unchanged and the chart is drawn at scale 1, unpressed.
        drawBarChart(canvas, new RectF(0,0,255,200), ResizingBehavior.AspectFit, false, bar1,bar2,bar3,bar4,bar5);
    }

    /**
     * Each bar value is a fraction of the full plot height: 1 reaches the top of the 200-unit
     * design height and 0.5 reaches half of it.
     */
    public static void drawBarChart(Canvas canvas, RectF targetFrame, ResizingBehavior resizing, boolean pressed,
     float bar1, float bar2, float bar3, float bar4, float bar5)
    {
        //Stack of applied translations.
        Stack transposeStack = new Stack();
        transposeStack.push(new Matrix());

        //Colours
        int frameColour=(pressed)?Color.argb(255, 221, 221, 221):Color.argb(255, 202, 203, 204);
        // Pressing swaps the tones: the frame becomes the lighter grey and the base becomes the
        // darker one. The bar colour is the same in both states.
        int baseColour=(pressed)?Color.argb(255, 202, 203, 204): Color.argb(255, 225, 224, 231);
        int barColour= Color.argb(255, 73, 160, 176);

        // Draw
        canvas.save();

        // Design-space bounds. They must match the constants the coordinates below are written
        // against, because the scale factors divide by this width and height.
        RectF graphRectD = new RectF(0,0,255,200);

        //GraphRect also need to be resized using proportional scale fit.
        RectF resizedFrame=resizingBehaviorApply(resizing, graphRectD, targetFrame);
        // Only the fitted frame's left and top are used here. Everything after this is drawn
        // relative to that corner.
        canvas.translate(new PointF(resizedFrame.left,resizedFrame.top).x, new PointF(resizedFrame.left,resizedFrame.top).y);
        float resizedScaleX=(float)(resizedFrame.width()/graphRectD.width());
        float resizedScaleY=(float)(resizedFrame.height()/graphRectD.height());
        // Stroke widths use the mean of the two axis scales. Under Stretch the axes can differ,
        // for example 2 and 1 give strokes 1.5 wide.
        float scale=(float)((resizedScaleX+resizedScaleY)*0.5);

        //Base (main graph)
        RectF graphRect = new RectF(51*resizedScaleX,0*resizedScaleY,255*resizedScaleX,200*resizedScaleY);
        Path graphPath = new Path();
        // Traces a staircase that falls toward the left. The top edge is at 0 over x 204 to 255,
        // at 40 over 153 to 204, at 160 over 102 to 153, and at 180 over 51 to 102. The strip from
        // 0 to 51 stays empty.
        graphPath.moveTo(graphRect.right, graphRect.bottom);
        graphPath.lineTo(graphRect.right, graphRect.top);
        graphPath.lineTo(204*resizedScaleX, graphRect.top);
        graphPath.lineTo(204*resizedScaleX, 40*resizedScaleY);
        graphPath.lineTo(153*resizedScaleX, 40*resizedScaleY);
        graphPath.lineTo(153*resizedScaleX, 160*resizedScaleY);
        graphPath.lineTo(102*resizedScaleX, 160*resizedScaleY);
        graphPath.lineTo(102*resizedScaleX, 180*resizedScaleY);
        graphPath.lineTo(graphRect.left, 180*resizedScaleY);
        graphPath.lineTo(graphRect.left, graphRect.bottom);
        graphPath.lineTo(graphRect.right, graphRect.bottom);
        graphPath.close();

        Paint paintGraph = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintGraph.setStyle(Paint.Style.FILL);
        paintGraph.setColor(baseColour);
        canvas.drawPath(graphPath, paintGraph);

        //Bar1
        canvas.save();
        // Moves the origin to the bar's base. The offset and the rectangle bottom add up to
        // exactly 200, so all five bars share the same baseline. The left and right edges come to
        // x 20 and 35.
        canvas.translate(27.63f*resizedScaleX,200.1f*resizedScaleY);
        ((Matrix)transposeStack.peek()).postTranslate(27.63f*resizedScaleX,200.1f*resizedScaleY);

        //Bar rect relative to the translated origin; its height scales with the bar value.
        RectF bar1RectD = new RectF(-7.63f*resizedScaleX, bar1*-200.1f*resizedScaleY, 7.37f*resizedScaleX, -0.1f*resizedScaleY);

        Path bar1Path = new Path();
        bar1Path.addRect(bar1RectD, Path.Direction.CW);
        Paint bar1Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar1Paint.setStyle(Paint.Style.FILL);
        bar1Paint.setColor(barColour);
        canvas.drawPath(bar1Path, bar1Paint);

        Paint bar1Paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The outline uses the bar colour, so it widens the filled bar by half the stroke width on
        // every side.
        bar1Paint2.setStrokeWidth(1*scale);
        bar1Paint2.setStrokeMiter(10*scale);
        canvas.save();
        bar1Paint2.setStyle(Paint.Style.STROKE);
        bar1Paint2.setColor(barColour);
        canvas.drawPath(bar1Path, bar1Paint2);
        canvas.restore();
        // Two restores are needed: the inner one pairs with the stroke save, and the outer one
        // undoes this bar's translation so the next bar is placed from the frame corner again.
        canvas.restore();

        //Bar2
        canvas.save();
        // The bars start 50 design units apart, at x 20, 70, 120, 170 and 220, and each is 15
        // units wide. Each offset and rectangle bottom again add up to the 200 baseline.
        canvas.translate(77.68f*resizedScaleX,199.45f*resizedScaleY);
        ((Matrix)transposeStack.peek()).postTranslate(77.68f*resizedScaleX,199.45f*resizedScaleY);

        RectF bar2RectD = new RectF(-7.68f*resizedScaleX, bar2*-200.1f*resizedScaleY, 7.32f*resizedScaleX, 0.55f*resizedScaleY);

        Path bar2Path = new Path();
        bar2Path.addRect(bar2RectD, Path.Direction.CW);
        Paint bar2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar2Paint.setStyle(Paint.Style.FILL);
        bar2Paint.setColor(barColour);
        canvas.drawPath(bar2Path, bar2Paint);

        Paint bar2Paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar2Paint2.setStrokeWidth(1*scale);
        bar2Paint2.setStrokeMiter(10*scale);
        canvas.save();
        bar2Paint2.setStyle(Paint.Style.STROKE);
        bar2Paint2.setColor(barColour);
        canvas.drawPath(bar2Path, bar2Paint2);
        canvas.restore();
        canvas.restore();

        //Bar3
        canvas.save();
        canvas.translate(127.43f*resizedScaleX,199.43f*resizedScaleY);
        ((Matrix)transposeStack.peek()).postTranslate(127.43f*resizedScaleX,199.43f*resizedScaleY);

        RectF bar3RectD = new RectF(-7.43f*resizedScaleX, bar3*-200.1f*resizedScaleY, 7.57f*resizedScaleX, 0.57f*resizedScaleY);

        Path bar3Path = new Path();
        bar3Path.addRect(bar3RectD, Path.Direction.CW);
        Paint bar3Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar3Paint.setStyle(Paint.Style.FILL);
        bar3Paint.setColor(barColour);
        canvas.drawPath(bar3Path, bar3Paint);

        Paint bar3Paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar3Paint2.setStrokeWidth(1*scale);
        bar3Paint2.setStrokeMiter(10*scale);
        canvas.save();
        bar3Paint2.setStyle(Paint.Style.STROKE);
        bar3Paint2.setColor(barColour);
        canvas.drawPath(bar3Path, bar3Paint2);
        canvas.restore();
        canvas.restore();

        //Bar4
        canvas.save();
        canvas.translate(177.70f*resizedScaleX,199.19f*resizedScaleY);
        ((Matrix)transposeStack.peek()).postTranslate(177.70f*resizedScaleX,199.19f*resizedScaleY);

        RectF bar4RectD = new RectF(-7.70f*resizedScaleX, bar4*-200.1f*resizedScaleY, 7.30f*resizedScaleX, 0.81f*resizedScaleY);

        Path bar4Path = new Path();
        bar4Path.addRect(bar4RectD, Path.Direction.CW);
        Paint bar4Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar4Paint.setStyle(Paint.Style.FILL);
        bar4Paint.setColor(barColour);
        canvas.drawPath(bar4Path, bar4Paint);

        Paint bar4Paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar4Paint2.setStrokeWidth(1*scale);
        bar4Paint2.setStrokeMiter(10*scale);
        canvas.save();
        bar4Paint2.setStyle(Paint.Style.STROKE);
        bar4Paint2.setColor(barColour);
        canvas.drawPath(bar4Path, bar4Paint2);
        canvas.restore();
        canvas.restore();

        //Bar5
        canvas.save();
        canvas.translate(227.99f*resizedScaleX,199.32f*resizedScaleY);
        ((Matrix)transposeStack.peek()).postTranslate(227.99f*resizedScaleX,199.32f*resizedScaleY);

        // The factors are written in a different order, but the product is the same as for the
        // other bars: a value of 1 puts the top about 200 units above the base.
        RectF bar5RectD = new RectF(-7.99f*resizedScaleX, -200.1f*bar5*resizedScaleY, 7.01f*resizedScaleX, 0.68f*resizedScaleY);

        Path bar5Path = new Path();
        bar5Path.addRect(bar5RectD, Path.Direction.CW);
        Paint bar5Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar5Paint.setStyle(Paint.Style.FILL);
        bar5Paint.setColor(barColour);
        canvas.drawPath(bar5Path, bar5Paint);

        Paint bar5Paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        bar5Paint2.setStrokeWidth(1*scale);
        bar5Paint2.setStrokeMiter(10*scale);
        canvas.save();
        bar5Paint2.setStyle(Paint.Style.STROKE);
        bar5Paint2.setColor(barColour);
        canvas.drawPath(bar5Path, bar5Paint2);
        canvas.restore();
        canvas.restore();

        //Frame (main graph)
        RectF frameRect = new RectF(0*resizedScaleX,0*resizedScaleY,255*resizedScaleX,200*resizedScaleY);
        Path framePath = new Path();
        // The path is left open: it runs along the bottom edge and up the right edge, so only an L
        // shape is stroked. It is drawn last so it sits over the base and the bars.
        framePath.moveTo(frameRect.left, frameRect.bottom);
        framePath.lineTo(frameRect.right, frameRect.bottom);
        framePath.lineTo(frameRect.right, frameRect.top);

        Paint frameStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        frameStrokePaint.setStrokeWidth(1*scale);
        frameStrokePaint.setStrokeMiter(10*scale);
        canvas.save();
        frameStrokePaint.setStyle(Paint.Style.STROKE);
        frameStrokePaint.setColor(frameColour);
        canvas.drawPath(framePath, frameStrokePaint);
        canvas.restore();

        // Matches the first save and removes the frame translation, leaving the caller's canvas as
        // it was.
        canvas.restore();
    }

    //Works out how a frame should change according to its resizing behaviour.
    public static RectF resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target)
    {
        // When the target is already the design size or is null, the design rectangle comes back
        // unchanged and no scaling happens.
        if ((rect.equals(target)) || (target==null))
            return rect;

        // Under Stretch the target object itself is returned, so each axis is scaled
        // independently.
        if (behavior == ResizingBehavior.Stretch)
            return target;

        PointF scales = new PointF();
        // These are per-axis ratios of target size to design size. A zero-width target gives 0,
        // and an AspectFit result of 0 collapses the chart to nothing.
        scales.x=(float)Math.abs(target.width()/rect.width());
        scales.y=(float)Math.abs(target.height()/rect.height());
        float scale = 0;

        switch (behavior)
        {
            case AspectFit:
                // The smaller ratio keeps the whole design visible. For a 100 by 100 target, 0.392
                // is chosen over 0.5, which gives a 100 by 78.4 result.
                scale = Math.min(scales.x, scales.y);
                break;
            case AspectFill:
                // The larger ratio covers the whole target. For a 100 by 100 target, 0.5 gives
                // 127.5 by 100, so the result overflows to the left and right.
                scale = Math.max(scales.x, scales.y);
                break;
            case Center:
                // The design size is kept even if it is larger than the target.
                scale = 1f;
                break;
        }

        PointF size = new PointF(Math.abs(rect.width() * scale), Math.abs(rect.height() * scale));
        RectF result = new RectF(target.centerX(), target.centerY(), target.centerX(), target.centerY());
        // Grows a zero-size rectangle at the target centre outward by half the scaled size. For
        // the AspectFit case of 100 by 78.4 centred at (50, 50), this gives top 10.8 and bottom
        // 89.2.
        result.inset(-size.x / 2f, -size.y / 2f);

        return result;
    }
}
