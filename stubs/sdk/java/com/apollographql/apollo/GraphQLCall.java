// Stand-in for the AppSync/Apollo SDK (not served by any registry): one query call. It POSTs the
// query document and its variables to the AppSync endpoint with the API key, parses the reply's
// "data" into the query's Data and hands it to the callback; any error goes to onFailure.
package com.apollographql.apollo;

import com.apollographql.apollo.api.Query;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class GraphQLCall<D> {

    public abstract static class Callback<D> {
        public abstract void onResponse(Response<D> response);

        public abstract void onFailure(ApolloException e);
    }

    private final String url;
    private final String apiKey;
    private final Query<D> query;

    public GraphQLCall(String url, String apiKey, Query<D> query) {
        this.url = url;
        this.apiKey = apiKey;
        this.query = query;
    }

    /**
     * The fetcher is ignored, and the same call is returned. Every call goes to the network,
     * unlike the SDK, where the fetcher sets the cache policy.
     */
    public GraphQLCall<D> responseFetcher(Object fetcher) {
        return this;
    }

    /**
     * This stub runs the request on the calling thread and calls the callback before returning.
     * The SDK's enqueue runs asynchronously.
     */
    public void enqueue(Callback<D> callback) {
        D data;
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestProperty("x-api-key", apiKey);
            String body = new JSONObject().put("query", query.queryDocument())
                    .put("variables", query.variables()).toString();
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int code = con.getResponseCode();
            if (code != 200) throw new IllegalStateException("HTTP " + code);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream in = con.getInputStream()) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            }
            JSONObject reply = new JSONObject(bo.toString("UTF-8"));
            // GraphQL errors in the reply go to onFailure here. Apollo delivers them through
            // onResponse, with the errors on the Response.
            if (reply.has("errors")) throw new IllegalStateException(reply.get("errors").toString());
            data = query.wrapData(reply.optJSONObject("data"));
        } catch (Exception e) {
            callback.onFailure(new ApolloException("query failed: " + e, e));
            return;
        }
        callback.onResponse(new Response<>(data));
    }
}
