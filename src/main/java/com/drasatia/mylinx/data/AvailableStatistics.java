/*
 * Declares a class in the data package with no fields or methods.
 */
package com.drasatia.mylinx.data;

public class AvailableStatistics {
}
