/*
 * Passes a verification result to the wrapped listener after a cast checks that it is a
 * VerifyResult. Errors are forwarded unchanged.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.migration.VerifyResult;

public final class Core$g implements CallbackListener {
	
	public final CallbackListener listener;

	public Core$g(CallbackListener listener) {
		this.listener = listener;
	}

	public final void onError(int errorCode, String message) {
		this.listener.onError(errorCode, message);
	}

	public final void onSuccess(Object result) {
		result = (VerifyResult) result;
		this.listener.onSuccess(result);
	}
}
