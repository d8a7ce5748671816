// Stand-in for the AppSync/Apollo SDK (not served by any registry): a query's parsed reply.
package com.apollographql.apollo.api;

public final class Response<D> {
    private final D data;

    public Response(D data) {
        this.data = data;
    }

    public D data() {
        return data;
    }
}
