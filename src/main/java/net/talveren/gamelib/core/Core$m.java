/*
 * Response adapter that discards the JSON body and always returns null as its response data, using
 * the Core class name as its tag.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Core$m extends ResponseAdapter {

	public Core$m(CallbackListener listener) {
		super(Core.class.getSimpleName(), listener);
	}

	public final Object jsonObjectToResponseData(JSONObject json) throws JSONException {
		return null;
	}
}
