/*
 * Response adapter that returns null regardless of the JSON content, so only success or failure
 * matters. It is tagged with Core's simple name.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Core$s extends ResponseAdapter {

  public Core$s(CallbackListener listener) {
    super(Core.class.getSimpleName(), listener);
  }

  public final Object jsonObjectToResponseData(JSONObject json) throws JSONException {
    return null;
  }
}
