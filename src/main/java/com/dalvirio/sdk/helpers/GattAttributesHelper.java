/*
 * Collects the UUIDs of the GATT services, characteristics and descriptor the SDK uses, and maps
 * each one to a readable name. The standard ones are built from their 16-bit numbers with uuid16;
 * the ball's own two are full 128-bit values. lookup gives the name for a UUID string, or a
 * fallback.
 */
package com.dalvirio.sdk.helpers;

import java.util.HashMap;
import java.util.UUID;

/**
 * The GATT services and characteristics that the SDK knows, by UUID.
 */
public class GattAttributesHelper {
    public static final UUID GENERIC_ACCESS = uuid16("1800");
    public static final UUID DEVICE_NAME = uuid16("2a00");
    public static final UUID DEVICE_INFORMATION = uuid16("180a");
    public static final UUID FIRMWARE_REVISION = uuid16("2a26");
    public static final UUID BATTERY_SERVICE = uuid16("180f");
    public static final UUID BATTERY_LEVEL = uuid16("2a19");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = uuid16("2902");
    // The ball's own service and the characteristic that notifies its motion samples
    public static final UUID BALL_SERVICE = UUID.fromString("d0a1b000-7e1c-4b5a-9c3e-5ba11d0c0001");
    public static final UUID BALL_MOTION = UUID.fromString("d0a1b001-7e1c-4b5a-9c3e-5ba11d0c0001");

    /**
     * Keyed by UUID.toString(), which is lowercase, so lookup matches only lowercase UUID strings.
     * It is filled once, in the static block.
     */
    private static final HashMap<String, String> attributes = new HashMap<>();

    static {
        attributes.put(GENERIC_ACCESS.toString(), "Generic Access");
        attributes.put(DEVICE_NAME.toString(), "Device Name");
        attributes.put(DEVICE_INFORMATION.toString(), "Device Information");
        attributes.put(FIRMWARE_REVISION.toString(), "Firmware Revision String");
        attributes.put(BATTERY_SERVICE.toString(), "Battery");
        attributes.put(BATTERY_LEVEL.toString(), "Battery Level");
        attributes.put(CLIENT_CHARACTERISTIC_CONFIG.toString(), "Client Characteristic Configuration");
        attributes.put(BALL_SERVICE.toString(), "Ball");
        attributes.put(BALL_MOTION.toString(), "Ball Motion");
    }

    /**
     * Puts a 16-bit short form onto the Bluetooth base UUID: "180f" becomes
     * 0000180f-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid16(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Returns the stored name, or defaultName for any UUID not in the table; a null uuid also gets
     * defaultName, since HashMap accepts a null key.
     */
    public static String lookup(String uuid, String defaultName) {
        String name = attributes.get(uuid);
        return name == null ? defaultName : name;
    }
}
