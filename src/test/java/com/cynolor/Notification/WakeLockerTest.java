/*
 * Checks that WakeLocker.acquire takes a wake lock tagged "WakeLock" with flags that turn the
 * screen on and keep it on after release, and that the lock is no longer held once acquire
 * returns.
 */
package com.cynolor.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WakeLockerTest {

    @Test
    public void acquireWakesTheScreenAndHoldsNothing() {
        // Starts from a released state in case an earlier call left a lock.
        WakeLocker.release();
        WakeLocker.acquire(RuntimeEnvironment.getApplication());

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("WakeLock", shadowOf(lock).getTag());
        // WakeLock has no getter for its flags, so the private mFlags field is read by reflection.
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, (int) ReflectionHelpers.getField(lock, "mFlags"));
        assertEquals(1, shadowOf(lock).getTimesHeld());
        assertFalse(lock.isHeld());
    }
}
