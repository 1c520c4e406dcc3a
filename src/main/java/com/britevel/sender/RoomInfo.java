/*
 * Holds one discovered room's display and connection data as public mutable fields, with a sort
 * order for ranked lists and a field-by-field copy.
 */
package com.britevel.sender;

public class RoomInfo implements Comparable<RoomInfo> {
    public static final int MDNS_LEVEL = -100;
    
    public int age = 0;
    public int color1 = 0;
    public int color2 = 0;
    public String hostname = "WPS";
    public String ip = "127.0.0.1";
    public String ssid = "";
    public int level = MDNS_LEVEL;
    public int missCount = 0;
    public boolean isIpConnection = false;
    public boolean hasMdns = false;

    @Override
    public String toString() {
        return String.format("age = %s, hostname = %s, ssid = %s, ip = %s, " +
                        "colors = [%d, %d], level = %d, hasMdns = %s",
                age, hostname, ssid, ip, color1, color2, level, (hasMdns ? "true" : "false"));
    }

    @Override
    public int compareTo(RoomInfo o) {
        // Sorts higher level first, then fewer misses, then hostname. Example: levels -40 and -70
        // give (-40 + 70) * -1 = -30, so the room at -40 comes first.
        int result = (level - o.level) * -1;
        if (result == 0) {
            result = missCount - o.missCount;
            if (result == 0) {
                result = hostname.compareTo(o.hostname);
            }
        }
        return result;
    }

    @Override
    public RoomInfo clone() {
        RoomInfo roomInfo = new RoomInfo();
        roomInfo.age = age;
        roomInfo.color1 = color1;
        roomInfo.color2 = color2;
        roomInfo.hostname = hostname;
        roomInfo.ip = ip;
        roomInfo.ssid = ssid;
        roomInfo.level = level;
        roomInfo.missCount = missCount;
        roomInfo.isIpConnection = isIpConnection;
        roomInfo.hasMdns = hasMdns;
        return roomInfo;
    }
}
