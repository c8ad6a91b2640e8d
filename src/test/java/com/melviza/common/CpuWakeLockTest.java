/*
 * Checks that CpuWakeLock counts nested holds on one platform wake lock, and that a later call
 * pushes back the end of a timed hold.
 */
package com.melviza.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CpuWakeLockTest {
    CpuWakeLock lock;
    PowerManager.WakeLock platform;

    @Before
    public void setUp() throws Exception {
        lock = CpuWakeLock.getInstance(RuntimeEnvironment.getApplication());
        Field f = CpuWakeLock.class.getDeclaredField("wakeLock");
        f.setAccessible(true);
        // The singleton's private wakeLock is read by reflection. Setup then waits up to 3 s for a
        // timed hold left by another test to lapse.
        platform = (PowerManager.WakeLock) f.get(lock);
        long end = System.currentTimeMillis() + 3000;
        while (platform.isHeld() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }

    @Test
    public void nestedHoldsShareOnePlatformLock() {
        lock.acquire();
        lock.acquire();
        assertTrue(platform.isHeld());
        lock.release();
        assertTrue(platform.isHeld());
        lock.release();
        assertFalse(platform.isHeld());
    }

    @Test
    public void aTimedHoldIsExtendedByALaterCall() throws Exception {
        // The second call at 600 ms moves the end to about 1600 ms, so the lock is held at 1300 ms
        // and released by 2200 ms.
        lock.acquireForSeconds(1);
        Thread.sleep(600);
        lock.acquireForSeconds(1);
        Thread.sleep(700);
        assertTrue(platform.isHeld());
        Thread.sleep(900);
        assertFalse(platform.isHeld());
    }
}
