package com.cainiao.star.atlas.driver.sdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cainiao.star.atlas.driver.sdk.common.DeviceConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in for the IoT platform's driver SDK. In the platform's place, start() reads its lines
 * from standard input: "connect {json}", "disconnect iotId" and "alive iotId"; postEvent prints
 * each event on standard output instead of uploading it.
 */
public abstract class ClientDriver {

    private final String driverName;

    public ClientDriver(String driverName) throws Exception {
        this.driverName = driverName;
    }

    public abstract Boolean connect(DeviceConfig deviceConfig);

    public abstract Boolean disconnect(String iotId);

    public abstract Boolean isConnectionAlive(String iotId);

    public void start() {
        Thread platform = new Thread(this::readPlatformLines, driverName + "-platform");
        platform.setDaemon(true);
        platform.start();
    }

    private void readPlatformLines() {
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] words = line.trim().split("\\s+", 2);
                if (words[0].isEmpty()) {
                    continue;
                }
                try {
                    System.out.println(words[0] + " -> " + call(words[0], words.length > 1 ? words[1] : ""));
                } catch (Exception e) {
                    System.out.println(words[0] + " error: " + e);
                }
            }
        } catch (IOException e) {
            System.out.println("platform input closed: " + e);
        }
    }

    private Object call(String command, String argument) {
        switch (command) {
            case "connect":
                JSONObject config = JSON.parseObject(argument);
                return connect(new DeviceConfig(config.getString("iotId"), config.getString("deviceName"),
                        config.getJSONObject("connParams")));
            case "disconnect":
                return disconnect(argument);
            case "alive":
                return isConnectionAlive(argument);
            default:
                return "unknown command, use connect {json}, disconnect <iotId> or alive <iotId>";
        }
    }

    public void postEvent(String iotId, String eventName, Map<String, Object> params) {
        JSONObject event = new JSONObject(true);
        event.put("iotId", iotId);
        event.put("eventName", eventName);
        event.put("params", params);
        System.out.println("event " + event.toJSONString());
    }
}
