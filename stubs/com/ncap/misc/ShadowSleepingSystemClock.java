/*
 * Stand-in part for tests on Robolectric (not a library class): Robolectric's SystemClock.sleep
 * returns at once, so NcCardLib's polls of 10 ms would all end before the device's reply. On a
 * device it sleeps; this shadow, named in robolectric.properties, makes it sleep here too.
 */
package com.ncap.misc;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(SystemClock.class)
public class ShadowSleepingSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Unlike Android's SystemClock.sleep, an interrupt here cuts the sleep short.
            Thread.currentThread().interrupt();
        }
    }
}
