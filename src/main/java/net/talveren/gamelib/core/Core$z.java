/*
 * Forwards errors and a Void success result unchanged to the wrapped listener. The cast fails for
 * any result that is not a Void.
 */
package net.talveren.gamelib.core;

public final class Core$z implements CallbackListener {

	public final CallbackListener listener;

	public Core$z(CallbackListener listener) {
		this.listener = listener;
	}

	public final void onError(int errorCode, String message) {
		this.listener.onError(errorCode, message);
	}

	public final void onSuccess(Object result) {
		result = (Void) result;
		this.listener.onSuccess(result);
	}
}
