/*
 * Response adapter that ignores the JSON body. Every parsed object yields null as the response
 * data, tagged with the Core class name.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Core$k extends ResponseAdapter {

	public Core$k(CallbackListener listener) {
		super(Core.class.getSimpleName(), listener);
	}

	public final Object jsonObjectToResponseData(JSONObject json) throws JSONException {
		return null;
	}
}
