package android.net.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import com.android.server.wifi.wificond.NativeScanResult;
import com.android.server.wifi.wificond.PnoSettings;
import com.android.server.wifi.wificond.SingleScanSettings;

/**
 * Stand-in for the device's own IWifiScannerImpl (the SDK 29-30 wificond AIDL interface), so that
 * wifi/ compiles here; the device supplies the real one. Only the members the code uses; the
 * Stub is a local Binder whose asInterface returns the local object.
 */
public interface IWifiScannerImpl extends IInterface {
    String DESCRIPTOR = "android.net.wifi.IWifiScannerImpl";

    NativeScanResult[] getScanResults() throws RemoteException;

    NativeScanResult[] getPnoScanResults() throws RemoteException;

    boolean scan(SingleScanSettings settings) throws RemoteException;

    void subscribeScanEvents(IScanEvent handler) throws RemoteException;

    void unsubscribeScanEvents() throws RemoteException;

    void abortScan() throws RemoteException;

    boolean startPnoScan(PnoSettings settings) throws RemoteException;

    boolean stopPnoScan() throws RemoteException;

    void subscribePnoScanEvents(IPnoScanEvent handler) throws RemoteException;

    void unsubscribePnoScanEvents() throws RemoteException;

    abstract class Stub extends Binder implements IWifiScannerImpl {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWifiScannerImpl asInterface(IBinder binder) {
            return binder == null ? null : (IWifiScannerImpl) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
