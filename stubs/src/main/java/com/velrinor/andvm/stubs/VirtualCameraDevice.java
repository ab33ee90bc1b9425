/*
 * Shadows CameraDeviceImpl so its sessions run the frame pipeline in VirtualCameraSession: opening
 * a session closes the earlier one and wires a new session object to the callback and device, and
 * closing the device closes the active session.
 */
package com.velrinor.andvm.stubs;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraConstrainedHighSpeedCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the camera device behind CameraDeviceImpl, on top of Robolectric's: its sessions
 * run the capture pipeline ({@link VirtualCameraSession}), a new session closes the one before,
 * closing the device closes its session, and a constrained high-speed session is offered (its
 * request lists batch fps/30 copies of the request, for the high-speed fps ranges of the stream
 * map). Frame numbers count per opened device.
 */
@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class VirtualCameraDevice extends ShadowCameraDeviceImpl {
    @RealObject private CameraDeviceImpl device;
    private VirtualCameraSession active;
    private long frames;

    String getId() {
        return device.getId();
    }

    synchronized long nextFrameNumber() {
        return frames++;
    }

    synchronized void closed(VirtualCameraSession session) {
        if (active == session) active = null;
    }

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) {
        // The outputs are ignored, so no streams are configured, and onConfigured is always posted
        // where Android may call onConfigureFailed.
        open(callback, handler, false);
    }

    @Implementation
    protected void createConstrainedHighSpeedCaptureSession(List<Surface> outputs,
            CameraCaptureSession.StateCallback callback, Handler handler) {
        // Only the surface count is checked; Android also rejects surfaces whose size is not a
        // supported high-speed video size.
        if (outputs == null || outputs.isEmpty() || outputs.size() > 2) {
            throw new IllegalArgumentException("Output surface list must not be null and the size"
                    + " must be no more than 2");
        }
        open(callback, handler, true);
    }

    @Implementation
    @Override
    protected void close() {
        VirtualCameraSession session;
        synchronized (this) {
            session = active;
        }
        if (session != null) session.close();
        super.close();
    }

    private void open(CameraCaptureSession.StateCallback callback, Handler handler,
            boolean highSpeed) {
        checkIfCameraClosedOrInError();
        VirtualCameraSession previous;
        synchronized (this) {
            previous = active;
        }
        if (previous != null) previous.close();
        CameraCaptureSessionImpl impl = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, impl, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, impl, "mDeviceImpl", device);
        CameraCaptureSession session = highSpeed ? new HighSpeedSession(impl) : impl;
        VirtualCameraSession pipeline = Shadow.extract(impl);
        Handler target = handler == null ? new Handler() : handler;
        pipeline.open(this, session, callback, target);
        synchronized (this) {
            active = pipeline;
        }
        target.post(() -> callback.onConfigured(session));
    }

    /** The constrained high-speed session: the pipeline's session plus its request lists. */
    private final class HighSpeedSession extends CameraConstrainedHighSpeedCaptureSession {
        private final CameraCaptureSessionImpl session;

        HighSpeedSession(CameraCaptureSessionImpl session) {
            this.session = session;
        }

        @Override
        public List<CaptureRequest> createHighSpeedRequestList(CaptureRequest request) {
            Range<Integer> fps = request.get(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE);
            Range<Integer>[] supported = VirtualCamera.characteristics(device.getId())
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getHighSpeedVideoFpsRanges();
            if (fps == null || !Arrays.asList(supported).contains(fps)) {
                throw new IllegalArgumentException("Fps range " + fps + " in the request is not a"
                        + " supported high speed fps range " + Arrays.toString(supported));
            }
            // Every copy keeps all targets of the request, whereas Android gives the preview
            // surface only to the first request of each batch.
            return Collections.nCopies(fps.getUpper() / 30, request);
        }

        @Override public CameraDevice getDevice() { return device; }
        /**
         * Both prepare overloads do nothing and never call onSurfacePrepared, which Android calls
         * once the buffers are allocated.
         */
        @Override public void prepare(Surface surface) {}
        @Override public void prepare(int maxCount, Surface surface) {}
        @Override public void tearDown(Surface surface) {}
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) {}
        @Override public boolean isReprocessable() { return false; }
        @Override public Surface getInputSurface() { return null; }
        @Override public void close() { session.close(); }

        @Override
        public int capture(CaptureRequest request, CaptureCallback callback, Handler handler)
                throws CameraAccessException {
            throw new UnsupportedOperationException("Constrained high speed session doesn't support"
                    + " this method");
        }

        @Override
        public int captureBurst(List<CaptureRequest> requests, CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            return session.captureBurst(requests, callback, handler);
        }

        @Override
        public int setRepeatingRequest(CaptureRequest request, CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            throw new UnsupportedOperationException("Constrained high speed session doesn't support"
                    + " this method");
        }

        @Override
        public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback callback,
                Handler handler) throws CameraAccessException {
            return session.setRepeatingBurst(requests, callback, handler);
        }

        @Override
        public void stopRepeating() throws CameraAccessException {
            session.stopRepeating();
        }

        @Override
        public void abortCaptures() throws CameraAccessException {
            session.abortCaptures();
        }
    }
}
