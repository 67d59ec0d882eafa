/*
 * Has a single method, so a listener can be a lambda or a method reference.
 */
package net.talveren.gamelib.core.internal;

import android.net.Uri;

/**
 * Receives the redirect URI of a browser page, or null when the page closed without one.
 */
public interface CustomTabListener
{
  void onComplete(Uri uri);
}
