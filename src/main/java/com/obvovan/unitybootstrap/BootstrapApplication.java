/*
 * Application subclass that runs one background load of native libraries and tells a single
 * registered listener the outcome on the main thread. The load state goes from IDLE to LOADING in
 * executeLoadTask, then to LOADED or FAILED through setNativeLoadTaskResult, and back to IDLE only
 * through resetLoadingState. That state and the launched flag are guarded by one lock object.
 * Results reach the listener through executeNativeLoadFinallyTask, which posts to the main looper.
 * The class also works out which activity class is the Unity entry point and ends the process when
 * such an activity is destroyed.
 */
package com.obvovan.unitybootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.aniplex.magia.exedra.en.EntryApplication;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BootstrapApplication extends EntryApplication {
    /**
     * Meta-data key read from the application's manifest entry; a non-empty value replaces
     * DEFAULT_UNITY_ACTIVITY as the target class name.
     */
    private static final String METADATA_UNITY_ACTIVITY = "bootstrap.unity_activity";
    private static final String DEFAULT_UNITY_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";
    private static final String UNITY_GAME_ACTIVITY = "com.unity3d.player.UnityPlayerGameActivity";
    private static final String FIREBASE_UNITY_ACTIVITY = "com.google.firebase.MessagingUnityPlayerActivity";

    /*
     * ネイティブライブラリのロード状態を示す列挙型です。
     */
    public enum LoadState {
        IDLE,
        LOADING,
        LOADED,
        FAILED
    }

    /*
     * ネイティブライブラリのロード完了通知を受け取るインターフェースです。
     */
    public interface LoadCallback {
        void onComplete(boolean isSuccess);
    }

    /**
     * Filled by xclinitx0_0_00 when the class is initialised.
     */
    private static Set<String> UNITY_ACTIVITY_NAMES;

    static {
        xclinitx0_0_00();
    }

    /**
     * Static, so the name resolved in onCreate is shared by every caller; it stays the default
     * until resolveUnityActivity finds a non-empty meta-data value.
     */
    private static String unityActivityName = DEFAULT_UNITY_ACTIVITY;
    /**
     * Set in attachBaseContext, which runs before onCreate, so getInstance returns null only
     * before the application is attached.
     */
    private static BootstrapApplication sInstance;
    private ExecutorService executorService;
    /**
     * Guards loadState and isUnityLaunched. Like the executor and the handler it is null until
     * xinitx0_0_00 runs, so every synchronized method here needs that call to have happened first.
     */
    private Object lock;
    private Handler mainHandler;
    /**
     * Held weakly, so whoever registers must keep its own strong reference or the callback can be
     * collected before delivery. It is volatile because it is replaced under the lock but read
     * outside it in the posted delivery.
     */
    private volatile WeakReference<LoadCallback> callbackRef;
    private boolean isUnityLaunched;
    private LoadState loadState;

    public static BootstrapApplication getInstance() {
        return sInstance;
    }

    /**
     * Any failure, including a missing package entry, is swallowed and leaves the current name
     * unchanged.
     */
    private void resolveUnityActivity() {
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(
                    getPackageName(),
                    PackageManager.GET_META_DATA
            );
            if (appInfo.metaData != null) {
                String configured = appInfo.metaData.getString(METADATA_UNITY_ACTIVITY);
                if (configured != null && !configured.isEmpty())
                    unityActivityName = configured;
            }
        } catch (Exception e) {
        }
    }

    public String getUnityActivityName() {
        return unityActivityName;
    }

    /**
     * Matches any of the three built-in names as well as the configured one. For example, with
     * meta-data naming a custom class, both that class and UnityPlayerGameActivity match. The
     * empty check falls back to the default name.
     */
    public boolean isUnityActivityName(String actName) {
        String configured = getUnityActivityName();
        String root = "";
        if (configured != null && !configured.isEmpty()) {
            root = configured;
        } else {
            root = DEFAULT_UNITY_ACTIVITY;
        }

        return UNITY_ACTIVITY_NAMES.contains(actName) || root.equals(actName);
    }

    public boolean isNativeLoaded() {
        synchronized (lock) {
            return loadState == LoadState.LOADED;
        }
    }

    /**
     * Records the final state only; listeners are told separately through
     * executeNativeLoadFinallyTask. Callers set the state first so that a callback reading
     * isNativeLoaded sees the result.
     */
    public void setNativeLoadTaskResult(boolean isSuccess) {
        synchronized (lock) {
            loadState = isSuccess ? LoadState.LOADED : LoadState.FAILED;
        }
    }

    /**
     * The callback is looked up when the posted runnable runs, not when it is posted, so one
     * registered in between still receives the result. Clearing it afterwards makes each
     * registration fire at most once.
     */
    public void executeNativeLoadFinallyTask(boolean isSuccess) {
        mainHandler.post(() -> {
            LoadCallback callback = callbackRef.get();
            if (callback != null)
                callback.onComplete(isSuccess);
            callbackRef.clear();
        });
    }

    /*
     * ロード完了コールバックを登録します。
     *
     * @param callback コールバック(nullの場合は何もしません)
     * @note 登録後は既存のコールバックは上書きされ解除されます
     */
    public void registerLoadCallback(LoadCallback callback) {
        if (callback == null)
            return;

        LoadState cacheState;
        // The check and the store share the lock with setNativeLoadTaskResult. So either the
        // callback is stored before the result is recorded and the later delivery post reaches it,
        // or it sees LOADED or FAILED here and is answered directly.
        synchronized (lock) {
            cacheState = loadState;
            if (cacheState != LoadState.LOADED && cacheState != LoadState.FAILED) {
                callbackRef = new WeakReference<>(callback);
            }
        }

        // A finished load is answered by posting, never synchronously, and the callback is not
        // stored, because the one-time delivery may already have run.
        if (cacheState == LoadState.LOADED) {
            mainHandler.post(() -> callback.onComplete(true));
        } else if (cacheState == LoadState.FAILED) {
            mainHandler.post(() -> callback.onComplete(false));
        }
    }

    /*
     * ロード状態を取得します。
     */
    public LoadState getLoadState() {
        synchronized (lock) {
            return loadState;
        }
    }

    public void resetLoadingState() {
        synchronized (lock) {
            loadState = LoadState.IDLE;
        }
    }

    /*
     * ロードタスクを実行します。重複実行を防ぎます。
     *
     * @param task ロードタスク
     * @note ロード状態がIDLE状態ではない場合、処理は行われません。
     */
    public void executeLoadTask(Runnable task) {
        synchronized (lock) {
            // Only IDLE starts a task. LOADING, LOADED and FAILED all make a second call a no-op
            // until resetLoadingState.
            if (loadState != LoadState.IDLE)
                return;

            loadState = LoadState.LOADING;
        }

        executorService.execute(() -> {
            // The task must report its own result. This catch only covers a Throwable escaping it:
            // it records FAILED and notifies, so a thrown error does not leave the state at
            // LOADING.
            try {
                task.run();
            } catch (Throwable t) {
                setNativeLoadTaskResult(false);
                executeNativeLoadFinallyTask(false);
            }
        });
    }

    /*
     * ロード完了コールバックの登録を解除します。
     *
     * @param callback 解除するコールバック
     * @note 登録されているコールバックと一致する場合のみ解除されます。
     * @see registerLoadCallback(LoadCallback callback)
     */
    public void unregisterLoadCallback(LoadCallback callback) {
        synchronized (lock) {
            // Compared by identity, so an activity that pauses does not remove a callback
            // registered since by another instance.
            if (callbackRef.get() == callback) {
                callbackRef.clear();
            }
        }
    }

    /*
     * Unityが起動済みかどうかを取得します。
     */
    public boolean isUnityLaunched() {
        synchronized (lock) {
            return isUnityLaunched;
        }
    }

    /*
     * Unityを起動したかどうかを設定します
     */
    public void setUnityLaunched(boolean isUnityLaunched) {
        synchronized (lock) {
            this.isUnityLaunched = isUnityLaunched;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs before the lifecycle callback is registered, so the name check uses the configured
        // class.
        resolveUnityActivity();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityDestroyed(Activity activity) {
                String actName = activity.getClass().getName();
                // Destroying an activity that matches the Unity names ends the whole process, so
                // no in-memory state from this run carries over to the next launch.
                if (isUnityActivityName(actName)) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    @Override
    public void xinitx0_0_00() {
        // Builds the instance state that the other methods depend on; the single-thread executor
        // runs load tasks one at a time, in submission order.
        executorService = Executors.newSingleThreadExecutor();
        lock = new Object();
        mainHandler = new Handler(Looper.getMainLooper());
        callbackRef = new WeakReference<>(null);
        isUnityLaunched = false;
        loadState = LoadState.IDLE;
    }

    public static void xclinitx0_0_00(){
        // Built once; isUnityActivityName only reads it.
        UNITY_ACTIVITY_NAMES =
                new HashSet<>(
                        Arrays.asList(
                                DEFAULT_UNITY_ACTIVITY,
                                UNITY_GAME_ACTIVITY,
                                FIREBASE_UNITY_ACTIVITY
                        )
                );
    }
}
