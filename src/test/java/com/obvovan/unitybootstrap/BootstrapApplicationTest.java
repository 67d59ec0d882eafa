/*
 * Checks BootstrapApplication's load-state rules directly, without any activity. A result set
 * before registration is still posted to each callback. Only one load task runs until
 * resetLoadingState puts the state back to IDLE. A task that throws ends in FAILED and reports
 * false. The shared results list records every delivered result in order.
 */
package com.obvovan.unitybootstrap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The load-state rules that the launch jobs rest on, and the version. */
@RunWith(RobolectricTestRunner.class)
public class BootstrapApplicationTest {
    private final BootstrapApplication app = (BootstrapApplication) RuntimeEnvironment.getApplication();
    private final List<Boolean> results = new ArrayList<>();
    /**
     * Appends every result that is delivered, so the tests can check both the count and the order
     * of results.
     */
    private final BootstrapApplication.LoadCallback callback = results::add;

    @Test
    public void registeringAfterTheLoadEndedPostsTheResultAtOnce() {
        // The callback is registered after the load has ended, so it gets no live notification.
        // The result is posted to the main looper, and idle() delivers true and then false.
        app.setNativeLoadTaskResult(true);
        app.registerLoadCallback(callback);
        app.setNativeLoadTaskResult(false);
        app.registerLoadCallback(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void noSecondLoadTaskRunsUntilTheStateIsIdleAgain() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        app.executeLoadTask(runs::incrementAndGet);
        // The second call finds the state no longer IDLE and its task never runs, so the count
        // stays at 1.
        app.executeLoadTask(runs::incrementAndGet);
        RoutingActivityTest.awaitLoad(app);
        assertEquals(1, runs.get());

        // Back at IDLE, executeLoadTask accepts a task again and the count reaches 2.
        app.resetLoadingState();
        app.executeLoadTask(runs::incrementAndGet);
        RoutingActivityTest.awaitLoad(app);
        assertEquals(2, runs.get());
    }

    @Test
    public void aTaskThatThrowsEndsFailedAndNotifiesTheCallback() throws Exception {
        app.registerLoadCallback(callback);
        // The exception does not reach the test. The state becomes FAILED and the callback gets
        // exactly one false.
        app.executeLoadTask(() -> {
            throw new IllegalStateException("load task failed");
        });
        RoutingActivityTest.awaitLoad(app);
        assertEquals(BootstrapApplication.LoadState.FAILED, app.getLoadState());
        assertEquals(Collections.singletonList(false), results);
    }

    @Test
    public void versionIsTheReleaseNumber() {
        assertEquals("1.0.0.0", BootstrapInfo.getVersion());
    }
}
