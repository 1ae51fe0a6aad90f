/*
 * Draws a circular gauge. Its coloured ring fills clockwise from the top in proportion to a value,
 * where 0 to 1 covers one full turn. It fits a 237-unit square design into the target frame, and
 * GraphView.onDraw calls it with the view bounds and AspectFit. The method stacks concentric discs
 * in painter's order, and later shapes hide the inner parts of earlier ones. Two pie wedges
 * sharing the value's sweep angle give the shaded band and the coloured ring. The pressed flag
 * changes only the greys, and the monotone flag decides whether the value picks a red, orange or
 * green accent.
 */
package com.drasatia.mylinx.display.paintcode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Roundal style kit: a class that draws the roundal graph.
 */
public class RoundalStyleKit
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
    // Colors
    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    public final static int redColour = Color.argb(255, 244, 47, 40);
    /**
     * These three colours are used only when monotone elements are off; the value band picks one
     * of them.
     */
    public final static int orangeColour = Color.argb(255, 233, 132, 42);
    public final static int greenColour = Color.argb(255, 0, 148, 35);

    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    // Public Methods below this point
    //-----------------------------------------------------------------------------------------------------------------------------------------------------
    //Draws the Roundal with a default size
    public static void drawRoundal(Canvas canvas, float valueArc, boolean monotoneElements)
    {
        // Draws at the design size, unpressed; the arc value runs from 0 to 1.
        drawRoundal(canvas, new RectF(0,0,237,237), ResizingBehavior.AspectFit, valueArc, false, monotoneElements);
    }

    //Draw the Roundal graphic with resizing.
    public static void drawRoundal(Canvas canvas, RectF targetFrame,
                                   ResizingBehavior resizing, float valueArc,
                                   boolean pressed, boolean monotoneElements)
    {
        // Colors
        int baseColour = Color.argb(255, 240, 239, 245);
        // Only three greys are used. Unpressed: base is the lightest, outside is the middle grey,
        // inside is the darkest. Pressed: base and inside take the middle grey and outside takes
        // the darkest.
        int insideColour = Color.argb(255, 221, 221, 221);
        int frameColour = Color.argb(255, 202, 203, 204);

        if (pressed)
            baseColour = insideColour;

        // This must read the inside colour before the unpressed branch below overwrites it. The
        // base assignment above also relies on the original inside colour.
        int outsideColour = (pressed) ? frameColour : insideColour;

        if (!pressed)
            insideColour = frameColour;

        int accentColour = PaintCodeColor.accentColour;
        if (!monotoneElements)
        {
            // Thresholds are checked from the top down. For example, 0.45 fails 0.6 but passes
            // 0.2, so it is drawn orange, and 0.1 is drawn red.
            if (valueArc >= 0.6)
                accentColour = greenColour;
            else if (valueArc >= 0.2)
                accentColour = orangeColour;
            else
                accentColour = redColour;
        }

        // This light grey is the outline colour for most of the circles.
        int whiteColour = Color.argb(255, 220, 221, 222);

        // Diameter
        float drawVal = valueArc * -360;
        float fromAngle = 90;
        // The end angle falls as the value rises. For example, 0.25 gives 90 − 90 = 0, and the
        // sweep used below is 90 minus this angle, which is 90 degrees.
        float toAngle = (float) (drawVal + fromAngle);

        // Draw
        canvas.save();

        // Resize drawable
        RectF resizedFrame = resizingBehaviorApply(resizing, new RectF(0, 0, 237f, 237f), targetFrame);
        canvas.translate(new PointF(resizedFrame.left, resizedFrame.top).x, new PointF(resizedFrame.left, resizedFrame.top).y);
        float resizedScaleX = (float) (resizedFrame.width() / 237f);
        float resizedScaleY = (float) (resizedFrame.height() / 237f);
        // Stroke widths scale with the mean of the two axis factors, so outlines keep their
        // proportion when the gauge is resized.
        float scale = (float) ((resizedScaleX + resizedScaleY)* 0.5f);

        // Draws into an offscreen layer that is composited at alpha 102 out of 255, so only the
        // outermost disc and its outline come out translucent.
        canvas.saveLayerAlpha(null, 102, Canvas.MATRIX_SAVE_FLAG |
                Canvas.CLIP_SAVE_FLAG |
                Canvas.HAS_ALPHA_LAYER_SAVE_FLAG |
                Canvas.FULL_COLOR_LAYER_SAVE_FLAG |
                Canvas.CLIP_TO_LAYER_SAVE_FLAG);

        //outside
        RectF outsideRect = new RectF(0, 0, 237 *resizedScaleX, 237 *resizedScaleY);
        Path outsidePath  = new Path();
        outsidePath.addOval(outsideRect, Path.Direction.CW);
        Paint outsidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outsidePaint.setStyle(Paint.Style.FILL);
        outsidePaint.setColor(outsideColour);
        canvas.drawPath(outsidePath, outsidePaint);

        Paint outsidePath2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outsidePath2Paint.setStrokeWidth(1*scale);
        outsidePath2Paint.setStrokeMiter(10*scale);
        canvas.save();
        outsidePath2Paint.setStyle(Paint.Style.STROKE);
        outsidePath2Paint.setColor(whiteColour);
        canvas.drawPath(outsidePath, outsidePath2Paint);
        canvas.restore();

        // Closes the translucent layer. The frame translation applied earlier stays in force until
        // the final restore.
        canvas.restore();

        //outsideFrame
        RectF outsideFrameRect = new RectF(10.5f *resizedScaleX, 11.5f *resizedScaleY,
                225.5f *resizedScaleX, 226.5f *resizedScaleY);
        Path outsideFramePath  = new Path();
        // The outer frame rectangle is 215 by 215 but sits one unit lower than it is wide-centred,
        // so the ring below it is slightly thicker at the top.
        outsideFramePath.addOval(outsideFrameRect, Path.Direction.CW);
        Paint outsideFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outsideFramePaint.setStyle(Paint.Style.FILL);
        outsideFramePaint.setColor(outsideColour);
        canvas.drawPath(outsideFramePath, outsideFramePaint);

        Paint outsideFrameStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outsideFrameStrokePaint.setStrokeWidth(1*scale);
        outsideFrameStrokePaint.setStrokeMiter(10*scale);
        canvas.save();
        outsideFrameStrokePaint.setStyle(Paint.Style.STROKE);
        outsideFrameStrokePaint.setColor(whiteColour);
        canvas.drawPath(outsideFramePath, outsideFrameStrokePaint);
        canvas.restore();

        //insideCircle
        RectF insideCircleRect = new RectF(14.5f *resizedScaleX, 14.5f *resizedScaleY,
                222.5f *resizedScaleX, 222.5f *resizedScaleY);
        Path insideCirclePath  = new Path();
        // This disc is painted in the inside colour over the outer frame and leaves a thin rim of
        // the outside colour around it.
        insideCirclePath.addOval(insideCircleRect, Path.Direction.CW);
        Paint insideCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        insideCirclePaint.setStyle(Paint.Style.FILL);
        insideCirclePaint.setColor(insideColour);
        canvas.drawPath(insideCirclePath, insideCirclePaint);

        Paint insideCircle2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        insideCircle2Paint.setStrokeWidth(1*scale);
        insideCircle2Paint.setStrokeMiter(10*scale);
        canvas.save();
        insideCircle2Paint.setStyle(Paint.Style.STROKE);
        insideCircle2Paint.setColor(whiteColour);
        canvas.drawPath(insideCirclePath, insideCircle2Paint);
        canvas.restore();

        //outsideCircle
        RectF outsideCircleRect = new RectF(8.5f *resizedScaleX, 9.5f *resizedScaleY,
                227.5f *resizedScaleX, 228.5f *resizedScaleY);

        //When the end angle is past 90 degrees, full turns are added so the sweep does not go negative.
        double circleOffset=(-toAngle < -90)? 360.0f *Math.ceil((toAngle-90)/360.0f) : 0;
        // The arc starts at −90, which is the top, and a positive sweep runs clockwise. With a
        // value of 0.25 the sweep is 90 degrees, ending at three o'clock. With a value of −0.25,
        // the end angle is 180 and the offset adds 360, so the sweep is 270 degrees.
        Path insideOnCirclePath  = new Path();
        insideOnCirclePath.addArc(outsideCircleRect, -90f, (90f - toAngle)+((float)circleOffset));
        // Closing through the centre turns the arc into a pie slice. The later white and base
        // discs cover its middle, so only the outer rim of the slice stays visible.
        insideOnCirclePath.lineTo(outsideCircleRect.centerX(), outsideCircleRect.centerY());
        insideOnCirclePath.close();

        Paint insideOnCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        insideOnCirclePaint.setStyle(Paint.Style.FILL);
        insideOnCirclePaint.setColor(insideColour);
        canvas.drawPath(insideOnCirclePath, insideOnCirclePaint);

        //colourCircle
        RectF colourCircleRect = new RectF(18 *resizedScaleX, 18 *resizedScaleY,
                219 *resizedScaleX, 219 *resizedScaleY);
        Path colourCirclePath  = new Path();
        // A white disc. Outside the value wedge, the part of it not covered by the base disc below
        // shows as the unfilled ring.
        colourCirclePath.addOval(colourCircleRect, Path.Direction.CW);
        Paint colourCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colourCirclePaint.setStyle(Paint.Style.FILL);
        colourCirclePaint.setColor(Color.WHITE);
        canvas.drawPath(colourCirclePath, colourCirclePaint);

        // The path variable is reused for a new, smaller disc; the earlier inside circle has
        // already been drawn.
        insideCirclePath  = new Path();
        insideCircleRect = new RectF(44 *resizedScaleX, 44 *resizedScaleY,
                193 *resizedScaleX, 193 *resizedScaleY);
        insideCirclePath.addOval(insideCircleRect, Path.Direction.CW);
        insideCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        insideCirclePaint.setStyle(Paint.Style.FILL);
        insideCirclePaint.setColor(baseColour);
        canvas.drawPath(insideCirclePath, insideCirclePaint);

        insideCircle2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // This outline is thicker than the others and marks the inner edge of the white ring, at
        // radius 74.5 in design units.
        insideCircle2Paint.setStrokeWidth(1.5f*scale);
        insideCircle2Paint.setStrokeMiter(10*scale);
        canvas.save();
        insideCircle2Paint.setStyle(Paint.Style.STROKE);
        insideCircle2Paint.setColor(whiteColour);
        canvas.drawPath(insideCirclePath, insideCircle2Paint);
        canvas.restore();

        //colourCircle2

        //Same full-turn adjustment as for the outside circle.
        RectF colourCircle2Rect = new RectF(18 *resizedScaleX, 18 *resizedScaleY,
                219 *resizedScaleX, 219 *resizedScaleY);
        // This recomputes the same offset as before from the same end angle, so the accent wedge
        // covers exactly the same angles as the shaded wedge.
        circleOffset=(-toAngle < -90)? 360.0f *Math.ceil((toAngle-90)/360.0f) : 0;
        Path colourCircle2Path  = new Path();
        // This uses the same square as the white disc, so the accent wedge paints over the white
        // ring and the base disc over the swept angle.
        colourCircle2Path.addArc(colourCircle2Rect, -90f, ((90f - toAngle)+((float)circleOffset)));
        colourCircle2Path.lineTo(colourCircle2Rect.centerX(), colourCircle2Rect.centerY());
        colourCircle2Path.close();

        Paint colourCircle2Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        colourCircle2Paint.setStyle(Paint.Style.FILL);
        colourCircle2Paint.setColor(accentColour);
        canvas.drawPath(colourCircle2Path, colourCircle2Paint);

        //insideInsideCircle
        RectF insideInsideCircleRect = new RectF(55 *resizedScaleX, 55 *resizedScaleY,
                182 *resizedScaleX, 182 *resizedScaleY);
        Path insideInsideCirclePath  = new Path();
        // Covers the centre of the accent wedge. The visible accent is then a ring from radius
        // 63.5 to 100.5 in design units.
        insideInsideCirclePath.addOval(insideInsideCircleRect, Path.Direction.CW);
        Paint insideInsideCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        insideInsideCirclePaint.setStyle(Paint.Style.FILL);
        insideInsideCirclePaint.setColor(baseColour);
        canvas.drawPath(insideInsideCirclePath, insideInsideCirclePaint);
        // Matches the first save and removes the frame translation.
        canvas.restore();
    }

    //Paint an image of the Roundal
    public static Bitmap imageOfRoundal(float valueArc, boolean monotoneElements)
    {
        // The bitmap matches the 237 by 237 design size, so the default overload draws at scale 1
        // with no offset; the caller owns the returned bitmap.
        Bitmap imageOfRoundal = Bitmap.createBitmap(237, 237, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(imageOfRoundal);
        drawRoundal(canvas, valueArc, monotoneElements);

        return imageOfRoundal;
    }

    //Works out how a frame should change according to its resizing behaviour.
    public static RectF resizingBehaviorApply(ResizingBehavior behavior, RectF rect, RectF target)
    {
        // A target equal to the design square, as in the bitmap path, or a null target leaves the
        // design rectangle unchanged.
        if ((rect.equals(target)) || (target==null))
            return rect;

        if (behavior == ResizingBehavior.Stretch)
            return target;

        PointF scales = new PointF();
        // For the square design, a 300 by 200 target gives an X ratio of about 1.266 and a Y ratio
        // of about 0.844.
        scales.x=(float)Math.abs(target.width()/rect.width());
        scales.y=(float)Math.abs(target.height()/rect.height());
        float scale = 0;

        switch (behavior)
        {
            case AspectFit:
                // AspectFit takes the 0.844, so the gauge becomes 200 by 200 and the result below
                // spans 50 to 250 across and 0 to 200 down.
                scale = Math.min(scales.x, scales.y);
                break;
            case AspectFill:
                scale = Math.max(scales.x, scales.y);
                break;
            case Center:
                scale = 1f;
                break;
        }

        PointF size = new PointF(Math.abs(rect.width() * scale), Math.abs(rect.height() * scale));
        // The result is centred on the target by starting from the target's centre point and
        // insetting by minus half the scaled size on each axis.
        RectF result = new RectF(target.centerX(), target.centerY(), target.centerX(), target.centerY());
        result.inset(-size.x / 2f, -size.y / 2f);

        return result;
    }
}
