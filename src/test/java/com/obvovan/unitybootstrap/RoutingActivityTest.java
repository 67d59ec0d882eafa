/*
 * Drives RoutingActivity and BootstrapApplication on Robolectric's paused main looper with the
 * engine libraries loadable. It checks when the forward to the player activity happens and what it
 * carries. idleUntil and awaitLoad act as the clock: they step the looper by at most 10 ms and,
 * after each step, wait for the load thread and run what it posted. A test can then pin an event
 * to one millisecond by checking at t-1 and at t. The application's activity name is static, so a
 * test that changes it restores it.
 */
package com.obvovan.unitybootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** The launch jobs, with the stand-in engine libraries on java.library.path. */
@RunWith(RobolectricTestRunner.class)
public class RoutingActivityTest {
    /**
     * Compared with exact equality below, so the forward may set no flag besides these three.
     */
    private static final int FORWARD_FLAGS = Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION;

    private final BootstrapApplication app = (BootstrapApplication) RuntimeEnvironment.getApplication();

    /** A target named by the manifest's meta-data bootstrap.unity_activity. */
    public static class ConfiguredPlayerActivity extends Activity {
    }

    /** Moves the paused main looper's clock to at; a load that runs meanwhile is waited out. */
    static void idleUntil(BootstrapApplication app, long at) throws Exception {
        // Each step is at most 10 ms and never passes at. For example, now 145 and at 150 gives
        // one final 5 ms step.
        for (long now; (now = SystemClock.uptimeMillis()) < at; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, at - now)));
            awaitLoad(app);
        }
    }

    /** Waits until the app's load thread has run what it was given, then runs what it posted. */
    static void awaitLoad(BootstrapApplication app) throws Exception {
        // executorService is private, so it is read through reflection. Renaming that field breaks
        // every test that waits on a load.
        Field executor = BootstrapApplication.class.getDeclaredField("executorService");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(app)).submit(() -> { }).get();
        // Runs the work the load thread posted to the main looper, such as the result callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The data, category and extra are added on top of the manifest's launcher intent so the
     * forward can be shown to carry them.
     */
    private Intent launchIntent() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .setData(Uri.parse("https://example.org/invite?code=42"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("source", "home screen");
    }

    /**
     * 1000 ms after creation is when the forward happens, as the first test below shows.
     */
    private Intent launchAndForward() throws Exception {
        long createdAt = SystemClock.uptimeMillis();
        Robolectric.buildActivity(RoutingActivity.class, launchIntent()).setup();
        idleUntil(app, createdAt + 1000);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void launchLoadsTheLibrariesThenForwardsTheLaunchIntentToThePlayer() throws Exception {
        Intent launch = launchIntent();
        long createdAt = SystemClock.uptimeMillis();
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, launch).setup().get();
        View progressBar = routing.findViewById(
                routing.getResources().getIdentifier("progressBar", "id", app.getPackageName()));
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        // The load completes at exactly 150 ms: IDLE at 149 and LOADED at 150.
        idleUntil(app, createdAt + 149);
        assertEquals(BootstrapApplication.LoadState.IDLE, app.getLoadState());
        idleUntil(app, createdAt + 150);
        assertEquals(BootstrapApplication.LoadState.LOADED, app.getLoadState());
        idleUntil(app, createdAt + 999);
        assertNull(shadowOf(app).getNextStartedActivity());

        idleUntil(app, createdAt + 1000);
        Intent forward = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), forward.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, forward.getAction());
        assertEquals(launch.getData(), forward.getData());
        assertEquals(launch.getCategories(), forward.getCategories());
        assertEquals("home screen", forward.getStringExtra("source"));
        // The forward carries the launch's data, categories and extras, but its action is
        // ACTION_MAIN and its flags are replaced.
        assertEquals(FORWARD_FLAGS, forward.getFlags());
        assertEquals(View.GONE, progressBar.getVisibility());

        // Hiding the progress bar draws a frame, which moves Robolectric's clock on.
        long forwardedAt = SystemClock.uptimeMillis();
        // The routing screen finishes exactly 250 ms after the forward.
        idleUntil(app, forwardedAt + 249);
        assertFalse(routing.isFinishing());
        idleUntil(app, forwardedAt + 250);
        assertTrue(routing.isFinishing());
    }

    @Test
    public void backWhileLoadingClosesTheLoadingScreenAndNeverForwards() throws Exception {
        long createdAt = SystemClock.uptimeMillis();
        RoutingActivity routing = Robolectric.buildActivity(RoutingActivity.class, launchIntent()).setup().get();
        idleUntil(app, createdAt + 150);

        // Pressed after the load but before the 1000 ms forward. The screen closes at once, and by
        // 2000 ms nothing has been started.
        routing.onBackPressed();
        assertTrue(routing.isFinishing());
        idleUntil(app, createdAt + 2000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void launchWithTheLibrariesLoadedOrThePlayerStartedForwardsAtOnce() throws Exception {
        long createdAt = SystemClock.uptimeMillis();
        RoutingActivity first = Robolectric.buildActivity(RoutingActivity.class, launchIntent()).setup().get();
        idleUntil(app, createdAt + 150);
        // This leaves the libraries loaded but the player not started, which is the first of the
        // two cases below.
        first.onBackPressed();
        assertTrue(app.isNativeLoaded());
        assertFalse(app.isUnityLaunched());

        for (int launch = 0; launch < 2; launch++) {
            // Only create() is run, so the forward happens inside onCreate. The null progress bar
            // shows that no loading layout was set. The first pass covers "loaded" and the second
            // covers "player launched".
            RoutingActivity again = Robolectric.buildActivity(RoutingActivity.class, launchIntent()).create().get();
            Intent forward = shadowOf(app).getNextStartedActivity();
            assertEquals(UnityPlayerActivity.class.getName(), forward.getComponent().getClassName());
            assertNull(again.findViewById(
                    again.getResources().getIdentifier("progressBar", "id", app.getPackageName())));
            assertTrue(app.isUnityLaunched());
        }
    }

    @Test
    public void metaDataNamesTheTargetWhoseDestroyKillsTheProcess() throws Exception {
        // Changes the package's meta-data in place. app.onCreate then reads the new activity name.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData = new Bundle();
        info.metaData.putString("bootstrap.unity_activity", ConfiguredPlayerActivity.class.getName());
        app.onCreate();
        try {
            Intent forward = launchAndForward();
            assertEquals(ConfiguredPlayerActivity.class.getName(), forward.getComponent().getClassName());

            // Destroying the configured target is what kills the process, not destroying the
            // default player.
            Robolectric.buildActivity(ConfiguredPlayerActivity.class, forward).setup().destroy();
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            // The name is static: the next tests in this sandbox get the default back.
            info.metaData.putString("bootstrap.unity_activity", UnityPlayerActivity.class.getName());
            app.onCreate();
        }
    }

    @Test
    public void destroyingThePlayerKillsTheProcessAndOtherActivitiesAreNotWatched() throws Exception {
        // Destroying the routing screen leaves the process alive.
        Robolectric.buildActivity(RoutingActivity.class, launchIntent()).setup().destroy();
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        Robolectric.buildActivity(UnityPlayerActivity.class, launchAndForward()).setup().destroy();
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void aResultThatArrivesWhilePausedIsActedOnWhenResumed() throws Exception {
        // A load still running from an earlier loading screen, which ends only when released.
        CountDownLatch release = new CountDownLatch(1);
        // The latch holds the load thread. When released, the task sets the result and runs the
        // finally step itself.
        app.executeLoadTask(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            app.setNativeLoadTaskResult(true);
            app.executeNativeLoadFinallyTask(true);
        });
        ActivityController<RoutingActivity> controller =
                Robolectric.buildActivity(RoutingActivity.class, launchIntent()).setup();
        // A full second passes with the load held, so nothing is forwarded yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

        controller.pause();
        release.countDown();
        // The result arrives while the routing screen is paused. It is recorded, but no forward is
        // started until the screen resumes.
        awaitLoad(app);
        assertTrue(app.isNativeLoaded());
        assertNull(shadowOf(app).getNextStartedActivity());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }
}
