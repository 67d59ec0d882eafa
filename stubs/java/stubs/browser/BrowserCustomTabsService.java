/*
 * Unlike a real browser's service, it never warms up, and a URL announced on one of its sessions
 * is only recorded, never prefetched.
 */
package stubs.browser;

import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsSessionToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a browser's Custom Tabs service, which the browser app provides and this project
 * does not have. It keeps the sessions it opened and the URLs announced on them; the calls this
 * app does not make are refused.
 */
public class BrowserCustomTabsService extends CustomTabsService {
    public final List<CustomTabsSessionToken> sessions = new ArrayList<>();
    public final List<Uri> mayLaunchUrls = new ArrayList<>();

    @Override
    protected boolean warmup(long flags) {
        return false;
    }

    @Override
    protected boolean newSession(CustomTabsSessionToken sessionToken) {
        return sessions.add(sessionToken);
    }

    @Override
    protected boolean mayLaunchUrl(CustomTabsSessionToken sessionToken, Uri url, Bundle extras,
                                   List<Bundle> otherLikelyBundles) {
        return sessions.contains(sessionToken) && mayLaunchUrls.add(url);
    }

    @Override
    protected Bundle extraCommand(String commandName, Bundle args) {
        return null;
    }

    @Override
    protected boolean updateVisuals(CustomTabsSessionToken sessionToken, Bundle bundle) {
        return false;
    }

    @Override
    protected boolean requestPostMessageChannel(CustomTabsSessionToken sessionToken, Uri postMessageOrigin) {
        return false;
    }

    @Override
    protected int postMessage(CustomTabsSessionToken sessionToken, String message, Bundle extras) {
        return RESULT_FAILURE_DISALLOWED;
    }

    @Override
    protected boolean validateRelationship(CustomTabsSessionToken sessionToken, int relation, Uri origin,
                                           Bundle extras) {
        return false;
    }

    @Override
    protected boolean receiveFile(CustomTabsSessionToken sessionToken, Uri uri, int purpose, Bundle extras) {
        return false;
    }
}
