package com.velrinor.andvm.stubs;

import android.content.ClipData;
import android.content.IClipboard;
import android.os.Binder;
import android.os.IBinder;

/**
 * Stand-in for system_server's clipboard service: keeps the primary clip that was set, which
 * Robolectric's own clipboard binder does not.
 */
public class ClipboardService extends IClipboard.Default {
    private final Binder binder = new Binder();
    private volatile ClipData primary;

    public ClipboardService() {
        binder.attachInterface(this, "android.content.IClipboard");
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    @Override
    public void setPrimaryClip(ClipData clip, String callingPackage, String attributionTag,
            int userId, int deviceId) {
        primary = clip;
    }

    @Override
    public ClipData getPrimaryClip(String callingPackage, String attributionTag, int userId,
            int deviceId) {
        return primary;
    }
}
