// Stand-in for the beacon radio library: one ranged beacon.
package com.wellavex.beacon;

public class Beacon {
    private final String proximityUUID;
    private final int major;
    private final int minor;

    public Beacon(String proximityUUID, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public String getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
