/*
 * Builds the GraphQL request for getSmartersProAll and turns the JSON answer into typed values. A
 * caller sets the id through Builder and calls build. The Apollo transport takes queryDocument and
 * variables from the Query interface. wrapData then maps the returned data object into a Data that
 * holds one GetSmartersProAll with the two URL strings.
 */
package com.amazonaws.amplify.generated.graphql;

import com.apollographql.apollo.api.Query;

import org.json.JSONException;
import org.json.JSONObject;

/** Query getSmartersProAll(id): gli indirizzi dei servizi dell'app. */
public final class GetSmartersProAllQuery implements Query<GetSmartersProAllQuery.Data> {

    /**
     * The selection asks for __typename and both URL fields, but wrapData reads only securityurl
     * and clientsbpurl.
     */
    public static final String QUERY_DOCUMENT = "query GetSmartersProAll($id: ID!) {"
            + " getSmartersProAll(id: $id) { __typename securityurl clientsbpurl } }";

    private final String id;

    private GetSmartersProAllQuery(String id) {
        this.id = id;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override public String queryDocument() {
        return QUERY_DOCUMENT;
    }

    /**
     * The id goes out as the $id variable. If the builder never set it, org.json's put with a null
     * value leaves the id key out.
     */
    @Override public JSONObject variables() throws JSONException {
        return new JSONObject().put("id", id);
    }

    /**
     * A null data object, or a missing getSmartersProAll field, gives a Data whose
     * getSmartersProAll() is null. isNull is true for a missing key and for a JSON null. It keeps
     * optString from turning a JSON null into the text "null".
     */
    @Override public Data wrapData(JSONObject data) {
        JSONObject o = data == null ? null : data.optJSONObject("getSmartersProAll");
        return new Data(o == null ? null : new GetSmartersProAll(
                o.isNull("securityurl") ? null : o.optString("securityurl"),
                o.isNull("clientsbpurl") ? null : o.optString("clientsbpurl")));
    }

    public static final class Builder {
        private String id;

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public GetSmartersProAllQuery build() {
            return new GetSmartersProAllQuery(id);
        }
    }

    public static final class Data {
        private final GetSmartersProAll getSmartersProAll;

        Data(GetSmartersProAll getSmartersProAll) {
            this.getSmartersProAll = getSmartersProAll;
        }

        public GetSmartersProAll getSmartersProAll() {
            return getSmartersProAll;
        }
    }

    public static final class GetSmartersProAll {
        private final String securityurl;
        private final String clientsbpurl;

        GetSmartersProAll(String securityurl, String clientsbpurl) {
            this.securityurl = securityurl;
            this.clientsbpurl = clientsbpurl;
        }

        public String securityurl() {
            return securityurl;
        }

        public String clientsbpurl() {
            return clientsbpurl;
        }
    }
}
