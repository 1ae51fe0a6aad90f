/*
 * Declares a class with no fields or methods.
 */
package com.drasatia.mylinx.fragments.headers;

public class HeaderViewBinder {
}
