/*
 * Opens a URL in a browser and returns to the app when the browser flow ends. On first creation it
 * registers with CustomTabCallbackActivity. It then either binds the given package's Custom Tabs
 * service through CustomTabConnection, or, with no package, starts an ACTION_VIEW intent for
 * request code 1. A result for that code launches the callback activity, which in turn produces
 * onComplete. onComplete resets the launch state, relaunches this activity to clear what sits
 * above it, and finishes.
 */
package net.talveren.gamelib.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsSession;

import net.talveren.gamelib.core.internal.CustomTabListener;

public class CustomTabActivity
  extends Activity
  implements CustomTabListener
{
  /**
   * Set only when a package name is supplied; onDestroy unbinds and clears it.
   */
  public CustomTabConnection serviceConnection;
  public CustomTabsSession session;
  public CustomTabsIntent customTabsIntent;
  /**
   * True from launchCustomTab until a result for request code 1 arrives or onComplete runs.
   */
  public boolean launched = false;
  
  public final void launchCustomTab(Uri uri, String packageName)
  {
    // The session may be null here, so the mayLaunchUrl warm-up below is guarded.
    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder(session);
    builder.setInstantAppsEnabled(true);
    customTabsIntent = builder.build();
    customTabsIntent.intent.setPackage(packageName);
    customTabsIntent.intent.setData(uri);
    if (session != null) {
      session.mayLaunchUrl(uri, null, null);
    }
    // NO_HISTORY keeps the tab out of the back stack once left; CLEAR_TOP removes activities above
    // an existing instance.
    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    customTabsIntent.intent.putExtra("android.support.customtabs.extra.INITIAL_URL", "https://google.com");
    // Request code 1 must match the check in onActivityResult, or the return path is never taken.
    startActivityForResult(customTabsIntent.intent, 1);
    launched = true;
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    GLog.i("CustomTabActivity", "onActivityResult");
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != 1) {
      return;
    }
    launched = false;
    customTabsIntent = null;
    // This intent carries no data, so CustomTabCallbackActivity calls fireEvent(null), and every
    // registered listener, this one included, gets onComplete(null).
    startActivity(new Intent(this, CustomTabCallbackActivity.class));
  }
  
  public void onComplete(Uri uri)
  {
    GLog.i("CustomTabActivity", "onComplete");
    launched = false;
    customTabsIntent = null;
    // State is reset before this check, so even a finishing activity stops counting as launched.
    if (isFinishing()) {
      return;
    }
    Intent intent = new Intent(this, CustomTabActivity.class);
    // SINGLE_TOP with CLEAR_TOP removes the activities above this one in its task, including the
    // browser, then finishes.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
    // Zero for both animations suppresses the transition of the relaunch.
    overridePendingTransition(0, 0);
    finish();
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    GLog.i("CustomTabActivity", "onCreate");
    super.onCreate(savedInstanceState);
    // A recreated instance registers in place of the destroyed one, but does not relaunch, so no
    // second tab opens.
    if (savedInstanceState != null)
    {
      GLog.i("CustomTabActivity", "savedInstanceState is not null");
      CustomTabCallbackActivity.addListener(this);
      return;
    }
    Intent intent = getIntent();
    launched = false;
    customTabsIntent = null;
    CustomTabCallbackActivity.addListener(this);
    String packageName = intent.getStringExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_PACKAGE_NAME");
    boolean hasPackage = !TextUtils.isEmpty(packageName);
    Uri uri = Uri.parse(intent.getStringExtra("net.talveren.gamelib.core.BrowserViewHelper.PARAM_KEY_URL"));
    if (hasPackage)
    {
      serviceConnection = new CustomTabConnection(this, uri, packageName);
      // When binding fails, any browser views the page instead.
      if (!CustomTabsClient.bindCustomTabsService(this, packageName, serviceConnection)) {
        GLog.i("CustomTabActivity", "Failed to bind Custom Tabs service");
        startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(uri), 1);
      } else {
        GLog.i("CustomTabActivity", "Bound to Custom Tabs service");
      }
    }
    else
    {
      startActivityForResult(new Intent(Intent.ACTION_VIEW).setData(uri), 1);
    }
  }
  
  public void onDestroy()
  {
    GLog.i("CustomTabActivity", "onDestroy");
    super.onDestroy();
    // Keeps the static listener list from holding a destroyed activity.
    CustomTabCallbackActivity.removeListener(this);
    if (serviceConnection != null)
    {
      unbindService(serviceConnection);
      serviceConnection = null;
    }
  }
}
