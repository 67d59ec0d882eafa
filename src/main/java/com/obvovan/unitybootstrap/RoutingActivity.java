/*
 * Loading screen that starts the native library load and forwards to the Unity activity once the
 * load has succeeded and at least one second has passed. onCreate either forwards at once, when
 * Unity was already launched or the libraries are loaded, or shows the UI, schedules the load
 * after 150 ms and starts the 1000 ms timer. Both the timer and the load callback, which is
 * registered in onResume, call checkAndTransition. It forwards only when both conditions hold, and
 * on FAILED it finishes two seconds later. hasTransitioned makes forwarding and back handling
 * happen at most once.
 */
package com.obvovan.unitybootstrap;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;
import android.window.SplashScreenView;

public class RoutingActivity extends Activity {
    private static final long LOAD_DELAY_MS = 150;
    private static final long MIN_LOADING_SCREEN_DURATION_MS = 1000;
    private static final long FINISH_DELAY_MS = 250;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so the application's weak reference stays reachable for the activity's
     * lifetime; the success flag is ignored because checkAndTransition reads the state itself.
     */
    private final BootstrapApplication.LoadCallback loadCallbackImpl =
            (success) -> checkAndTransition();

    private ProgressBar progressBar;
    private boolean hasTransitioned = false;
    private boolean isMinTimePassed = false;
    private OnBackInvokedCallback backInvokedCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BootstrapApplication app = BootstrapApplication.getInstance();
        // Without an attached BootstrapApplication none of the loading logic can run, so the
        // process is ended instead.
        if (app == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
            return;
        }

        if (app.isUnityLaunched() || app.isNativeLoaded()) {
            forwardToUnityActivity();
            return;
        }

        initializeUI();
        scheduleNativeLoad();
        startMinimumDisplayTimer();
    }

    private void initializeUI(){
        setupFullscreen();
        setupSplashScreenExit();
        setupUI();
        setupBackInvokedCallback();
    }

    @Override
    protected void onResume() {
        super.onResume();

        BootstrapApplication app = BootstrapApplication.getInstance();
        // If the load finished while this activity was paused, registering posts the stored result
        // at once, so a transition missed while paused still happens.
        if (app != null)
            app.registerLoadCallback(loadCallbackImpl);
    }

    @Override
    protected void onPause() {
        super.onPause();

        BootstrapApplication app = BootstrapApplication.getInstance();
        if (app != null)
            app.unregisterLoadCallback(loadCallbackImpl);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels the pending load trigger, the minimum timer and any delayed finish, so none of
        // them touch a destroyed activity.
        mainHandler.removeCallbacksAndMessages(null);
        teardownBackInvokedCallback();

        BootstrapApplication app = BootstrapApplication.getInstance();
        // On a configuration change the recreated activity finds LOADING, skips starting a second
        // task and waits for the callback. On a real destroy the state returns to IDLE so a later
        // screen can submit the load again.
        if (app != null && !isChangingConfigurations()) {
            if(app.getLoadState() == BootstrapApplication.LoadState.LOADING)
                app.resetLoadingState();
        }
    }

    private void setupBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            OnBackInvokedCallback callback = () -> {
                // Shares hasTransitioned with forwarding, so backing out also blocks a later
                // forward from the timer or the callback.
                if (hasTransitioned) return;
                hasTransitioned = true;
                finish();
            };

            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
            );
            backInvokedCallback = callback;
        }
    }

    private void teardownBackInvokedCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (backInvokedCallback != null) {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                        backInvokedCallback
                );
                backInvokedCallback = null;
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (hasTransitioned) return;
        hasTransitioned = true;

        super.onBackPressed();
        finish();
    }

    private void setupFullscreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Installs the decor view, which getInsetsController needs.
            getWindow().getDecorView();
            // Available from API 30; older versions use the window flag below.
            WindowInsetsController controller = getWindow().getInsetsController();

            if (controller != null) {
                controller.hide(WindowInsets.Type.systemBars());
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                );
            }
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    private void setupSplashScreenExit() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Removes the system splash view as soon as it may exit, with no exit animation.
            getSplashScreen().setOnExitAnimationListener(SplashScreenView::remove);
        }
    }

    private void setupUI() {
        String packageName = getPackageName();
        int layoutId = getResources().getIdentifier(
                "activity_routing",
                "layout",
                packageName
        );

        // Resources are looked up by name and 0 means absent. Without the layout the activity
        // shows no content and progressBar stays null, which forwardToUnityActivity checks for.
        if (layoutId != 0) {
            setContentView(layoutId);
            int progressBarId = getResources().getIdentifier(
                    "progressBar",
                    "id",
                    packageName
            );
            if (progressBarId != 0)
                progressBar = findViewById(progressBarId);
        }
    }

    private void scheduleNativeLoad() {
        BootstrapApplication app = BootstrapApplication.getInstance();
        if(app == null)
            return;

        mainHandler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            if (app.isNativeLoaded()) {
                return;
            }

            // Runs on the application's background thread. "unity" is loaded before "il2cpp", and
            // an UnsatisfiedLinkError from either one counts as failure. The finally block records
            // the state before notifying, so the callback sees the final value.
            app.executeLoadTask(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

                boolean isSuccess = false;
                try{
                    System.loadLibrary("unity");
                    System.loadLibrary("il2cpp");
                    isSuccess = true;
                } catch (UnsatisfiedLinkError e) {
                    // ロード失敗は結果falseとして扱う
                } finally {
                    app.setNativeLoadTaskResult(isSuccess);
                    app.executeNativeLoadFinallyTask(isSuccess);
                }
            });
        }, LOAD_DELAY_MS);
    }

    private void startMinimumDisplayTimer() {
        // Example: if the load finishes at 400 ms, that callback does nothing, because
        // isMinTimePassed is still false, and this timer forwards at 1000 ms. If it finishes at
        // 1800 ms, the timer does nothing and the callback forwards.
        mainHandler.postDelayed(() -> {
            isMinTimePassed = true;
            checkAndTransition();
        }, MIN_LOADING_SCREEN_DURATION_MS);
    }

    private void checkAndTransition() {
        if (isFinishing() || isDestroyed() || hasTransitioned) return;

        BootstrapApplication app = BootstrapApplication.getInstance();
        if(app == null)
            return;

        // A failure is handled without waiting for the minimum time; a success waits for both
        // conditions.
        if (isMinTimePassed && app.isNativeLoaded()) {
            forwardToUnityActivity();
        } else if (app.getLoadState() == BootstrapApplication.LoadState.FAILED) {
            handleLoadFailure("internal error. load failed.");
        }
    }

    private void forwardToUnityActivity() {
        // Set before anything else so no second forward or back action can start, even when the
        // application is missing.
        hasTransitioned = true;

        BootstrapApplication app = BootstrapApplication.getInstance();
        if(app == null)
            return;

        // Marks the launch so a later RoutingActivity forwards straight away instead of loading
        // again.
        app.setUnityLaunched(true);

        if (progressBar != null)
            progressBar.setVisibility(View.GONE);

        Intent intent = buildUnityIntent(getIntent());
        startActivity(intent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(
                    OVERRIDE_TRANSITION_OPEN,
                    0,
                    0
            );
        } else {
            overridePendingTransition(0, 0);
        }

        // Finishing is delayed 250 ms after startActivity and skipped if the activity is already
        // going away.
        mainHandler.postDelayed(() -> {
            if (!isFinishing() && !isDestroyed()) {
                finish();
            }
        }, FINISH_DELAY_MS);
    }

    private Intent buildUnityIntent(Intent original) {
        Intent intent = new Intent();

        BootstrapApplication app = BootstrapApplication.getInstance();
        if(app == null)
            return intent;

        intent.setClassName(this, app.getUnityActivityName());

        // Copies action, data, categories and extras from the launching intent, so link data and
        // parameters reach the Unity activity.
        if(original != null) {
            if (original.getAction() != null) {
                intent.setAction(original.getAction());
            }
            if (original.getData() != null) {
                intent.setData(original.getData());
            }
            if (original.getCategories() != null) {
                for (String category : original.getCategories()) {
                    intent.addCategory(category);
                }
            }
            Bundle extras = original.getExtras();
            if (extras != null) {
                intent.putExtras(extras);
            }
        }
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_NO_ANIMATION
        );

        return intent;
    }

    private void handleLoadFailure(String message) {
        BootstrapApplication app = BootstrapApplication.getInstance();
        // Going back to IDLE lets the next opening of this screen try the load again; the screen
        // closes after two seconds.
        if(app != null)
            app.resetLoadingState();
        mainHandler.postDelayed(() -> {
            finish();
        }, 2000);
    }
}
