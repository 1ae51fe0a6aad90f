package com.drasatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.drasatia.mylinx.bluetooth.UUIDs;
import com.drasatia.mylinx.bluetooth.values.BTValueReadControl;
import com.drasatia.mylinx.bluetooth.values.NodeInfo;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stands in for the device's Bluetooth LE module, played through Robolectric's Bluetooth shadows.
 * It advertises its name and address with the Statistics service, accepts a GATT connection and
 * serves the Statistics, NodeInfo, NotifyRead and TimeSync services that UUIDs names. Every read
 * is answered from the fields below, every write as the readers in mylinx/bluetooth/readers expect.
 */
public class BleModuleStandIn {
    /** How long the module takes to answer a Request Current Time. */
    public static final long TIME_REQUEST_ANSWER_MS = 100;
    private static final long EPOCH_2010_MS = 1262304000000L;
    private static final int CHUNK = 20;
    private static final byte[] READ_CONTROL_IDLE = {(byte) 0xff, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final UUID CCC = UUID.fromString(UUIDs.CLIENT_CHARACTERISTIC_CONFIG);

    public final String name;
    public final String address;
    /** False: the module refuses connections and the link drops with GATT_FAILURE. */
    public boolean acceptsConnections = true;

    /** Service versions, major << 8 | minor. */
    public int statisticsVersion = 0x0100, nodeInfoVersion = 0x0100, notifyReadVersion = 0x0100, timeSyncVersion = 0x0300;
    /** The 32-bit payload of each four-byte Statistics characteristic by UUID; absent ones read 0. */
    public final Map<UUID, Long> statistics = new HashMap<>();
    public int errorCode, errorSubcode;
    public String systemName = "", programName = "";
    public final List<NodeInfo> nodes = new ArrayList<>();
    /** The bytes NotifyRead sends for a Read Control type: 1 to 3 the event logs. */
    public final Map<Integer, byte[]> readData = new HashMap<>();
    /**
     * The time series it has recorded, by slot, oldest first: each slot's data bytes, the k-th at
     * data index k. The head anchor is the first slot at index 0, the tail the last slot's last byte.
     */
    public final LinkedHashMap<Long, byte[]> timeSeries = new LinkedHashMap<>();
    /** The module's clock minus the phone's, in milliseconds. */
    public long clockOffsetMs;

    private int nodeIndex;
    private boolean timeRequested;
    private Long answeredTime;
    private int setTimeResult;
    private byte[] readControl = READ_CONTROL_IDLE, readStatus = readStatus(false, 0), lastData = new byte[0];
    private final Set<UUID> notifying = new HashSet<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    /** Switches the module on: from now on a scan that starts finds its advertisement. */
    public BleModuleStandIn(String name, String address) {
        this.name = name;
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        // The RSSI is a fixed -60 and the timestamp 0, whereas a real advertisement's RSSI varies
        // with the link.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertisement(), -60, 0));
    }

    /** Flags, the Statistics service UUID and the complete local name. */
    private ScanRecord advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        UUID uuid = UUIDs.StatisticsService.uuid;
        ByteBuffer b = ByteBuffer.allocate(23 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        b.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        b.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return ScanRecord.parseFromBytes(b.array());
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying.clear();
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        // Every service that UUIDs names with all its characteristics, but the standard Device
        // Information service, which no reader uses.
        for (Class<?> declaring : UUIDs.class.getClasses()) {
            if (declaring == UUIDs.DeviceInfoService.class) continue;
            try {
                BluetoothGattService service = new BluetoothGattService(
                        (UUID) declaring.getField("uuid").get(null), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                for (Field field : declaring.getClasses()[0].getFields()) {
                    BluetoothGattCharacteristic characteristic = characteristic((UUID) field.get(null));
                    service.addCharacteristic(characteristic);
                    if (characteristic.getDescriptor(CCC) != null) shadow.allowCharacteristicNotification(characteristic);
                }
                shadow.addDiscoverableService(service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        handler.post(() -> {
            if (acceptsConnections) shadow.notifyConnection(address);
            else app.onConnectionStateChange(newGatt, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid) {
        boolean writable = uuid.equals(UUIDs.NodeInfoService.Characteristics.nodeIndexRequest)
                || uuid.equals(UUIDs.NotifyReadService.Characteristics.readControl)
                || uuid.equals(UUIDs.TimeSyncService.Characteristics.requestCurrentTime)
                || uuid.equals(UUIDs.TimeSyncService.Characteristics.setCurrentTime);
        boolean notifies = uuid.equals(UUIDs.NotifyReadService.Characteristics.readStatus)
                || uuid.equals(UUIDs.NotifyReadService.Characteristics.readData);
        int properties = BluetoothGattCharacteristic.PROPERTY_READ
                | (writable ? BluetoothGattCharacteristic.PROPERTY_WRITE : 0)
                | (notifies ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : 0);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The shadow answers a read only when the characteristic holds a value; the Link puts the
        // module's own value in its place.
        characteristic.setValue(new byte[0]);
        if (notifies) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return characteristic;
    }

    /**
     * Stands between the shadow's GATT and the app's callback: the module answers each read from
     * its state and takes in each write and notification switch before the app hears of them.
     */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] answer = valueOf(c.getUuid());
            c.setValue(answer);
            app.onCharacteristicRead(g, c, answer, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c.getUuid(), c.getValue());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Any non-zero first byte counts as notifications on, so writing the indication value
            // 0x02 also turns them on; the Bluetooth standard keeps the notification and
            // indication bits apart.
            if (d.getValue()[0] != 0) notifying.add(d.getCharacteristic().getUuid());
            else notifying.remove(d.getCharacteristic().getUuid());
            app.onDescriptorWrite(g, d, status);
        }
    }

    private byte[] valueOf(UUID c) {
        NodeInfo node = nodeIndex < nodes.size() ? nodes.get(nodeIndex) : new NodeInfo();
        if (c.equals(UUIDs.StatisticsService.Characteristics.version)) return version(statisticsVersion);
        if (c.equals(UUIDs.StatisticsService.Characteristics.errorState)) return mbv((byte) 1, (byte) errorCode, (byte) errorSubcode, (byte) 0);
        List<Long> slots = new ArrayList<>(timeSeries.keySet());
        long first = slots.isEmpty() ? 0 : slots.get(0), last = slots.isEmpty() ? 0 : slots.get(slots.size() - 1);
        if (c.equals(UUIDs.StatisticsService.Characteristics.timeSeriesHeadAnchor)) return mbv(anchor(first, 0));
        if (c.equals(UUIDs.StatisticsService.Characteristics.timeSeriesTailAnchor)) return mbv(anchor(last, slots.isEmpty() ? 0 : timeSeries.get(last).length));
        if (c.equals(UUIDs.StatisticsService.Characteristics.systemName)) return utf8(systemName);
        if (c.equals(UUIDs.StatisticsService.Characteristics.programName)) return utf8(programName);
        if (c.equals(UUIDs.NodeInfoService.Characteristics.version)) return version(nodeInfoVersion);
        if (c.equals(UUIDs.NodeInfoService.Characteristics.nodeCount)) return mbv((byte) nodes.size());
        if (c.equals(UUIDs.NodeInfoService.Characteristics.nodeIndexConfirm)) return mbv((byte) nodeIndex);
        if (c.equals(UUIDs.NodeInfoService.Characteristics.moduleType)) return mbv((byte) node.moduleType);
        if (c.equals(UUIDs.NodeInfoService.Characteristics.moduleDescription)) return utf8(node.moduleDescription);
        if (c.equals(UUIDs.NodeInfoService.Characteristics.serialNumber)) return utf8(node.serialNumber);
        if (c.equals(UUIDs.NodeInfoService.Characteristics.softwareVersion)) return utf8(node.softwareVersion);
        if (c.equals(UUIDs.NodeInfoService.Characteristics.hardwareVersion)) return utf8(node.hardwareVersion);
        if (c.equals(UUIDs.NotifyReadService.Characteristics.version)) return version(notifyReadVersion);
        if (c.equals(UUIDs.NotifyReadService.Characteristics.readControl)) return readControl;
        if (c.equals(UUIDs.NotifyReadService.Characteristics.readStatus)) return readStatus;
        if (c.equals(UUIDs.NotifyReadService.Characteristics.readData)) return lastData;
        if (c.equals(UUIDs.TimeSyncService.Characteristics.version)) return version(timeSyncVersion);
        if (c.equals(UUIDs.TimeSyncService.Characteristics.requestCurrentTime)) return new byte[]{(byte) (timeRequested ? 1 : 0)};
        // The valid flag stays clear until the module has answered a request.
        if (c.equals(UUIDs.TimeSyncService.Characteristics.currentTime)) return answeredTime == null ? new byte[]{5, 0, 0, 0, 0, 0} : timestamp(answeredTime);
        if (c.equals(UUIDs.TimeSyncService.Characteristics.setCurrentTimeResult)) return mbv((byte) setTimeResult);
        long v = statistics.getOrDefault(c, 0L);
        return mbv((byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24));
    }

    private void written(UUID c, byte[] value) {
        if (c.equals(UUIDs.NodeInfoService.Characteristics.nodeIndexRequest)) {
            nodeIndex = value[0] & 0xff;
        } else if (c.equals(UUIDs.NotifyReadService.Characteristics.readControl)) {
            startRead(value);
        } else if (c.equals(UUIDs.TimeSyncService.Characteristics.requestCurrentTime) && value[0] != 0) {
            timeRequested = true;
            handler.postDelayed(() -> {
                answeredTime = now();
                timeRequested = false;
            }, TIME_REQUEST_ANSWER_MS);
        } else if (c.equals(UUIDs.TimeSyncService.Characteristics.setCurrentTime)) {
            setTimeResult = value.length == 5 ? 1 : 0;
            if (value.length == 5) clockOffsetMs = time(value) - new Date().getTime();
        }
    }

    /** Read Control: readStatus started with the length, the bytes in readData, readStatus ended. */
    private void startRead(byte[] control) {
        if ((control[0] & 0xff) == 0xff) {
            readControl = READ_CONTROL_IDLE;
            return;
        }
        readControl = control.clone();
        final List<byte[]> packets = new ArrayList<>();
        if (control[0] == BTValueReadControl.TYPE_FUNCTION_READ_TIME_SERIES) {
            timeSeriesFrames(ByteBuffer.wrap(control, 1, 6).order(ByteOrder.LITTLE_ENDIAN), packets);
        } else {
            byte[] data = readData.getOrDefault(control[0] & 0xff, new byte[0]);
            for (int i = 0; i < data.length; i += CHUNK) packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
        }
        final int length = packets.stream().mapToInt(p -> p.length).sum();
        handler.post(() -> {
            readStatus = readStatus(true, length);
            notify(UUIDs.NotifyReadService.Characteristics.readStatus, readStatus);
            for (byte[] packet : packets) {
                lastData = packet;
                notify(UUIDs.NotifyReadService.Characteristics.readData, lastData);
            }
            readControl = READ_CONTROL_IDLE;
            readStatus = readStatus(false, length);
            notify(UUIDs.NotifyReadService.Characteristics.readStatus, readStatus);
        });
    }

    /**
     * The time series after the start anchor in frames of at most CHUNK bytes, a frame to a
     * notification, in the layout src/main/cpp/native-lib.c decodes: the frame's length, the end
     * anchor (slot, data index of the last byte), then the bytes. A frame keeps to one slot.
     */
    private void timeSeriesFrames(ByteBuffer start, List<byte[]> frames) {
        long startSlot = start.getInt() & 0xffffffffL;
        int startIndex = start.getShort() & 0xffff;
        for (Map.Entry<Long, byte[]> slot : timeSeries.entrySet()) {
            byte[] data = slot.getValue();
            int from = slot.getKey() < startSlot ? data.length : slot.getKey() == startSlot ? startIndex : 0;
            for (int i = from; i < data.length; i += CHUNK - 8) {
                int end = Math.min(data.length, i + CHUNK - 8);
                frames.add(ByteBuffer.allocate(8 + end - i).order(ByteOrder.LITTLE_ENDIAN).putShort((short) (8 + end - i))
                        .put(anchor(slot.getKey(), end)).put(data, i, end - i).array());
            }
        }
    }

    private static byte[] anchor(long slot, int dataIndex) {
        return ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).putInt((int) slot).putShort((short) dataIndex).array();
    }

    /** Sends a notification if the app has switched it on through the 0x2902 descriptor. */
    private void notify(UUID uuid, byte[] value) {
        if (!notifying.contains(uuid)) return;
        BluetoothGattCharacteristic c = gatt.getService(UUIDs.NotifyReadService.uuid).getCharacteristic(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    private long now() {
        return new Date().getTime() + clockOffsetMs;
    }

    /** Header 0x85, then seconds since 2010 (30 bits) and milliseconds (10 bits), big-endian. */
    private static byte[] timestamp(long ms) {
        long t = ms - EPOCH_2010_MS;
        long v = (t / 1000) << 10 | (t % 1000);
        return new byte[]{(byte) 0x85, (byte) (v >> 32), (byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    /** The five bytes of a timestamp without its header. */
    private static long time(byte[] b) {
        long v = 0;
        for (byte x : b) v = v << 8 | (x & 0xff);
        return EPOCH_2010_MS + (v >> 10) * 1000 + (v & 0x3ff);
    }

    private static byte[] readStatus(boolean started, int length) {
        return new byte[]{(byte) 0x84, (byte) length, (byte) (length >> 8), (byte) (length >> 16),
                (byte) ((length >> 24) & 0x7f | (started ? 0x80 : 0))};
    }

    /** A multibyte value: header with the valid flag and the payload size, then the payload. */
    private static byte[] mbv(byte... payload) {
        byte[] v = new byte[payload.length + 1];
        v[0] = (byte) (0x80 | payload.length);
        System.arraycopy(payload, 0, v, 1, payload.length);
        return v;
    }

    private static byte[] version(int v) {
        return new byte[]{(byte) v, (byte) (v >> 8)};
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
