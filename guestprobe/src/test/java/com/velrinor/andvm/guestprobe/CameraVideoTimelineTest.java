package com.velrinor.andvm.guestprobe;

import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The movie timeline rules of CameraVideoProbe at their edges, for 6 requested seconds. */
public class CameraVideoTimelineTest {
    private static final long S = 1_000_000L;

    @Test
    public void trackTimelineNeedsEarlyOriginAndDurationNearTheSpan() {
        // Accepted: origin just inside the first second; span and declared duration at 5 s and
        // 9 s; declared one second off the span.
        CameraVideoProbe.validateTrackTimeline("video", S - 1, S - 1 + 5 * S, 5 * S, 6);
        CameraVideoProbe.validateTrackTimeline("video", 0, 9 * S, 9 * S, 6);
        CameraVideoProbe.validateTrackTimeline("video", 0, 6 * S, 7 * S, 6);
        CameraVideoProbe.validateTrackTimeline("audio", 0, 6 * S, 5 * S, 6);
        // Rejected: origin negative or at one second, no progression, span or declared
        // duration out of 5..9 s, declared over one second off the span.
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", -1, 6 * S, 6 * S, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", S, 7 * S, 6 * S, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", 0, 0, 6 * S, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", 0, 5 * S - 1, 5 * S, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", 0, 9 * S + 1, 9 * S, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", 0, 5 * S, 5 * S - 1, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", 0, 9 * S, 9 * S + 1, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateTrackTimeline("video", 0, 6 * S, 7 * S + 1, 6));
    }

    @Test
    public void containerDurationStaysInRangeAndNearTheLastSample() {
        CameraVideoProbe.validateContainerTimeline(5 * S, 4 * S, 6);
        CameraVideoProbe.validateContainerTimeline(9 * S, 10 * S, 6);
        CameraVideoProbe.validateContainerTimeline(6 * S, 7 * S, 6);
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateContainerTimeline(5 * S - 1, 5 * S, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateContainerTimeline(9 * S + 1, 9 * S, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateContainerTimeline(6 * S, -1, 6));
        assertThrows(IllegalStateException.class,
                () -> CameraVideoProbe.validateContainerTimeline(6 * S, 5 * S - 1, 6));
    }
}
