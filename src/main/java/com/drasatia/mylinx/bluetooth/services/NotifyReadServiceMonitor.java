/*
 * Gives readers access to the notify-read service. The getters return the service's value objects,
 * the read methods request the read-control or read-status characteristic with a callback, and
 * writeReadControl sends raw read-control bytes.
 */
package com.drasatia.mylinx.bluetooth.services;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValueReadControl;
import com.drasatia.mylinx.bluetooth.values.BTValueReadStatus;

public class NotifyReadServiceMonitor extends ServiceMonitor
{
    private NotifyReadService mNotifyReadService;

    public NotifyReadServiceMonitor(NotifyReadService notifyReadService)
    {
        super(notifyReadService);
        mNotifyReadService = notifyReadService;
    }

    public BTValueReadControl getReadControl() {
        return mNotifyReadService.getReadControl();
    }

    public BTValueReadStatus getReadStatus() {
        return mNotifyReadService.getReadStatus();
    }

    public void readReadControl(ReadCallback callback) {
        readCharacteristic(UUIDs.NotifyReadService.Characteristics.readControl, callback);
    }

    public void readReadStatus(ReadCallback callback) {
        readCharacteristic(UUIDs.NotifyReadService.Characteristics.readStatus, callback);
    }

    /**
     * The bytes are sent exactly as given; nothing here checks their length or content.
     */
    public void writeReadControl(byte[] readControl, WriteCallback callback) {
        writeCharacteristic(UUIDs.NotifyReadService.Characteristics.readControl, readControl, callback);
   }
}
