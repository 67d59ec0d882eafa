/*
 * Response adapter whose response data is the access_token string from the JSON body. getString
 * throws JSONException when that key is missing.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Core$j extends ResponseAdapter {

	public Core$j(CallbackListener listener) {
		super(Core.class.getSimpleName(), listener);
	}

	public final Object jsonObjectToResponseData(JSONObject json) throws JSONException {
		return json.getString("access_token");
	}
}
