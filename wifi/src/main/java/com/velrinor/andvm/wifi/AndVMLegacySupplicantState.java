package com.velrinor.andvm.wifi;

/**
 * Connection state of the HIDL 1.0 supplicant, shared with the wificond services through
 * AndVMSupplicantService's static queries.
 */
final class AndVMLegacySupplicantState {
    private static final int SIGNAL_RSSI_DBM = -45;
    private static final int TX_BITRATE_MBPS = 286;
    private static final int FREQUENCY_MHZ = 2437;
    private static final int RX_BITRATE_MBPS = 286;

    private static boolean connected;
    private static long associationGeneration;

    private AndVMLegacySupplicantState() {
    }

    /**
     * The generation moves only when the state changes, so repeating the same state leaves it.
     */
    static synchronized void publish(boolean value) {
        if (connected == value) return;
        connected = value;
        associationGeneration++;
    }

    static synchronized boolean connected() {
        return connected;
    }

    static synchronized long associationGeneration() {
        return associationGeneration;
    }

    /**
     * RSSI, TX rate, frequency, RX rate while connected, as AndVMSupplicantService.signalPoll
     * orders them; an empty array otherwise, for which getPacketCounters reports no counters.
     */
    static synchronized int[] signalPoll() {
        if (!connected) return new int[0];
        return new int[]{SIGNAL_RSSI_DBM, TX_BITRATE_MBPS, FREQUENCY_MHZ, RX_BITRATE_MBPS};
    }
}
