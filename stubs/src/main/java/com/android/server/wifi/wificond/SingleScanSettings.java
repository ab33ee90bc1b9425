package com.android.server.wifi.wificond;

/**
 * Stand-in for the device's own SingleScanSettings (the SDK 29-30 wificond parcelable), so that wifi/
 * compiles here; the device supplies the real one. The code only passes it through.
 */
public class SingleScanSettings {
}
