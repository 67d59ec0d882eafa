/*
 * Maps a Boolean save result onto the optional listener. False is reported as onError(900001,
 * fixed message), true as onSuccess with a null payload. Nothing is called if no listener was
 * given.
 */
package net.talveren.gamelib.core;

public final class Core$p implements CallbackListener {

  public final CallbackListener listener;

  public Core$p(CallbackListener listener) {
    this.listener = listener;
  }

  public final void onError(int errcode, String message) {
    if (this.listener != null) {
      this.listener.onError(errcode, message);
    }
  }

  public final void onSuccess(Object result) {
    boolean bool = ((Boolean) result).booleanValue();
    if (!bool) {
      if (this.listener != null) {
        this.listener.onError(900001, "Failed to save gamelib authentication data.");
      }
      return;
    }

    if (this.listener != null) {
      this.listener.onSuccess(null);
    }
  }

}
