// Stand-in for the beacon radio library: a region of beacons, by UUID and optional major/minor.
package com.wellavex.beacon;

import java.util.UUID;

public class Region {
    private final String identifier;
    private final UUID proximityUUID;
    private final Integer major;
    private final Integer minor;

    public Region(String identifier, UUID proximityUUID, Integer major, Integer minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public String toString() {
        return "Region(" + identifier + ", " + proximityUUID + ", " + major + ", " + minor + ")";
    }
}
