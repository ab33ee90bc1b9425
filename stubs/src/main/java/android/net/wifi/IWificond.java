package android.net.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * Stand-in for the device's own IWificond (the SDK 29-30 wificond AIDL interface), so that
 * wifi/ compiles here; the device supplies the real one. Only the members the code uses; the
 * Stub is a local Binder whose asInterface returns the local object.
 */
public interface IWificond extends IInterface {
    String DESCRIPTOR = "android.net.wifi.IWificond";

    IClientInterface createClientInterface(String ifaceName) throws RemoteException;

    IApInterface createApInterface(String ifaceName) throws RemoteException;

    boolean tearDownClientInterface(String ifaceName) throws RemoteException;

    boolean tearDownApInterface(String ifaceName) throws RemoteException;

    void tearDownInterfaces() throws RemoteException;

    List<IBinder> GetClientInterfaces() throws RemoteException;

    List<IBinder> GetApInterfaces() throws RemoteException;

    int[] getAvailable2gChannels() throws RemoteException;

    int[] getAvailable5gNonDFSChannels() throws RemoteException;

    int[] getAvailableDFSChannels() throws RemoteException;

    void RegisterCallback(IInterfaceEventCallback callback) throws RemoteException;

    void UnregisterCallback(IInterfaceEventCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IWificond {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWificond asInterface(IBinder binder) {
            return binder == null ? null : (IWificond) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
