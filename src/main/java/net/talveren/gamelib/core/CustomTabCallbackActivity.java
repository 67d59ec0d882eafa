/*
 * Receives the browser's return and passes its URI to every CustomTabListener in a static list,
 * then closes itself at once.
 */
package net.talveren.gamelib.core;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Iterator;

import net.talveren.gamelib.core.internal.CustomTabListener;

public class CustomTabCallbackActivity
  extends Activity
{
  public static final ArrayList<CustomTabListener> listeners = new ArrayList<>();
  
  public static void addListener(CustomTabListener listener)
  {
    listeners.add(listener);
  }
  
  public static void clearListeners()
  {
    listeners.clear();
  }
  
  public static void fireEvent(Uri uri)
  {
    // Copying and then clearing means each registration is notified once, and a listener that
    // re-registers inside onComplete waits for the next event.
    ArrayList<CustomTabListener> snapshot = new ArrayList<>(listeners);
    listeners.clear();
    Iterator<CustomTabListener> iterator = snapshot.iterator();
    while (iterator.hasNext())
    {
      CustomTabListener listener = iterator.next();
      // A listener that throws is logged, and the remaining listeners are still called.
      try
      {
        listener.onComplete(uri);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  public static void removeListener(CustomTabListener listener)
  {
    listeners.remove(listener);
  }
  
  public void onCreate(Bundle savedInstanceState)
  {
    GLog.i("CustomTabCallbackActivity", "onCreate");
    super.onCreate(savedInstanceState);
    fireEvent(getIntent().getData());
    finish();
  }
}
