/*
 * Response adapter whose response data is the migration_token string from the JSON body. A missing
 * key makes getString throw JSONException.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Core$l extends ResponseAdapter {

	public Core$l(CallbackListener listener) {
		super(Core.class.getSimpleName(), listener);
	}

	public final Object jsonObjectToResponseData(JSONObject json)
			throws JSONException {
		return json.getString("migration_token");
	}
}
