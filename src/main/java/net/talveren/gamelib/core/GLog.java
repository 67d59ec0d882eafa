/*
 * Passes info messages to Android's Log.i with the tag unchanged.
 */
package net.talveren.gamelib.core;

import android.util.Log;

public class GLog
{
  public static void i(String tag, String message)
  {
    Log.i(tag, message);
  }
}
