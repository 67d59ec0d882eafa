/*
 * Runs the whole start-up and prints a trace instead of asserting anything. It starts the
 * manifest's launcher activity with a link, a category and an extra, then moves the paused main
 * looper forward 10 ms at a time for 2.5 s. On each step it waits out the app's load thread,
 * prints changes of the load state, starts any activity the app forwarded to, echoes that
 * activity's log lines and reports once when the routing screen finishes.
 */
package com.obvovan.unitybootstrap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The start (mvn -q -Pstart test): Robolectric plays the phone. It launches the app's launcher
 * activity from the manifest as a home screen does, lets time pass in steps and prints what the
 * app does; the activity the app starts is started in turn.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * 2500 / 10 gives 250 steps. That covers the load at 150 ms, the forward at 1000 ms and the
     * finish 250 ms after it, as RoutingActivityTest times them.
     */
    private static final long STEP_MS = 10;
    private static final long RUN_MS = 2500;

    private long startedAt;

    @Test
    public void start() throws Exception {
        BootstrapApplication app = (BootstrapApplication) RuntimeEnvironment.getApplication();
        // The launcher intent names an explicit component, and startActivity below depends on that
        // component being set.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        launch.setData(Uri.parse("https://example.org/invite?code=42"))
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("source", "home screen");
        startedAt = SystemClock.uptimeMillis();
        say("launching " + launch.toUri(0));
        Activity routing = startActivity(launch);

        // The id is resolved by name. If the layout has no progressBar view, findViewById returns
        // null and the visibility check below throws.
        View progressBar = routing.findViewById(
                routing.getResources().getIdentifier("progressBar", "id", app.getPackageName()));
        say(routing.getLocalClassName() + " shows its loading screen; progress bar "
                + (progressBar.getVisibility() == View.VISIBLE ? "visible" : "hidden"));

        // Holds the last state seen, so a state is printed only in the step that changes it.
        BootstrapApplication.LoadState state = app.getLoadState();
        boolean finished = false;
        while (SystemClock.uptimeMillis() - startedAt < RUN_MS) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            // Waits for the load thread and runs what it posted, so a change shows up in the step
            // where it happens.
            RoutingActivityTest.awaitLoad(app);
            if (app.getLoadState() != state) {
                state = app.getLoadState();
                say("native load state " + state);
            }
            // getNextStartedActivity removes the intent it returns, so each forward is printed and
            // started only once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                say("forwarded to " + next.getComponent().getClassName() + ": action " + next.getAction()
                        + ", data " + next.getData() + ", categories " + next.getCategories()
                        + ", extras " + next.getExtras() + ", flags 0x" + Integer.toHexString(next.getFlags()));
                say("progress bar " + (progressBar.getVisibility() == View.VISIBLE ? "still shown" : "hidden"));
                startActivity(next);
                for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("UnityPlayerActivity"))
                    say(log.tag + " logs: " + log.msg);
            }
            // isFinishing stays true in later steps, so the finished flag keeps this to a single
            // line.
            if (routing.isFinishing() && !finished) {
                finished = true;
                say(routing.getLocalClassName() + " finished");
            }
        }
    }

    /**
     * Robolectric's setup() takes the activity through create, start and resume, as a real launch
     * would.
     */
    private Activity startActivity(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void say(String what) {
        System.out.println("[+" + (SystemClock.uptimeMillis() - startedAt) + " ms] " + what);
    }
}
