package com.drasatia.mylinx.display.paintcode;

import android.graphics.Color;

//---------------------------------------------------------------------------------------------------------------------------------------------------
//Colour helpers used by the PaintCode style kits.
//---------------------------------------------------------------------------------------------------------------------------------------------------

class PaintCodeColor extends Color
{
    public final static int accentColour = Color.argb(255, 73, 160, 176);

    //Converts a colour value to HSV values.
    static private float[] ColorToHSV(int color)
    {
        float[] hsbOut=new float[3];
        RGBToHSV(Color.red(color),Color.green(color),Color.blue(color), hsbOut);

        return hsbOut;
    }

    //Allows us to get a new colour by changing the hue.
    public static int colorByChangingHue(int color, float newHue)
    {
        float[] hsv=ColorToHSV(color);
        hsv[0]=newHue;

        return HSVToColor(Color.alpha(color),hsv);
    }

    //Allows us to get a new colour by changing the saturation.
    public static int colorByChangingSaturation(int color, float newSat)
    {
        float[] hsv=ColorToHSV(color);
        hsv[1]=newSat;

        return HSVToColor(Color.alpha(color),hsv);
    }

    //Allows us to get a new colour by changing the brightness (or "value" as Java puts it).
    public static int colorByChangingValue(int color, float newBright)
    {
        float[] hsv=ColorToHSV(color);
        hsv[2]=newBright;

        return HSVToColor(Color.alpha(color),hsv);
    }

    //Gets the hue of a particular colour.
    public static float hue(int color)
    {
        return ColorToHSV(color)[0];
    }

    //Gets the saturation of a particular colour.
    public static float saturation(int color)
    {
         return ColorToHSV(color)[1];
    }

    //Gets the brightness of a particular colour.
    public static float brightness(int color)
    {
        return ColorToHSV(color)[2];
    }

    //Allows us to get a new colour by changing the alpha.
    public static int colorByChangingAlpha(int color, int transparancy)
    {
        return Color.argb(transparancy, Color.red(color), Color.green(color), Color.blue(color));
    }

    //Allows us to blend two colour together in a specified proportion.
    public static int colorByBlendingColors(int color1, float ratio, int color2)
    {
        float q=1-ratio;                    //The ratio of color1.

        return Color.argb((int)(Color.alpha(color1)*q+Color.alpha(color2)*ratio),
                (int)(Color.red(color1)*q+Color.red(color2)*ratio),
                (int)(Color.green(color1)*q+Color.green(color2)*ratio),
                (int)(Color.blue(color1)*q+Color.blue(color2)*ratio));
    }

    //Sets the highlight.
    public static int colorByApplyingHighlight(int color, float intensity)
    {
        return colorByBlendingColors(color, intensity, colorByChangingAlpha(Color.WHITE, Color.alpha(color)));
    }

    //Applies the shadow.
    public static int colorByApplyingShadow(int color, float intensity)
    {
        return colorByBlendingColors(color, intensity, colorByChangingAlpha(Color.BLACK, Color.alpha(color)));
    }
}
