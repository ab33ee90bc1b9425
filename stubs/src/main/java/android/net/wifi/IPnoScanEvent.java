package android.net.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device's own IPnoScanEvent (the SDK 29-30 wificond AIDL interface), so that
 * wifi/ compiles here; the device supplies the real one. Only the members the code uses; the
 * Stub is a local Binder whose asInterface returns the local object.
 */
public interface IPnoScanEvent extends IInterface {
    String DESCRIPTOR = "android.net.wifi.IPnoScanEvent";

    void OnPnoNetworkFound() throws RemoteException;

    abstract class Stub extends Binder implements IPnoScanEvent {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPnoScanEvent asInterface(IBinder binder) {
            return binder == null ? null : (IPnoScanEvent) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
