package com.velrinor.andvm.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBinderBridge;

/**
 * Stand-in for the binder driver's handling of a failed transaction: as on a device, the reply
 * is cleared before the exception is written into it, so a service that wrote part of its reply
 * before failing still reports only the exception (Robolectric appends it to what was written).
 */
@Implements(value = Binder.class, isInAndroidSdk = false)
public class BinderTransactions extends ShadowBinder {
    @RealObject private Binder binder;

    @Override
    @Implementation
    protected boolean transact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        if (data != null) data.setDataPosition(0);
        boolean handled;
        try {
            handled = new ShadowBinderBridge(binder).onTransact(code, data, reply, flags);
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            handled = true;
            if (reply != null) {
                reply.setDataSize(0);
                reply.setDataPosition(0);
                reply.writeException(e);
            }
        }
        if (reply != null) reply.setDataPosition(0);
        return handled;
    }
}
