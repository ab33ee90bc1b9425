package android.net.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the device's own ISendMgmtFrameEvent (the SDK 29-30 wificond AIDL interface), so that
 * wifi/ compiles here; the device supplies the real one. Only the members the code uses; the
 * Stub is a local Binder whose asInterface returns the local object.
 */
public interface ISendMgmtFrameEvent extends IInterface {
    String DESCRIPTOR = "android.net.wifi.ISendMgmtFrameEvent";
    int SEND_MGMT_FRAME_ERROR_UNKNOWN = 1;

    void OnFailure(int reason) throws RemoteException;

    abstract class Stub extends Binder implements ISendMgmtFrameEvent {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISendMgmtFrameEvent asInterface(IBinder binder) {
            return binder == null ? null : (ISendMgmtFrameEvent) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
