package android.net.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device's own IClientInterface (the SDK 29-30 wificond AIDL interface), so that
 * wifi/ compiles here; the device supplies the real one. Only the members the code uses; the
 * Stub is a local Binder whose asInterface returns the local object.
 */
public interface IClientInterface extends IInterface {
    String DESCRIPTOR = "android.net.wifi.IClientInterface";

    byte[] getMacAddress() throws RemoteException;

    boolean setMacAddress(byte[] mac) throws RemoteException;

    int[] signalPoll() throws RemoteException;

    int[] getPacketCounters() throws RemoteException;

    String getInterfaceName() throws RemoteException;

    IWifiScannerImpl getWifiScannerImpl() throws RemoteException;

    void SendMgmtFrame(byte[] frame, ISendMgmtFrameEvent callback, int mcs) throws RemoteException;

    abstract class Stub extends Binder implements IClientInterface {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IClientInterface asInterface(IBinder binder) {
            return binder == null ? null : (IClientInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
