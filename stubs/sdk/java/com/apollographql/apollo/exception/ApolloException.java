// Stand-in for the AppSync/Apollo SDK (not served by any registry): a failed query.
package com.apollographql.apollo.exception;

public class ApolloException extends Exception {
    public ApolloException(String message, Throwable cause) {
        super(message, cause);
    }
}
