// Stand-in for the AppSync SDK (not served by any registry): the stand-in has no cache, so every
// call goes to the network.
package com.amazonaws.mobileconnectors.appsync.fetcher;

public final class AppSyncResponseFetchers {
    public static final AppSyncResponseFetchers NETWORK_ONLY = new AppSyncResponseFetchers();

    private AppSyncResponseFetchers() {}
}
