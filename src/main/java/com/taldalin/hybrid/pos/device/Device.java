/*
 * Interface each terminal type implements to connect its services and report its identity.
 */
package com.taldalin.hybrid.pos.device;

import android.content.Context;

/**
 * A POS terminal: initDevice connects its services, then it reports its serial number and, where
 * it has them, its IP and address (null otherwise).
 */
public interface Device {
    void initDevice(Context context);

    String getSN();

    /**
     * Terminals that cannot report an IP or an address leave these defaults, which return null.
     */
    default String getIP() {
        return null;
    }

    default String getAddress() {
        return null;
    }
}
