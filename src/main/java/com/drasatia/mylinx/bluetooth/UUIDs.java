/*
 * Groups the Bluetooth GATT identifiers the app talks to, one nested class per service with its
 * service UUID and a Characteristics class of characteristic UUIDs. The device-information entries
 * and CLIENT_CHARACTERISTIC_CONFIG use the standard Bluetooth base UUID form, while the four
 * custom services share one scheme: the second group picks the service and the first group numbers
 * the characteristic. Some services also repeat their characteristic UUIDs as plain String
 * constants in a Strings class. Everything is static, so callers reference values directly without
 * creating objects.
 */
package com.drasatia.mylinx.bluetooth;

import java.util.UUID;

public class UUIDs {

    /**
     * Standard Bluetooth Device Information service; its UUID and those of its characteristics are
     * 16-bit assigned values placed in the base form 0000xxxx-0000-1000-8000-00805f9b34fb.
     */
    public static class DeviceInfoService {
        public static final UUID uuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");

        public static class Characteristics {
            public static final UUID modelNumber = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
            public static final UUID serialNumber = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
            public static final UUID firmwareRevision = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
            public static final UUID hardwareRevision = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
            public static final UUID manufacturerName = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");

        };
    };

    /**
     * Custom services all end in -11e5-8000-70b3d5ab9018; the second group tells them apart, here
     * 1001, with 1000 for statistics, 1002 for notify-read and 1003 for time sync. Each service
     * UUID has 00000000 as its first group.
     */
    public static class NodeInfoService {
        public static final UUID uuid = UUID.fromString("00000000-1001-11e5-8000-70b3d5ab9018");

        /**
         * Characteristic UUIDs keep the service's second group and use 0001NNNN as the first
         * group, with NNNN counting up from 0000 for version; here 0000 to 0008 gives nine
         * characteristics.
         */
        public static class Characteristics {
            public static final UUID version = UUID.fromString("00010000-1001-11e5-8000-70b3d5ab9018");
            public static final UUID nodeCount = UUID.fromString("00010001-1001-11e5-8000-70b3d5ab9018");
            public static final UUID nodeIndexRequest = UUID.fromString("00010002-1001-11e5-8000-70b3d5ab9018");
            public static final UUID nodeIndexConfirm = UUID.fromString("00010003-1001-11e5-8000-70b3d5ab9018");
            public static final UUID moduleType = UUID.fromString("00010004-1001-11e5-8000-70b3d5ab9018");
            public static final UUID moduleDescription = UUID.fromString("00010005-1001-11e5-8000-70b3d5ab9018");
            public static final UUID serialNumber = UUID.fromString("00010006-1001-11e5-8000-70b3d5ab9018");
            public static final UUID softwareVersion = UUID.fromString("00010007-1001-11e5-8000-70b3d5ab9018");
            public static final UUID hardwareVersion = UUID.fromString("00010008-1001-11e5-8000-70b3d5ab9018");

            /**
             * String copies of the UUIDs above; being compile-time constants they can serve as
             * switch case labels, which UUID objects cannot. They are lowercase, matching what
             * UUID.toString produces, so a string compare against a parsed UUID succeeds. Each
             * must be edited together with its UUID twin or the two will stop matching.
             */
            public static class Strings {
                public static final String version = "00010000-1001-11e5-8000-70b3d5ab9018";
                public static final String nodeCount = "00010001-1001-11e5-8000-70b3d5ab9018";
                public static final String nodeIndexRequest = "00010002-1001-11e5-8000-70b3d5ab9018";
                public static final String nodeIndexConfirm = "00010003-1001-11e5-8000-70b3d5ab9018";
                public static final String moduleType = "00010004-1001-11e5-8000-70b3d5ab9018";
                public static final String moduleDescription = "00010005-1001-11e5-8000-70b3d5ab9018";
                public static final String serialNumber = "00010006-1001-11e5-8000-70b3d5ab9018";
                public static final String softwareVersion = "00010007-1001-11e5-8000-70b3d5ab9018";
                public static final String hardwareVersion = "00010008-1001-11e5-8000-70b3d5ab9018";
            }
        }
    }

    /**
     * Statistics is the custom service with second group 1000.
     */
    public static class StatisticsService {
        public static final UUID uuid = UUID.fromString("00000000-1000-11e5-8000-70b3d5ab9018");

        /**
         * Numbered 0000 through 001c in hex, that is 29 characteristics; an added one would take
         * the next index, 0001001d, in the same service group.
         */
        public static class Characteristics {
            public static final UUID version = UUID.fromString("00010000-1000-11e5-8000-70b3d5ab9018");
            public static final UUID batteryChargingTime = UUID.fromString("00010001-1000-11e5-8000-70b3d5ab9018");
            public static final UUID chargeCycles = UUID.fromString("00010002-1000-11e5-8000-70b3d5ab9018");
            public static final UUID band1IndicatorTime = UUID.fromString("00010003-1000-11e5-8000-70b3d5ab9018");
            public static final UUID band2IndicatorTime = UUID.fromString("00010004-1000-11e5-8000-70b3d5ab9018");
            public static final UUID band3IndicatorTime = UUID.fromString("00010005-1000-11e5-8000-70b3d5ab9018");
            public static final UUID band4IndicatorTime = UUID.fromString("00010006-1000-11e5-8000-70b3d5ab9018");
            public static final UUID band5IndicatorTime = UUID.fromString("00010007-1000-11e5-8000-70b3d5ab9018");
            public static final UUID averageBatteryVoltage = UUID.fromString("00010008-1000-11e5-8000-70b3d5ab9018");
            public static final UUID lastChargeTimestamp = UUID.fromString("00010009-1000-11e5-8000-70b3d5ab9018");
            /**
             * From here the index continues in hex, so 0001000a follows 00010009 rather than
             * 00010010.
             */
            public static final UUID highBatteryEvents = UUID.fromString("0001000a-1000-11e5-8000-70b3d5ab9018");
            public static final UUID lowBatteryEvents = UUID.fromString("0001000b-1000-11e5-8000-70b3d5ab9018");
            public static final UUID deepDischargeWarnings = UUID.fromString("0001000c-1000-11e5-8000-70b3d5ab9018");
            public static final UUID stateOfCharge = UUID.fromString("0001000d-1000-11e5-8000-70b3d5ab9018");
            public static final UUID averageMotorCurrent = UUID.fromString("0001000e-1000-11e5-8000-70b3d5ab9018");
            public static final UUID maxLeftMotorCurrent = UUID.fromString("0001000f-1000-11e5-8000-70b3d5ab9018");
            public static final UUID maxLeftMotorCurrentTime = UUID.fromString("00010010-1000-11e5-8000-70b3d5ab9018");
            public static final UUID maxRightMotorCurrent = UUID.fromString("00010011-1000-11e5-8000-70b3d5ab9018");
            public static final UUID maxRightMotorCurrentTime = UUID.fromString("00010012-1000-11e5-8000-70b3d5ab9018");
            public static final UUID poweredUpTime = UUID.fromString("00010013-1000-11e5-8000-70b3d5ab9018");
            public static final UUID driveTime = UUID.fromString("00010014-1000-11e5-8000-70b3d5ab9018");
            public static final UUID averageDriveTime = UUID.fromString("00010015-1000-11e5-8000-70b3d5ab9018");
            public static final UUID timeNearMaximumCurrent = UUID.fromString("00010016-1000-11e5-8000-70b3d5ab9018");
            public static final UUID errorState = UUID.fromString("00010017-1000-11e5-8000-70b3d5ab9018");
            public static final UUID timeSeriesHeadAnchor = UUID.fromString("00010018-1000-11e5-8000-70b3d5ab9018");
            public static final UUID timeSeriesTailAnchor = UUID.fromString("00010019-1000-11e5-8000-70b3d5ab9018");
            public static final UUID systemName = UUID.fromString("0001001a-1000-11e5-8000-70b3d5ab9018");
            public static final UUID programName = UUID.fromString("0001001b-1000-11e5-8000-70b3d5ab9018");
            public static final UUID hourlyNotification = UUID.fromString("0001001c-1000-11e5-8000-70b3d5ab9018");

            /**
             * Only version has a string copy in this service, unlike the node-info and time-sync
             * groups, which mirror every characteristic.
             */
            public static class Strings {
                public static final String version = "00010000-1000-11e5-8000-70b3d5ab9018";
            }
        }
    }

    /**
     * Time sync uses second group 1003, with five characteristics indexed 0000 to 0004.
     */
    public static class TimeSyncService {
        public static final UUID uuid = UUID.fromString("00000000-1003-11e5-8000-70b3d5ab9018");

        public static class Characteristics {
            public static final UUID version = UUID.fromString("00010000-1003-11e5-8000-70b3d5ab9018");
            public static final UUID requestCurrentTime = UUID.fromString("00010001-1003-11e5-8000-70b3d5ab9018");
            public static final UUID currentTime = UUID.fromString("00010002-1003-11e5-8000-70b3d5ab9018");
            public static final UUID setCurrentTime = UUID.fromString("00010003-1003-11e5-8000-70b3d5ab9018");
            public static final UUID setCurrentTimeResult = UUID.fromString("00010004-1003-11e5-8000-70b3d5ab9018");

            /**
             * Same five values as the UUIDs above, though listed with requestCurrentTime after
             * currentTime; order here has no effect since each constant is looked up by name.
             */
            public static class Strings {
                public static final String version = "00010000-1003-11e5-8000-70b3d5ab9018";
                public static final String currentTime = "00010002-1003-11e5-8000-70b3d5ab9018";
                public static final String requestCurrentTime = "00010001-1003-11e5-8000-70b3d5ab9018";
                public static final String setCurrentTime = "00010003-1003-11e5-8000-70b3d5ab9018";
                public static final String setCurrentTimeResult = "00010004-1003-11e5-8000-70b3d5ab9018";
            }
        }
    }

    /**
     * Notify-read uses second group 1002, with four characteristics indexed 0000 to 0003.
     */
    public static class NotifyReadService {
        public static final UUID uuid = UUID.fromString("00000000-1002-11e5-8000-70b3d5ab9018");

        public static class Characteristics {
            public static final UUID version = UUID.fromString("00010000-1002-11e5-8000-70b3d5ab9018");
            public static final UUID readControl = UUID.fromString("00010001-1002-11e5-8000-70b3d5ab9018");
            public static final UUID readStatus = UUID.fromString("00010002-1002-11e5-8000-70b3d5ab9018");
            public static final UUID readData = UUID.fromString("00010003-1002-11e5-8000-70b3d5ab9018");

            public static class Strings {
                public static final String version = "00010000-1002-11e5-8000-70b3d5ab9018";
                public static final String readControl = "00010001-1002-11e5-8000-70b3d5ab9018";
                public static final String readStatus = "00010002-1002-11e5-8000-70b3d5ab9018";
                public static final String readData = "00010003-1002-11e5-8000-70b3d5ab9018";
            }
        }
    }

    /**
     * Standard Client Characteristic Configuration descriptor, 0x2902 in the Bluetooth base form;
     * by the Bluetooth standard a client writes it on a characteristic to turn notifications or
     * indications on or off. It is a String rather than a UUID, so callers must parse it before
     * using it in a UUID lookup.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
}
