/*
 * Holds one volatile expiry time, moved 30 seconds ahead for idle waits or 6 for requests, and
 * checked from another thread.
 */
package com.velrinor.andvm.clipboard;

final class ClipboardDeadline {
    private volatile long expiresAt;

    ClipboardDeadline(long nowMillis) {
        request(nowMillis);
    }

    void idle(long nowMillis) {
        expiresAt = nowMillis + 30_000L;
    }

    void request(long nowMillis) {
        expiresAt = nowMillis + 6_000L;
    }

    boolean expired(long nowMillis) {
        return nowMillis >= expiresAt;
    }
}
