// Stand-in for the AppSync/Apollo SDK (not served by any registry): what a generated query gives
// the client to send it and read the reply.
package com.apollographql.apollo.api;

import org.json.JSONException;
import org.json.JSONObject;

public interface Query<D> {
    String queryDocument();

    JSONObject variables() throws JSONException;

    D wrapData(JSONObject data);
}
