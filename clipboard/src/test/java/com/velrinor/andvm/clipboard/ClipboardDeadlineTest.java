package com.velrinor.andvm.clipboard;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ClipboardDeadlineTest {
    @Test
    public void requestWindowIsSixSecondsAndIdleWindowThirty() {
        ClipboardDeadline deadline = new ClipboardDeadline(1_000);
        assertFalse(deadline.expired(6_999));
        assertTrue(deadline.expired(7_000));

        deadline.idle(10_000);
        assertFalse(deadline.expired(39_999));
        assertTrue(deadline.expired(40_000));

        deadline.request(20_000);
        assertTrue(deadline.expired(26_000));
    }
}
