package com.drasatia.mylinx.display;

/**
 * Pairs a title string resource with the name of the file holding the item's body text.
 */
public class InfoItem
{
    public int titleResId;                  //The resource ID for the title of the item
    public String bodyFilename;             //The filename for the body of the item.

    public InfoItem(int titleResId, String bodyFilename)
    {
        this.titleResId=titleResId;
        this.bodyFilename=bodyFilename;
    }
}
