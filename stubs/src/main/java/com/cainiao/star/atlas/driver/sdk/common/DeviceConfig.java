package com.cainiao.star.atlas.driver.sdk.common;

import java.util.Map;

/**
 * Stand-in for the IoT platform's driver SDK: the config of one device that the platform hands
 * to the driver.
 */
public class DeviceConfig {

    private final String iotId;
    private final String deviceName;
    private final Map<String, Object> connParams;

    public DeviceConfig(String iotId, String deviceName, Map<String, Object> connParams) {
        this.iotId = iotId;
        this.deviceName = deviceName;
        this.connParams = connParams;
    }

    public String getIotId() {
        return iotId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public Map<String, Object> getConnParams() {
        return connParams;
    }
}
