package com.drasatia.mylinx.display.paintcode;

import com.drasatia.mylinx.bluetooth.values.BTValue;

//-----------------------------------------------------------------------------------------------------------------------------------------------------
// A wrapper around an underlying BTValue, with a flag recording whether it is old, for highlighting purposes.
//-----------------------------------------------------------------------------------------------------------------------------------------------------
public class DisplayableValue <T extends BTValue>
{
    T btValue;                          //The backing value in the relevant BTValue subclass.
    boolean isOld=true;                 //On the first run, this value is "old"; that is, it should not be highlighted.

    DisplayableValue(T v)
    {
        this.btValue=v;
    }
}
