/*
 * Runs a standalone system-UID process that registers a binder service implementing the nl80211
 * wificond interface and answers it from synthetic data instead of a kernel radio. One shared
 * ClientInterface, with its one Scanner, is handed out by createClientInterface and withdrawn by
 * tearDownClientInterface. The clientCreated flag decides whether GetClientInterfaces reports it
 * and whether a teardown does anything. Scan calls rebuild the scanner's latest result array from
 * AndVMWifiScanSource records on every request and then notify the subscribed scan or PNO callback
 * synchronously. Signal polling is delegated to AndVMSupplicantService, access-point calls report
 * nothing, and management frames are never sent.
 */
package com.velrinor.andvm.wifi;

import android.net.wifi.nl80211.DeviceWiphyCapabilities;
import android.net.wifi.nl80211.IApInterface;
import android.net.wifi.nl80211.IClientInterface;
import android.net.wifi.nl80211.IInterfaceEventCallback;
import android.net.wifi.nl80211.IPnoScanEvent;
import android.net.wifi.nl80211.IScanEvent;
import android.net.wifi.nl80211.ISendMgmtFrameEvent;
import android.net.wifi.nl80211.IWifiScannerImpl;
import android.net.wifi.nl80211.IWificond;
import android.net.wifi.nl80211.IWificondEventCallback;
import android.net.wifi.nl80211.NativeScanResult;
import android.net.wifi.nl80211.PnoSettings;
import android.net.wifi.nl80211.SingleScanSettings;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.os.BinderInternal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class AndVMModernWificondService extends IWificond.Stub {
    private static final String SERVICE_NAME = "wifinl80211";
    private static final String DEFAULT_INTERFACE = "wlan0";
    private static final String TAG = "AndVM-Wificond";

    /**
     * Copy-on-write lists let the notification loops remove a dead callback while iterating,
     * because each loop walks a snapshot taken when it started.
     */
    private final CopyOnWriteArrayList<IInterfaceEventCallback> interfaceCallbacks =
            new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<IWificondEventCallback> wificondCallbacks =
            new CopyOnWriteArrayList<>();
    /**
     * A single instance serves every createClientInterface call, so callers holding an older
     * reference see later renames and share the same scanner state.
     */
    private final ClientInterface clientInterface = new ClientInterface();
    /**
     * Volatile because binder calls arrive on pool threads; it is the only record of whether the
     * client interface currently exists.
     */
    private volatile boolean clientCreated;

    public static void main(String[] args) {
        try {
            // Startup refuses to continue under any other UID, and the catch below turns that into
            // a recorded failure and exit code 1.
            if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
                throw new IllegalStateException("Synthetic Wi-Fi process must run as system UID");
            }
            if (SystemProperties.getInt("ro.build.version.sdk", 0) >= 33) {
                // The supplicant service is registered only when the platform SDK level is 33 or
                // higher; a missing property reads as 0, which skips registration.
                AndVMSupplicantService.register();
            }
            ServiceManager.addService(SERVICE_NAME, new AndVMModernWificondService());
            trace("service=registered name=" + SERVICE_NAME);
            Thread provisionerThread = new Thread(
                    AndVMWifiProvisioner::runEmbedded,
                    "andvm-wifi-provisioner");
            // Daemon so the provisioner thread cannot keep the process alive on its own;
            // joinThreadPool below blocks this main thread to serve binder calls.
            provisionerThread.setDaemon(true);
            provisionerThread.start();
            Log.i(TAG, "Registered isolated Wi-Fi control services");
            BinderInternal.joinThreadPool();
        } catch (Throwable e) {
            // Any Throwable, including the UID check and registration errors, is handed to the
            // supplicant's failure record before the process exits.
            AndVMSupplicantService.recordFailure(e);
            Log.e(TAG, "Unable to start isolated wificond service", e);
            System.exit(1);
        }
    }

    private static void trace(String message) {
        System.out.println("ANDVM_UMK_WIFICOND " + message);
    }

    @Override
    public IClientInterface createClientInterface(String name) {
        trace("client=create phase=enter requested_iface=" + name);
        // Invalid or missing names fall back to wlan0 rather than failing, so the returned
        // interface always has a usable name.
        clientInterface.setInterfaceName(normalizeInterfaceName(name));
        clientCreated = true;
        trace("client=create iface=" + clientInterface.interfaceName);
        for (IInterfaceEventCallback callback : interfaceCallbacks) {
            try {
                callback.OnClientInterfaceReady(clientInterface);
            } catch (RemoteException ignored) {
                // A callback whose process has died is dropped so later notifications skip it; the
                // other callbacks are still notified.
                interfaceCallbacks.remove(callback);
            }
        }
        return clientInterface;
    }

    @Override
    public IApInterface createApInterface(String name) {
        return null;
    }

    @Override
    public boolean tearDownClientInterface(String iface) {
        // Teardown is idempotent: a second call, or one before any create, returns true without
        // notifying anyone.
        if (!clientCreated) {
            return true;
        }
        clientCreated = false;
        trace("client=teardown iface=" + clientInterface.interfaceName);
        // Scan and PNO callbacks are cleared before listeners hear of the teardown, so a recreated
        // interface starts with no stale subscribers.
        clientInterface.scanner.clearCallbacks();
        for (IInterfaceEventCallback callback : interfaceCallbacks) {
            try {
                callback.OnClientTorndownEvent(clientInterface);
            } catch (RemoteException ignored) {
                interfaceCallbacks.remove(callback);
            }
        }
        return true;
    }

    @Override
    public boolean tearDownApInterface(String iface) {
        return false;
    }

    @Override
    public void tearDownInterfaces() {
        trace("interfaces=teardown phase=enter client_created=" + clientCreated);
        // Passes the current name, but tearDownClientInterface ignores its argument and tears down
        // the single shared interface.
        tearDownClientInterface(clientInterface.interfaceName);
        trace("interfaces=teardown phase=complete");
    }

    @Override
    public List<IBinder> GetClientInterfaces() {
        return clientCreated
                ? Collections.singletonList(clientInterface.asBinder())
                : Collections.emptyList();
    }

    @Override
    public List<IBinder> GetApInterfaces() {
        return Collections.emptyList();
    }

    @Override
    public int[] getAvailable2gChannels() {
        // Fixed frequency lists in MHz, not queried from hardware; DFS and 60 GHz lists are always
        // empty.
        return new int[] {2412, 2437, 2462};
    }

    @Override
    public int[] getAvailable5gNonDFSChannels() {
        return new int[] {5180, 5200, 5220, 5240, 5745, 5765, 5785, 5805};
    }

    @Override
    public int[] getAvailableDFSChannels() {
        return new int[0];
    }

    @Override
    public int[] getAvailable6gChannels() {
        return new int[] {5955, 6115, 6275, 6435, 6595, 6755, 6915};
    }

    @Override
    public int[] getAvailable60gChannels() {
        return new int[0];
    }

    @Override
    public void RegisterCallback(IInterfaceEventCallback callback) {
        if (callback != null) {
            interfaceCallbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void UnregisterCallback(IInterfaceEventCallback callback) {
        interfaceCallbacks.remove(callback);
    }

    @Override
    public void notifyCountryCodeChanged() {
    }

    @Override
    public void registerWificondEventCallback(IWificondEventCallback callback) {
        trace("callback=wificond-register phase=enter present=" + (callback != null));
        if (callback != null) {
            wificondCallbacks.addIfAbsent(callback);
        }
        trace("callback=wificond-register phase=complete count=" + wificondCallbacks.size());
    }

    @Override
    public void unregisterWificondEventCallback(IWificondEventCallback callback) {
        wificondCallbacks.remove(callback);
        trace("callback=wificond-unregister count=" + wificondCallbacks.size());
    }

    @Override
    public DeviceWiphyCapabilities getDeviceWiphyCapabilities(String iface) {
        return null;
    }

    private static String normalizeInterfaceName(String name) {
        // Example: null, "" or a 17-character name all become wlan0; a 16-character name of
        // letters, digits, underscores or hyphens is kept as given.
        if (name == null || name.isEmpty() || name.length() > 16) {
            return DEFAULT_INTERFACE;
        }
        for (int index = 0; index < name.length(); index++) {
            char value = name.charAt(index);
            // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so only spaces,
            // punctuation other than underscore and hyphen, and control characters force the
            // default.
            if (!Character.isLetterOrDigit(value) && value != '_' && value != '-') {
                return DEFAULT_INTERFACE;
            }
        }
        return name;
    }

    private static final class ClientInterface extends IClientInterface.Stub {
        // Locally administered address spelling "ANDVM".
        private static final byte[] MAC_ADDRESS = new byte[] {
                0x02, 'A', 'N', 'D', 'V', 'M'
        };

        private final Scanner scanner = new Scanner();
        private volatile String interfaceName = DEFAULT_INTERFACE;

        void setInterfaceName(String value) {
            interfaceName = value;
        }

        @Override
        public int[] getPacketCounters() {
            int[] values = AndVMSupplicantService.signalPoll();
            // Only the length of the supplicant's signal poll is used: four values yield the
            // counter pair {0, 0}, any other length yields an empty array.
            return values.length == 4 ? new int[] {0, 0} : new int[0];
        }

        @Override
        public int[] signalPoll() {
            return AndVMSupplicantService.signalPoll();
        }

        @Override
        public byte[] getMacAddress() {
            // Cloned so a caller that writes into the returned array cannot change the address
            // handed to later callers.
            return MAC_ADDRESS.clone();
        }

        @Override
        public IWifiScannerImpl getWifiScannerImpl() {
            trace("scanner=get iface=" + interfaceName);
            return scanner;
        }

        @Override
        public String getInterfaceName() {
            return interfaceName;
        }

        @Override
        public void SendMgmtFrame(byte[] frame, ISendMgmtFrameEvent callback, int mcs) {
            // Frames are never sent. A present callback always gets OnFailure with
            // SEND_MGMT_FRAME_ERROR_UNKNOWN, and if that call fails, the failure is ignored.
            if (callback == null) {
                return;
            }
            try {
                callback.OnFailure(ISendMgmtFrameEvent.SEND_MGMT_FRAME_ERROR_UNKNOWN);
            } catch (RemoteException ignored) {
            }
        }
    }

    private static final class Scanner extends IWifiScannerImpl.Stub {
        /**
         * Holds the result array from the most recent refresh; readers always see either the old
         * or the new whole array, never a partly built one.
         */
        private final AtomicReference<NativeScanResult[]> latest =
                new AtomicReference<>(new NativeScanResult[0]);
        private volatile IScanEvent scanEvent;
        private volatile IPnoScanEvent pnoScanEvent;

        @Override
        public NativeScanResult[] getScanResults() {
            trace("scan=get-results phase=enter");
            refresh();
            trace("scan=get-results phase=complete records=" + latest.get().length);
            // Array clone is shallow: callers get their own array but share the NativeScanResult
            // objects with later readers.
            return latest.get().clone();
        }

        @Override
        public NativeScanResult[] getPnoScanResults() {
            trace("scan=get-pno-results phase=enter");
            refresh();
            trace("scan=get-pno-results phase=complete records=" + latest.get().length);
            return latest.get().clone();
        }

        @Override
        public boolean scan(SingleScanSettings settings) {
            // Always true, since scanRequest never returns anything but success.
            return scanRequest(settings) == IWifiScannerImpl.SCAN_STATUS_SUCCESS;
        }

        @Override
        public int scanRequest(SingleScanSettings settings) {
            trace("scan=request phase=enter");
            // Refresh runs before the callback so the results are already in latest when the
            // listener reacts to OnScanResultReady; a failed read still reports success with an
            // empty list.
            refresh();
            trace("scan=request phase=refreshed records=" + latest.get().length);
            IScanEvent callback = scanEvent;
            if (callback != null) {
                try {
                    callback.OnScanResultReady();
                    trace("scan=request phase=callback-ready");
                } catch (RemoteException ignored) {
                    // Clears the field only if it still holds the callback that failed, so a
                    // subscriber registered concurrently is not wiped out.
                    if (scanEvent == callback) {
                        scanEvent = null;
                    }
                    trace("scan=request phase=callback-dead");
                }
            } else {
                trace("scan=request phase=callback-missing");
            }
            return IWifiScannerImpl.SCAN_STATUS_SUCCESS;
        }

        public int[] getFrequenciesUsedForScanning() {
            TreeSet<Integer> values = new TreeSet<>();
            // Frequencies come from the last refreshed results, not from any scan settings; the
            // TreeSet sorts and removes duplicates, so results at 2437, 5180 and 2437 give {2437,
            // 5180}.
            for (NativeScanResult result : latest.get()) {
                if (result != null && result.frequency > 0) {
                    values.add(result.frequency);
                }
            }
            int[] frequencies = new int[values.size()];
            int index = 0;
            for (Integer value : values) {
                frequencies[index++] = value;
            }
            return frequencies;
        }

        @Override
        public int getMaxSsidsPerScan() {
            return 64;
        }

        public int getTypeUsedForScanning() {
            return -1;
        }

        public void disableRandomMac() {
            trace("scan=random-mac state=fixed-guest-address host=unchanged");
        }

        @Override
        public void abortScan() {
        }

        @Override
        public void subscribeScanEvents(IScanEvent callback) {
            // A new subscription replaces any earlier one; only one scan listener is kept at a
            // time.
            scanEvent = callback;
            trace("scan=subscribe callback=" + (callback == null ? "missing" : "ready"));
        }

        @Override
        public void unsubscribeScanEvents() {
            scanEvent = null;
            trace("scan=unsubscribe");
        }

        @Override
        public void subscribePnoScanEvents(IPnoScanEvent callback) {
            pnoScanEvent = callback;
        }

        @Override
        public void unsubscribePnoScanEvents() {
            pnoScanEvent = null;
        }

        @Override
        public boolean startPnoScan(PnoSettings settings) {
            // Results are refreshed and OnPnoNetworkFound fires immediately, whether or not any
            // record was read.
            refresh();
            IPnoScanEvent callback = pnoScanEvent;
            if (callback != null) {
                try {
                    callback.OnPnoNetworkFound();
                } catch (RemoteException ignored) {
                    if (pnoScanEvent == callback) {
                        pnoScanEvent = null;
                    }
                }
            }
            return true;
        }

        @Override
        public boolean stopPnoScan() {
            return true;
        }

        void clearCallbacks() {
            scanEvent = null;
            pnoScanEvent = null;
        }

        private void refresh() {
            try {
                AndVMWifiScanSource.Record[] records = AndVMWifiScanSource.readScanResults();
                // Each record maps field by field to a new NativeScanResult, so the array never
                // contains null entries.
                NativeScanResult[] computed = new NativeScanResult[records.length];
                for (int index = 0; index < records.length; index++) {
                    AndVMWifiScanSource.Record record = records[index];
                    NativeScanResult result = new NativeScanResult();
                    result.ssid = record.ssid;
                    result.bssid = record.bssid;
                    result.infoElement = record.infoElement;
                    result.frequency = record.frequency;
                    result.signalMbm = record.signalMbm;
                    result.tsf = record.tsf;
                    result.capability = record.capability;
                    result.associated = record.associated;
                    // Radio chain details are not available from the records, so each result
                    // carries its own empty list.
                    result.radioChainInfos = new ArrayList<>();
                    computed[index] = result;
                }
                latest.set(computed);
                trace("transport=ready records=" + latest.get().length);
            } catch (IOException | RuntimeException exception) {
                // Any read or parse failure leaves an empty result set rather than the previous
                // one, so callers never see stale networks after an error.
                latest.set(new NativeScanResult[0]);
                trace("transport=failed error=" + exception);
                Log.w(TAG, "Unable to read isolated Wi-Fi scan records", exception);
            }
        }
    }
}
