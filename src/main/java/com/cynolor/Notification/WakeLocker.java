package com.cynolor.Notification;

import android.content.Context;
import android.os.PowerManager;

/**
 * @file Notification/WakeLocker.java
 * Class of WakeLocker Function
 */
public class WakeLocker {

    private static PowerManager.WakeLock wakeLock;

    /**
     * @b public static void
     *      acquire(Context
     *      context)</B>
     * Release the stored wakelock if it exists, then wake the screen
     * with a new wakelock that is acquired and released at once
     * @param context
     */
    public static void acquire(Context context) {
        if (wakeLock != null) wakeLock.release();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it lit briefly
        // after release. The lock is released at once, so it only wakes the screen.
        PowerManager.WakeLock lock = pm.newWakeLock(
                PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE, "WakeLock");
        lock.acquire();
        lock.release();
    }

    /**
     * @b public static void release()</B>
     * Check wakeLock if exist then release,and set to null
     */
    public static void release() {
        // The null assignment runs whether or not the lock existed.
        if (wakeLock != null) wakeLock.release(); wakeLock = null;
    }
}
