/*
 * Connects a browser's Custom Tabs service to a CustomTabActivity. When the service connects, it
 * writes a new session into the activity's session field and then has the activity launch the
 * stored uri in packageName. When the service drops, it clears that field. The activity owns the
 * session and this class only sets it.
 */
package net.talveren.gamelib.core;

import android.content.ComponentName;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsServiceConnection;

/**
 * The connection to a browser's Custom Tabs service: once connected, it gives the activity a
 * session and launches the tab.
 */
public final class CustomTabConnection
  extends CustomTabsServiceConnection
{
  public final CustomTabActivity activity;
  public final Uri uri;
  public final String packageName;
  
  public CustomTabConnection(CustomTabActivity activity, Uri uri, String packageName)
  {
    this.activity = activity;
    this.uri = uri;
    this.packageName = packageName;
  }
  
  public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client)
  {
    // Passing null gives no navigation callback. The session is set before launchCustomTab runs,
    // so the launch sees it.
    activity.session = client.newSession(null);
    activity.launchCustomTab(uri, packageName);
  }
  
  public void onServiceDisconnected(ComponentName name)
  {
    activity.session = null;
  }
}
