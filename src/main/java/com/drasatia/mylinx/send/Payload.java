/*
 * Groups a dealer code with event, node, statistics and time-series sections; clear nulls the code
 * and has each section clear itself.
 */
package com.drasatia.mylinx.send;

public class Payload
{
    public String dealerCode = null;

    public EventLogPayload   events     = new EventLogPayload();
    public NodesPayload      nodes      = new NodesPayload();
    public StatisticsPayload stats      = new StatisticsPayload();
    public TimeSeriesPayload timeSeries = new TimeSeriesPayload();

    public void clear()
    {
        dealerCode = null;

        events.clear();
        nodes.clear();
        stats.clear();
        timeSeries.clear();
    }
}
