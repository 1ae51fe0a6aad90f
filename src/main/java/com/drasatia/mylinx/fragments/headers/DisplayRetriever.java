package com.drasatia.mylinx.fragments.headers;

/**
 * DisplayRetriever interface for getting age and validity flags.
 */
public interface DisplayRetriever {

    boolean getIsOld();

    boolean getIsValid();
}
