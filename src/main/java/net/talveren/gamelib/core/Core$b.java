/*
 * Hands a successful result to the wrapped listener after casting it to ThirdPartyAccountList, so
 * a result of another type fails here with ClassCastException. Errors are passed through
 * unchanged.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.migration.ThirdPartyAccountList;

public final class Core$b implements CallbackListener {

	public final CallbackListener listener;

	public Core$b(CallbackListener listener) {
		this.listener = listener;
	}

	public final void onError(int errorCode, String message) {
		this.listener.onError(errorCode, message);
	}

	public final void onSuccess(Object accounts) {
		ThirdPartyAccountList tpLinkedAccounts = (ThirdPartyAccountList) accounts;
		this.listener.onSuccess(tpLinkedAccounts);
	}
}
