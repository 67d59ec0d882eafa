/*
 * Reports a third-party unlink request to a WGLCompleteListener as a ThirdPartyLinkResult with
 * action UNLINK and the captured service id. On failure it adds the error code and message;
 * success expects a Void result.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.migration.ThirdPartyLinkResult;

public final class Core$e implements CallbackListener {

	public final WGLCompleteListener listener;

	public final int serviceId;

	public Core$e(WGLCompleteListener listener, int serviceId) {
		this.listener = listener;
		this.serviceId = serviceId;
	}

	public final void onError(int errorCode, String message) {
		this.listener.onComplete(new ThirdPartyLinkResult(ThirdPartyLinkResult.Action.UNLINK, this.serviceId,
				errorCode, message));
	}

	public final void onSuccess(Object result) {
		result = (Void) result;
		this.listener.onComplete(new ThirdPartyLinkResult(ThirdPartyLinkResult.Action.UNLINK, this.serviceId));
	}
}
