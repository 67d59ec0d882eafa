/*
 * Drives CustomTabActivity and CustomTabCallbackActivity as a game would use them to show a login
 * page. With a bound browser, the page opens as a tab in that browser's session. Without one, it
 * opens as a plain VIEW for any browser, started for result 1. The redirect, or null when the tab
 * closes without one, goes to the static listener list exactly once, and the tab screen is
 * reopened and finished. The listeners are static, so they are cleared before each test.
 */
package net.talveren.gamelib.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.browser.BrowserCustomTabsService;

/** The browser screens, as a game opens them, with the stand-in browser's Custom Tabs service. */
@RunWith(RobolectricTestRunner.class)
public class CustomTabActivityTest {
    private static final String BROWSER = "org.example.browser";
    private static final Uri PAGE = Uri.parse("https://example.org/login");
    private static final Uri REDIRECT = Uri.parse("gamelib://callback?code=42");
    /**
     * Checked through a mask, so the tab intent may carry other flags as well.
     */
    private static final int TAB_FLAGS = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Uri> received = new ArrayList<>();

    @Before
    public void clearListeners() {
        // The listener list is static and survives between tests in the same sandbox, so each test
        // starts with it empty.
        CustomTabCallbackActivity.clearListeners();
    }

    private BrowserCustomTabsService installBrowser() {
        BrowserCustomTabsService browser = Robolectric.setupService(BrowserCustomTabsService.class);
        // Makes bindService for this component name connect to the browser's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(BROWSER, BrowserCustomTabsService.class.getName()),
                browser.onBind(new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)));
        return browser;
    }

    private ActivityController<CustomTabActivity> open(String packageName) {
        Intent intent = new Intent(app, CustomTabActivity.class)
                .putExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_URL", PAGE.toString());
        // With no package extra, the activity has no browser to bind to and falls back to a plain
        // VIEW.
        if (packageName != null)
            intent.putExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_PACKAGE_NAME", packageName);
        CustomTabCallbackActivity.addListener(received::add);
        ActivityController<CustomTabActivity> controller =
                Robolectric.buildActivity(CustomTabActivity.class, intent).setup();
        // Delivers the posted service connection callback, which creates the session and launches
        // the tab.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Starts the callback screen as the host does, through the manifest's intent filter. */
    private CustomTabCallbackActivity deliver(Intent intent) {
        // Resolving through the package manager first proves that the manifest's intent filter
        // routes the redirect to the callback screen.
        String name = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(CustomTabCallbackActivity.class.getName(), name);
        return Robolectric.buildActivity(CustomTabCallbackActivity.class, intent).setup().get();
    }

    /** The page's VIEW intent for any browser, started for result 1. */
    private static void assertAnyBrowserViewsThePage(CustomTabActivity activity) {
        ShadowActivity.IntentForResult view = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, view.requestCode);
        assertEquals(Intent.ACTION_VIEW, view.intent.getAction());
        assertEquals(PAGE, view.intent.getData());
        // No package means any browser, or a chooser, handles the page.
        assertNull(view.intent.getPackage());
    }

    @Test
    public void withABrowserPackageTheTabOpensInThatBrowsersSession() {
        BrowserCustomTabsService browser = installBrowser();
        CustomTabActivity activity = open(BROWSER).get();

        assertNotNull(activity.session);
        // The page is announced on the new session before the tab is started.
        assertEquals(Collections.singletonList(PAGE), browser.mayLaunchUrls);
        ShadowActivity.IntentForResult tab = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, tab.requestCode);
        assertEquals(Intent.ACTION_VIEW, tab.intent.getAction());
        assertEquals(PAGE, tab.intent.getData());
        assertEquals(BROWSER, tab.intent.getPackage());
        assertEquals(TAB_FLAGS, tab.intent.getFlags() & TAB_FLAGS);
        assertTrue(tab.intent.hasExtra("android.support.customtabs.extra.INITIAL_URL"));
        assertTrue(activity.launched);
    }

    @Test
    public void whenBindingFailsAnyBrowserViewsThePage() {
        // bindService returns false, so the same fallback is taken as with no package.
        shadowOf(app).declareActionUnbindable(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        CustomTabActivity activity = open(BROWSER).get();

        assertAnyBrowserViewsThePage(activity);
    }

    @Test
    public void withoutAPackageAnyBrowserViewsThePage() {
        CustomTabActivity activity = open(null).get();

        assertAnyBrowserViewsThePage(activity);
    }

    @Test
    public void theRedirectReachesEachListenerOnceAndTheTabScreenCloses() {
        CustomTabActivity activity = open(null).get();
        // The page's VIEW intent, taken off so that the next started activity is the reopen.
        shadowOf(activity).getNextStartedActivity();
        Intent fromBrowser = new Intent(Intent.ACTION_VIEW, REDIRECT).addCategory(Intent.CATEGORY_BROWSABLE);

        // The callback screen closes immediately. The listener gets the redirect, the tab screen
        // is brought back with exact SINGLE_TOP and CLEAR_TOP flags, and then it finishes.
        assertTrue(deliver(fromBrowser).isFinishing());
        assertEquals(Collections.singletonList(REDIRECT), received);
        Intent reopened = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomTabActivity.class.getName(), reopened.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, reopened.getFlags());
        assertTrue(activity.isFinishing());

        // A second identical redirect reaches no one, because listeners are dropped after they
        // fire.
        deliver(fromBrowser);
        assertEquals(1, received.size());
    }

    @Test
    public void theTabClosedWithoutARedirectHandsNullOnAndOtherResultsAreIgnored() {
        CustomTabActivity activity = open(null).get();
        Intent view = shadowOf(activity).getNextStartedActivity();

        // Request code 2 is not the tab's code of 1, so this result is ignored.
        activity.onActivityResult(2, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A cancel for request 1 starts the callback screen without data, and that screen passes
        // null to the listeners.
        shadowOf(activity).receiveResult(view, Activity.RESULT_CANCELED, null);
        Intent callback = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomTabCallbackActivity.class.getName(), callback.getComponent().getClassName());
        Robolectric.buildActivity(CustomTabCallbackActivity.class, callback).setup();
        assertEquals(Collections.singletonList(null), received);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRecreatedTabScreenOpensNoSecondTabAndDestroyUnbinds() {
        installBrowser();
        ActivityController<CustomTabActivity> controller = open(BROWSER);
        CustomTabConnection connection = controller.get().serviceConnection;
        assertNotNull(shadowOf(controller.get()).getNextStartedActivityForResult());

        // The recreated screen opens no second tab, and the old instance's connection is unbound
        // when it is destroyed.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertEquals(2, CustomTabCallbackActivity.listeners.size());
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        // The recreated instance still finishes on the redirect, so it keeps waiting even though
        // it opened no tab.
        CustomTabCallbackActivity.fireEvent(REDIRECT);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void dispatchGoesOnPastAThrowingListenerAndSkipsOnesAddedMeanwhile() {
        List<Uri> late = new ArrayList<>();
        CustomTabCallbackActivity.addListener(uri -> {
            throw new IllegalStateException("listener failed");
        });
        CustomTabCallbackActivity.addListener(uri -> CustomTabCallbackActivity.addListener(late::add));
        CustomTabCallbackActivity.addListener(received::add);

        // The first listener throws, but the third still gets the redirect. The listener added
        // during dispatch is skipped in this round.
        CustomTabCallbackActivity.fireEvent(REDIRECT);
        assertEquals(Collections.singletonList(REDIRECT), received);
        assertTrue(late.isEmpty());
        // The earlier listeners were dropped after firing, so only late gets this second event.
        CustomTabCallbackActivity.fireEvent(REDIRECT);
        assertEquals(Collections.singletonList(REDIRECT), late);
    }
}
