// Stand-in for the AppSync SDK (not served by any registry): the client reads ApiUrl and ApiKey
// of the "AppSync" section of res/raw/awsconfiguration.json through the real AWSConfiguration.
package com.amazonaws.mobileconnectors.appsync;

import android.content.Context;

import com.amazonaws.mobile.config.AWSConfiguration;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Query;

import org.json.JSONObject;

public final class AWSAppSyncClient {

    private final String url;
    private final String apiKey;

    private AWSAppSyncClient(AWSConfiguration cfg) {
        JSONObject o = cfg.optJsonObject("AppSync");
        url = o == null ? "" : o.optString("ApiUrl");
        apiKey = o == null ? "" : o.optString("ApiKey");
    }

    public static Builder builder() {
        return new Builder();
    }

    public <D> GraphQLCall<D> query(Query<D> query) {
        return new GraphQLCall<>(url, apiKey, query);
    }

    public static final class Builder {
        private AWSConfiguration cfg;

        public Builder context(Context context) {
            return this;
        }

        public Builder awsConfiguration(AWSConfiguration cfg) {
            this.cfg = cfg;
            return this;
        }

        public AWSAppSyncClient build() {
            return new AWSAppSyncClient(cfg);
        }
    }
}
