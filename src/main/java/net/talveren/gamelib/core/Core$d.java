/*
 * Reports a third-party link request to a WGLCompleteListener as a single ThirdPartyLinkResult
 * with action LINK. Both outcomes carry the service id, account id and account name captured at
 * construction. An error also carries its code and message, and success expects a Void result.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.migration.ThirdPartyLinkResult;

public final class Core$d implements CallbackListener {

	public final WGLCompleteListener listener;

	public final int serviceId;

	public final String accountId;

	public final String accountName;

	public Core$d(WGLCompleteListener listener, int serviceId, String accountId, String accountName) {
		this.listener = listener;
		this.serviceId = serviceId;
		this.accountId = accountId;
		this.accountName = accountName;
	}

	public final void onError(int errorCode, String message) {
		this.listener.onComplete(new ThirdPartyLinkResult(
				ThirdPartyLinkResult.Action.LINK, this.serviceId, errorCode,
				message, this.accountId, this.accountName));
	}

	public final void onSuccess(Object result) {
		result = (Void) result;
		this.listener.onComplete(new ThirdPartyLinkResult(
				ThirdPartyLinkResult.Action.LINK, this.serviceId,
				this.accountId, this.accountName));
	}
}
