/*
 * Exercises the process-wide legacy supplicant state: publish sets the connected flag, the
 * association generation advances only when that flag actually flips, and signalPoll returns
 * values only while connected. Generations are checked relative to their value on entry, because
 * the state is static and other tests may already have moved it.
 */
package com.velrinor.andvm.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AndVMLegacySupplicantStateTest {
    @Test
    public void generationMovesOnlyWhenTheConnectionStateChanges() {
        // Publishing false first gives a known starting flag, whatever an earlier test left
        // behind.
        AndVMLegacySupplicantState.publish(false);
        long start = AndVMLegacySupplicantState.associationGeneration();
        AndVMLegacySupplicantState.publish(false);
        assertEquals(start, AndVMLegacySupplicantState.associationGeneration());
        AndVMLegacySupplicantState.publish(true);
        AndVMLegacySupplicantState.publish(true);
        assertTrue(AndVMLegacySupplicantState.connected());
        assertEquals(start + 1, AndVMLegacySupplicantState.associationGeneration());
        AndVMLegacySupplicantState.publish(false);
        assertFalse(AndVMLegacySupplicantState.connected());
        assertEquals(start + 2, AndVMLegacySupplicantState.associationGeneration());
    }

    @Test
    public void signalPollGivesRssiTxFrequencyRxOnlyWhileConnected() {
        AndVMLegacySupplicantState.publish(true);
        assertArrayEquals(new int[]{-45, 286, 2437, 286}, AndVMLegacySupplicantState.signalPoll());
        AndVMLegacySupplicantState.publish(false);
        assertEquals(0, AndVMLegacySupplicantState.signalPoll().length);
    }
}
