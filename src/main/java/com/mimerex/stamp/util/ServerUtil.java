/*
 * Sends a few POST requests on new threads and reports each response body as a string through
 * ResultInterface. For three of the calls, WaldNDK supplies both the signed form parameters and
 * the URL; getIsMStore instead builds its URL from a base URL and coordinates. REQUEST and result
 * are static fields that every call shares, so requests that overlap read and write the same map
 * and result string. Each callback runs on its worker thread and receives "error" when the request
 * throws.
 */
package com.mimerex.stamp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.mimerex.stamp.WaldNDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class ServerUtil {
    public static final int RETRIEVE_SHOP = 0;

    public interface ResultInterface {
        void callbackResult(String object);
    }

    /**
     * Each signing method first empties the current map, then points REQUEST at the map WaldNDK
     * returns, so a map obtained earlier from getRequest is emptied.
     */
    private static HashMap<String, Object> REQUEST = new HashMap<>();

    /**
     * Holds the body of whichever request finished last, or "error".
     */
    public static String result = "";

    private static WaldNDK waldNDK = new WaldNDK();


    public static void getAppInfo(final ResultInterface callback, String appId, String appKey) {
        REQUEST.clear();

        REQUEST = waldNDK.getSigForAppInfo(appId, appKey);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();


                HttpPost httppost = new HttpPost(waldNDK.getInitCodeUrl());

                Log.d("test", "getAppInfo url : " + waldNDK.getInitCodeUrl());
                List nameValuePairs = new ArrayList();

                // Form fields are sent in HashMap iteration order, which is not the order WaldNDK
                // inserted them.
                Set<String> set = REQUEST.keySet();
                Iterator<String> it = set.iterator();

                while (it.hasNext()) {
                    String key = it.next();
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }


                try {
                    // Values go through String.valueOf, so a null value is sent as the text
                    // "null".
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();


                    // A null entity makes EntityUtils.toString throw; the catch below turns that
                    // into "error".
                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();

                    result = "error";
                }

                callback.callbackResult(result);
            }
        });

        thread.start();
    }

    public static void getIsMStore(final ResultInterface callback, final String baseUrl, final double lon, final double lat) {

        REQUEST.clear();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();


                // baseUrl is prefixed as given, so it must not end in a slash. lon and lat go
                // through Double.toString, so 127.5 stays "127.5" but 0.0001 becomes "1.0E-4".
                HttpPost httppost = new HttpPost(baseUrl + "/api/v1/app/near_store.php?lon=" + lon + "&lat=" + lat);


                try {

                    // The POST carries no body; lon and lat travel only in the query string.
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();

                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();

                    result = "error";
                }


                callback.callbackResult(result);
            }
        });


        thread.start();
    }

    public static void getLocationPermission(final ResultInterface callback, String email, String gccId) {
        REQUEST.clear();


        // The signed map replaces REQUEST before the thread starts; the thread reads REQUEST only
        // when it runs.
        REQUEST = waldNDK.getSigForLocationPermission(email, gccId);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();


                HttpPost httppost = new HttpPost(waldNDK.getLocationPermissionUrl());

                List nameValuePairs = new ArrayList();

                Set<String> set = REQUEST.keySet();
                Iterator<String> it = set.iterator();

                while (it.hasNext()) {
                    String key = it.next();
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }


                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();


                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();

                    result = "error";
                }


                callback.callbackResult(result);
            }
        });

        thread.start();
    }

    /**
     * Returns the live shared map, not a copy.
     */
    public static HashMap<String, Object> getRequest() {
        return REQUEST;
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Also true while a connection is only being set up, so true does not mean requests will
        // succeed yet. A null NetworkInfo gives false.
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    /**
     * PushRegistrar calls this after a successful push registration, passing AppConfig.storeCode
     * and the user id as the two arguments.
     */
    public static void registerToken(final ResultInterface callback, String email, String gccId) {
        REQUEST.clear();


        REQUEST = waldNDK.getSigForRegisterToken(email, gccId);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                HttpClient httpclient = new DefaultHttpClient();


                HttpPost httppost = new HttpPost(waldNDK.getRegisterUrl());

                List nameValuePairs = new ArrayList();

                Set<String> set = REQUEST.keySet();
                Iterator<String> it = set.iterator();

                while (it.hasNext()) {
                    String key = it.next();
                    nameValuePairs.add(new BasicNameValuePair(key, String.valueOf(REQUEST.get(key))));
                }


                try {
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
                    HttpResponse response = httpclient.execute(httppost);
                    HttpEntity resEntity = response.getEntity();
                    result = EntityUtils.toString(resEntity);
                } catch (Exception e) {
                    e.printStackTrace();

                    result = "error";
                }

                callback.callbackResult(result);
            }
        });

        thread.start();
    }

    /**
     * The next signing call clears this map and then replaces it.
     */
    public static void setRequest(HashMap<String, Object> map) {
        REQUEST = map;
    }
}
