/*
 * Response adapter for a call whose body is not read. It returns null for any JSON object and is
 * tagged with the Core class name.
 */
package net.talveren.gamelib.core;

import net.talveren.gamelib.core.http.ResponseAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public final class Core$r extends ResponseAdapter {

  public Core$r(CallbackListener listener) {
    super(Core.class.getSimpleName(), listener);
  }

  public final Object jsonObjectToResponseData(JSONObject json) throws JSONException {
    return null;
  }
}
