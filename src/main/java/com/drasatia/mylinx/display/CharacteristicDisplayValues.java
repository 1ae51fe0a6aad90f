package com.drasatia.mylinx.display;

import java.util.List;
import java.util.UUID;

/**
 * Notification-response characteristics.
 */
public class CharacteristicDisplayValues {

    /**
     * Characteristic UUID.
     */
    public UUID uuid = null;

    /**
     * List of displayable items for the characteristic.
     */
    public List<DisplayValueDecoder> displayable;

    /**
     * Constructor.
     * @param uuid characteristic UUID.
     * @param displayable list of displayable items for the characteristic.
     */
    public CharacteristicDisplayValues(UUID uuid, List<DisplayValueDecoder> displayable) {
        // Both references are stored as given, with no copy or null check.
        this.uuid = uuid;
        this.displayable = displayable;
    }
}
