/*
 * Runs with the engine libraries missing, so the native load fails. The state is still IDLE at 150
 * ms, where a successful load would read LOADED, and that IDLE state is what lets a later
 * executeLoadTask run. The loading screen closes at exactly 2150 ms and starts no activity.
 */
package com.obvovan.unitybootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs in a JVM of its own without the stand-in engine libraries on java.library.path (pom.xml). */
@RunWith(RobolectricTestRunner.class)
public class LoadFailureTest {
    @Test
    public void aFailedLoadClosesTheLoadingScreenWithoutForwardingAndAllowsARetry() throws Exception {
        BootstrapApplication app = (BootstrapApplication) RuntimeEnvironment.getApplication();
        long createdAt = SystemClock.uptimeMillis();
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class).setup().get();

        // Being IDLE at 150 ms, not FAILED, is what permits a retry.
        RoutingActivityTest.idleUntil(app, createdAt + 150);
        assertEquals(BootstrapApplication.LoadState.IDLE, app.getLoadState());
        // Checking at 2149 and then at 2150 pins the close to the 2150th millisecond after
        // creation.
        RoutingActivityTest.idleUntil(app, createdAt + 2149);
        assertFalse(routing.isFinishing());
        RoutingActivityTest.idleUntil(app, createdAt + 2150);
        assertTrue(routing.isFinishing());
        // Closing on failure starts nothing, so no player is started.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
