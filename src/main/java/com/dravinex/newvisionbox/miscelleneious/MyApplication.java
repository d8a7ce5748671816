/*
 * Application subclass that installs MultiDex, keeps a static application context and builds an
 * AWS AppSync client. On startup it queries that client once on a background thread to set
 * ServerUrls.securityUrl and ServerUrls.clientsBpUrl, using ServerUrls.defaultSecurityUrl when a
 * field is missing or the call fails. Static helpers give the version name, device name, word
 * capitalisation, MD5 hex digests and a random number stored in RandomHolder.
 */
package com.dravinex.newvisionbox.miscelleneious;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.amazonaws.amplify.generated.graphql.GetSmartersProAllQuery;
import com.amazonaws.mobile.config.AWSConfiguration;
import com.amazonaws.mobileconnectors.appsync.AWSAppSyncClient;
import com.amazonaws.mobileconnectors.appsync.fetcher.AppSyncResponseFetchers;
import com.apollographql.apollo.GraphQLCall;
import com.apollographql.apollo.api.Response;
import com.apollographql.apollo.exception.ApolloException;

import app.ui.attrs.data.config.ServerUrls;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MyApplication extends Application {

    public AWSAppSyncClient appSyncClient;
    public static Context appContext;

    /**
     * Returns an empty string when the package lookup fails.
     */
    public static String getVersionName(Activity mContext) {
        String pInfoVersion = "";
        try {
            PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            pInfoVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfoVersion;
    }
    /**
     * Uppercases the first letter at the start or after any whitespace; non-letters do not use up
     * the flag, so "hello 1st" becomes "Hello 1St". Null or empty input is returned unchanged.
     */
    public static String capitalizeWords(String str) {
        if (TextUtils.isEmpty(str)) return str;

        char[] arr = str.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    public static String getAndroidVersion() {
        // Appends the name of the VERSION_CODES field whose position in getFields() equals
        // SDK_INT.
        return Build.VERSION.RELEASE + " " + Build.VERSION_CODES.class.getFields()[Build.VERSION.SDK_INT].getName();
    }

    public static Context getAppContext() {
        return MyApplication.appContext;
    }




    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // When the model already starts with the manufacturer, only the model is returned, so the
        // name does not appear twice.
        if (model.startsWith(manufacturer)) {
            return capitalizeWords(model);
        } else {
            return capitalizeWords(manufacturer) + " " + model;
        }
    }

    public static void  generateRandomNumber(){
        Random rand = new Random();
        // nextInt gives 0 to 8378599, so the stored value is a decimal string from 10000 to
        // 8388599.
        app.ui.attrs.util.RandomHolder.randomNumber = String.valueOf(rand.nextInt(8378600) + 10000);
    }



    public GraphQLCall.Callback<GetSmartersProAllQuery.Data> queryCallback = new GraphQLCall.Callback<GetSmartersProAllQuery.Data>() {
        @Override
        public void onResponse(Response<GetSmartersProAllQuery.Data> response) {
            try {
                if (response.data() != null && !response.data().equals("") ) {
                    if (response.data().getSmartersProAll()!=null)
                    {
                        // A null or empty securityurl falls back to the default; clientsBpUrl
                        // keeps its earlier value unless a non-empty one arrives.
                        ServerUrls.securityUrl = (response.data().getSmartersProAll().securityurl() != null && !response.data().getSmartersProAll().securityurl().isEmpty()) ? response.data().getSmartersProAll().securityurl() :   ServerUrls.defaultSecurityUrl;

                        if (response.data().getSmartersProAll().clientsbpurl()!=null && !response.data().getSmartersProAll().clientsbpurl().isEmpty())
                        {
                            ServerUrls.clientsBpUrl = response.data().getSmartersProAll().clientsbpurl();
                        }
                    } else{
                        ServerUrls.securityUrl =   ServerUrls.defaultSecurityUrl;
                    }
                    Log.e("result<<<>>", ServerUrls.result);
                    Log.e("result<<<>>>", ServerUrls.clientsBpUrl);
                } else {
                    ServerUrls.securityUrl =   ServerUrls.defaultSecurityUrl;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ServerUrls.securityUrl = ServerUrls.defaultSecurityUrl;
            }
        }

        @Override
        public void onFailure(ApolloException e) {
            Log.e("ERROR", e.toString());
            // Any network or parse failure leaves securityUrl at the default.
            ServerUrls.securityUrl = ServerUrls.defaultSecurityUrl;
        }
    };




    private void startFetch() {
        fetchSmartersProAll();
    }


    public static String md5(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : messageDigest) {
                // Masking with 0xFF turns negative bytes positive, and the zero pad keeps two
                // digits per byte, e.g. 0x0A gives "0a", for 32 lowercase hex characters in all.
                String h = Integer.toHexString(0xFF & b);
                while (h.length() < 2) h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Only reached when MD5 is unavailable.
        return "";
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs right after super.attachBaseContext, so secondary dex files are loaded before
        // onCreate runs.
        MultiDex.install(this);
    }

    public void fetchSmartersProAll() {
        try {
            if (appSyncClient != null) {
                // NETWORK_ONLY skips the AppSync cache. The query is enqueued, and its result
                // arrives in queryCallback rather than here. Without a client nothing is fetched
                // and securityUrl stays as it was.
                appSyncClient.query(GetSmartersProAllQuery.builder().id("00000000-0000-0000-0000-000000000000").build())
                        .responseFetcher(AppSyncResponseFetchers.NETWORK_ONLY)
                        .enqueue(queryCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ServerUrls.securityUrl = ServerUrls.defaultSecurityUrl;
        }
    }
    @Override
    public void onCreate() {
        super.onCreate();
        com.dravinex.newvisionbox.KeepAlive.start(this);
        appContext = getApplicationContext();
        // Settings come from AWSConfiguration on the application context; the client must exist
        // before startFetch runs, or no query is sent.
        appSyncClient = AWSAppSyncClient.builder().context(getApplicationContext())
                .awsConfiguration(new AWSConfiguration(getApplicationContext()))
                .build();

        // The fetch runs off the main thread on a one-off executor; shutdown lets the submitted
        // task finish and then releases the thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(() -> {
            startFetch();
        });
        executorService.shutdown();
    }
}
