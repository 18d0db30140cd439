/*
 * Robolectric tests of the splash routing. The splash waits two seconds on the main looper clock
 * and then finishes. It opens onboarding, or main when firstRun is true in preferences.
 */
package com.galdetix.staffpanic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private SplashActivity splash;

    /**
     * The splash is built once, on the first call; later calls only advance the same clock, so the
     * waits add up.
     */
    private Intent waitFor(long millis) {
        if (splash == null) {
            splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstLaunchOpensOnboardingAfterTwoSeconds() {
        // 1900 ms starts nothing; another 100 ms, two seconds in all, opens onboarding.
        assertNull(waitFor(1900));
        assertEquals(OnboardingActivity.class.getName(), waitFor(100).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launchAfterSignInOpensMain() {
        // Seeded with commit before the splash is built, so its first read sees the value.
        RuntimeEnvironment.getApplication().getSharedPreferences("galdetixStaffPanicPrefs", Context.MODE_PRIVATE)
                .edit().putBoolean("firstRun", true).commit();
        assertEquals(MainActivity.class.getName(), waitFor(2000).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
