package android.net.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Stand-in for the device's own IApInterface (the SDK 29-30 wificond AIDL interface), so that
 * wifi/ compiles here; the device supplies the real one. Only the members the code uses; the
 * Stub is a local Binder whose asInterface returns the local object.
 */
public interface IApInterface extends IInterface {
    String DESCRIPTOR = "android.net.wifi.IApInterface";

    abstract class Stub extends Binder implements IApInterface {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApInterface asInterface(IBinder binder) {
            return binder == null ? null : (IApInterface) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
