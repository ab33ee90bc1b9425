package com.velrinor.andvm.wifi;

import android.net.wifi.IApInterface;
import android.net.wifi.IClientInterface;
import android.net.wifi.IInterfaceEventCallback;
import android.net.wifi.IPnoScanEvent;
import android.net.wifi.IScanEvent;
import android.net.wifi.ISendMgmtFrameEvent;
import android.net.wifi.IWifiScannerImpl;
import android.net.wifi.IWificond;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.os.BinderInternal;
import com.android.server.wifi.wificond.NativeScanResult;
import com.android.server.wifi.wificond.PnoSettings;
import com.android.server.wifi.wificond.SingleScanSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class AndVMLegacyWificondService extends IWificond.Stub {
    private static final String TAG = "AndVM-Wificond";
    static final String SERVICE_NAME = "wificond";
    private static final String DEFAULT_INTERFACE = "wlan0";

    /**
     * Copy-on-write iteration works on a snapshot, so a dead callback can be removed from inside
     * the notification loops without disturbing them.
     */
    private final CopyOnWriteArrayList<IInterfaceEventCallback> interfaceCallbacks =
            new CopyOnWriteArrayList<>();
    private final ClientInterface clientInterface = new ClientInterface();
    /**
     * Volatile because binder threads both read and write this flag; it only controls what
     * GetClientInterfaces reports and whether teardown does anything.
     */
    private volatile boolean clientCreated;

    /**
     * Any Throwable, including the UID check failing, is recorded through AndVMSupplicantService
     * and ends the process with status 1.
     */
    public static void main(String[] arguments) {
        try {
            if (android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
                throw new IllegalStateException("Synthetic Wi-Fi process must run as system UID");
            }

            ServiceManager.addService(SERVICE_NAME, new AndVMLegacyWificondService());
            trace("service=registered name=" + SERVICE_NAME);
            // The provisioner runs as a daemon thread, so it never keeps the process alive on its
            // own; the main thread then blocks in the binder thread pool.
            Thread provisioner = new Thread(
                    AndVMWifiProvisioner::runEmbedded,
                    "andvm-wifi-provisioner");
            provisioner.setDaemon(true);
            provisioner.start();
            Log.i(TAG, "Registered isolated Wi-Fi control services");
            BinderInternal.joinThreadPool();
        } catch (Throwable failure) {
            AndVMSupplicantService.recordFailure(failure);
            Log.e(TAG, "Unable to start isolated wificond service", failure);
            System.exit(1);
        }
    }

    @Override
    public IClientInterface createClientInterface(String name) {
        trace("client=create phase=enter requested_iface=" + name);
        clientInterface.setInterfaceName(normalizeInterfaceName(name));
        clientCreated = true;
        trace("client=create iface=" + clientInterface.interfaceName);
        for (IInterfaceEventCallback callback : interfaceCallbacks) {
            try {
                callback.OnClientInterfaceReady(clientInterface);
            } catch (RemoteException ignoredFailure) {
                interfaceCallbacks.remove(callback);
            }
        }
        return clientInterface;
    }

    @Override
    public IApInterface createApInterface(String ignored) {
        return null;
    }

    @Override
    public boolean tearDownClientInterface(String ignored) {
        if (!clientCreated) {
            return true;
        }
        clientCreated = false;
        trace("client=teardown iface=" + clientInterface.interfaceName);
        // Dropping the scanner's scan and PNO callbacks stops events reaching a framework that
        // considers the interface gone.
        clientInterface.scanner.clearCallbacks();

        for (IInterfaceEventCallback callback : interfaceCallbacks) {
            try {
                callback.OnClientTorndownEvent(clientInterface);
            } catch (RemoteException ignoredFailure) {
                interfaceCallbacks.remove(callback);
            }
        }
        return true;
    }

    @Override
    public boolean tearDownApInterface(String ignored) {
        return false;
    }

    @Override
    public void tearDownInterfaces() {
        trace("interfaces=teardown phase=enter client_created=" + clientCreated);
        // The name passed is ignored by tearDownClientInterface, so this is just a teardown of the
        // single client interface.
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
        // Center frequencies in MHz of 2.4 GHz channels 1, 6 and 11.
        return new int[] { 2412, 2437, 2462 };
    }

    @Override
    public int[] getAvailable5gNonDFSChannels() {
        // Fixed list of 5 GHz frequencies in MHz; no DFS channels are offered.
        return new int[] {
                5180, 5200, 5220, 5240, 5745, 5765, 5785, 5805
        };
    }

    @Override
    public int[] getAvailableDFSChannels() {
        return new int[0];
    }

    @Override
    public void RegisterCallback(IInterfaceEventCallback callback) {
        if (callback != null) {
            // addIfAbsent keeps a listener that registers twice from being notified twice.
            interfaceCallbacks.addIfAbsent(callback);
        }
    }

    @Override
    public void UnregisterCallback(IInterfaceEventCallback callback) {
        interfaceCallbacks.remove(callback);
    }

    /**
     * Accepts 1 to 16 characters that are letters, digits, underscore or hyphen; anything else
     * falls back to wlan0. For example "wlan1" is kept, while "wlan 1" (space) or a 17-character
     * name becomes "wlan0". Character.isLetterOrDigit also admits non-ASCII letters.
     */
    private static String normalizeInterfaceName(String requested) {
        if (requested == null || requested.isEmpty() || requested.length() > 16) {
            return DEFAULT_INTERFACE;
        }
        for (int index = 0; index < requested.length(); index++) {
            char character = requested.charAt(index);
            if (!Character.isLetterOrDigit(character)
                    && character != '_'
                    && character != '-') {
                return DEFAULT_INTERFACE;
            }
        }
        return requested;
    }

    private static void trace(String message) {
        System.out.println("ANDVM_UMK_WIFICOND " + message);
    }

    private static final class ClientInterface extends IClientInterface.Stub {
        private static final byte[] MAC_ADDRESS = {
                0x02, 0x41, 0x4e,
                0x44, 0x56, 0x4d
        };

        /**
         * Handed out and stored only as clones, so callers can never change the stored address
         * through a returned or passed-in array.
         */
        private volatile byte[] macAddress = MAC_ADDRESS.clone();
        private final Scanner scanner = new Scanner();
        private volatile String interfaceName = DEFAULT_INTERFACE;

        void setInterfaceName(String value) {
            interfaceName = value;
        }

        @Override
        public byte[] getMacAddress() {
            return macAddress.clone();
        }

        @Override
        public boolean setMacAddress(byte[] value) {
            // Rejects null, lengths other than 6, and addresses with the group (multicast) bit set
            // in the first byte, e.g. 0x01 in byte 0 fails.
            if (value == null || value.length != 6 || (value[0] & 0x01) != 0) {
                return false;
            }
            byte[] copy = value.clone();
            // combined becomes 1 if any byte is nonzero; the all-zero address is rejected, so a
            // valid address must be unicast and not all zeros.
            int combined = 0;
            for (byte component : copy) {
                combined |= component != 0 ? 1 : 0;
            }
            if (combined == 0) {
                return false;
            }
            macAddress = copy;
            return true;
        }

        @Override
        public int[] signalPoll() {
            return AndVMSupplicantService.signalPoll();
        }

        @Override
        public int[] getPacketCounters() {
            // Reports zero counters only when signalPoll yields four values; otherwise an empty
            // array.
            return AndVMSupplicantService.signalPoll().length == 4
                    ? new int[] { 0, 0 }
                    : new int[0];
        }

        @Override
        public String getInterfaceName() {
            return interfaceName;
        }

        @Override
        public IWifiScannerImpl getWifiScannerImpl() {
            trace("scanner=get iface=" + interfaceName);
            return scanner;
        }

        @Override
        public void SendMgmtFrame(
                byte[] ignored,
                ISendMgmtFrameEvent callback,
                int ignoredTimeoutMilliseconds) {
            if (callback == null) {
                return;
            }
            try {
                // No frame is ever sent. Every request that has a callback fails immediately with
                // SEND_MGMT_FRAME_ERROR_UNKNOWN.
                callback.OnFailure(ISendMgmtFrameEvent.SEND_MGMT_FRAME_ERROR_UNKNOWN);
            } catch (RemoteException ignoredFailure) {
            }
        }
    }

    private static final class Scanner extends IWifiScannerImpl.Stub {
        /**
         * Holds the array built by the last refresh; a failed refresh replaces it with an empty
         * array rather than keeping stale records.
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
            // Array clone is shallow: callers get a new array but share the NativeScanResult
            // objects held in the cache.
            return latest.get().clone();
        }

        @Override
        public NativeScanResult[] getPnoScanResults() {
            trace("scan=get-pno-results phase=enter");
            refresh();
            trace("scan=get-pno-results phase=complete records=" + latest.get().length);
            return latest.get().clone();
        }

        public int getMaxSsidsPerScan() {
            return 64;
        }

        /**
         * Built from the cached results without refreshing, so it reflects the last scan or query.
         * Frequencies are deduplicated and sorted ascending; results with frequency 2437, 5180,
         * 2437 give [2437, 5180]. Null entries and frequencies of zero or less are skipped.
         */
        public int[] getFrequenciesUsedForScanning() {
            TreeSet<Integer> frequencies = new TreeSet<>();
            for (NativeScanResult result : latest.get()) {
                if (result != null && result.frequency > 0) {
                    frequencies.add(result.frequency);
                }
            }
            int[] values = new int[frequencies.size()];
            int index = 0;
            for (Integer frequency : frequencies) {
                values[index++] = frequency;
            }
            return values;
        }

        public int getTypeUsedForScanning() {
            return -1;
        }

        public void disableRandomMac() {
            trace("scan=random-mac state=fixed-guest-address host=unchanged");
        }

        @Override
        public boolean scan(SingleScanSettings settings) {
            // scanRequest always returns 0, so this always reports success, even if reading
            // records failed and the cache is now empty.
            return scanRequest(settings) == 0;
        }

        /**
         * The scan completes before returning: records are refreshed first, then the subscriber is
         * told results are ready.
         */
        public int scanRequest(SingleScanSettings ignored) {
            trace("scan=request phase=enter");
            refresh();
            trace("scan=request phase=refreshed records=" + latest.get().length);
            IScanEvent callback = scanEvent;
            if (callback != null) {
                try {
                    callback.OnScanResultReady();
                    trace("scan=request phase=callback-ready");
                } catch (RemoteException ignoredFailure) {
                    // Clears the subscription only if it is still the callback that failed, so a
                    // newer subscription made in the meantime is kept.
                    if (scanEvent == callback) {
                        scanEvent = null;
                    }
                    trace("scan=request phase=callback-dead");
                }
            } else {
                trace("scan=request phase=callback-missing");
            }
            return 0;
        }

        @Override
        public void subscribeScanEvents(IScanEvent callback) {
            scanEvent = callback;
            trace("scan=subscribe callback=" + (callback == null ? "missing" : "ready"));
        }

        @Override
        public void unsubscribeScanEvents() {
            scanEvent = null;
            trace("scan=unsubscribe");
        }

        @Override
        public void abortScan() {
            // Scans complete synchronously, so there is nothing to abort.
        }

        @Override
        public boolean startPnoScan(PnoSettings ignored) {
            // Any PNO subscriber is told a network was found right away, whatever the refreshed
            // records contain.
            refresh();
            IPnoScanEvent callback = pnoScanEvent;
            if (callback != null) {
                try {
                    callback.OnPnoNetworkFound();
                } catch (RemoteException ignoredFailure) {
                    // Same compare-before-clear as for scan events, so a replacement subscriber is
                    // not lost.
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

        @Override
        public void subscribePnoScanEvents(IPnoScanEvent callback) {
            pnoScanEvent = callback;
        }

        @Override
        public void unsubscribePnoScanEvents() {
            pnoScanEvent = null;
        }

        void clearCallbacks() {
            scanEvent = null;
            pnoScanEvent = null;
        }

        /**
         * IOException and RuntimeException are caught, so a failing source never propagates to
         * binder callers. An Error is not caught.
         */
        private void refresh() {
            try {
                AndVMWifiScanSource.Record[] records =
                        AndVMWifiScanSource.readScanResults();
                // Each record is copied field by field into a new NativeScanResult, in the same
                // order as the source returned them.
                NativeScanResult[] converted = new NativeScanResult[records.length];
                for (int index = 0; index < records.length; index++) {
                    AndVMWifiScanSource.Record record = records[index];
                    NativeScanResult result = new NativeScanResult();
                    result.ssid = record.ssid;
                    result.bssid = record.bssid;
                    result.infoElement = record.infoElement;
                    result.frequency = record.frequency;
                    result.signalMbm = record.signalMbm;
                    result.tsf = record.tsf;
                    // The capability bits come from the long value, so bit n of BitSet matches bit
                    // n of record.capability.
                    result.capability = BitSet.valueOf(new long[] { record.capability });
                    result.associated = record.associated;
                    // Radio chain data is not supplied by the source; an empty list is set in its
                    // place.
                    result.radioChainInfos = new ArrayList<>();
                    converted[index] = result;
                }
                latest.set(converted);
                trace("transport=ready records=" + latest.get().length);
            } catch (IOException | RuntimeException failure) {
                latest.set(new NativeScanResult[0]);
                trace("transport=failed error=" + failure);
                Log.w(TAG, "Unable to read isolated Wi-Fi scan records", failure);
            }
        }
    }
}
