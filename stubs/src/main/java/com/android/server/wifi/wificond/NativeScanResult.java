package com.android.server.wifi.wificond;

import java.util.BitSet;
import java.util.List;

/**
 * Stand-in for the device's own NativeScanResult (the SDK 29-30 wificond parcelable), so that
 * wifi/ compiles here; the device supplies the real one. Only the fields the code sets.
 */
public class NativeScanResult {
    public byte[] ssid;
    public byte[] bssid;
    public byte[] infoElement;
    public int frequency;
    public int signalMbm;
    public long tsf;
    public BitSet capability;
    public boolean associated;
    public List<Object> radioChainInfos;
}
