/*
 * Registers this device's Firebase token with a push service endpoint. When that service reports
 * success, it chains a second registration through ServerUtil.registerToken. It also creates the
 * notification channel on Android O and later. registerPushToken does all of its network work on a
 * new thread and gives the raw response text to the caller's callback on that thread, not the UI
 * thread. The token is read from FirebaseInstanceId at each use rather than once.
 */
package app.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mimerex.stamp.util.ServerUtil;

import app.config.AppConfig;
import app.util.PrefsStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PushRegistrar {

    /**
     * registerPushToken clears this map; nothing in this class puts entries into it.
     */
    public static HashMap<String, Object> requestParams = new HashMap<>();

    public static String readResponse(InputStream res) {
        return readStreamToString(res);
    }

    /**
     * Reads 4096-byte chunks until read returns -1 and decodes each chunk with the platform
     * default charset. On IOException it returns "fail" and discards the text already read.
     */
    public static String readStreamToString(InputStream in) {
        StringBuffer sb = new StringBuffer();

        byte[] b = new byte[4096];
        try {
            for (int n; (n = in.read(b)) != -1; ) {
                sb.append(new String(b, 0, n));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "fail";
        }

        return sb.toString();
    }

    public static void createPushChannel(Context context) {
        Log.d("test", "createPushChannel");
        // Notification channels exist only from API 26; on older versions this method does
        // nothing.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String channelId = "CHAMSAEMILL_Channel_ID";
            String channelDescription = "Channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;


            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = notificationManager.getNotificationChannel(channelId);

            // An existing channel with this id is kept as it is, so changes to the settings below
            // reach only devices where the channel has not yet been created.
            if (channel == null) {

                channel = new NotificationChannel(channelId, channelDescription, importance);
                // Configure the notification channel.
                channel.enableLights(true);
                channel.setLightColor(Color.BLACK);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{100, 200, 100, 200});
                // This later call is the one that takes effect, so the channel is created with
                // VISIBILITY_PRIVATE.
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * userId is sent as "uid" in the JSON body and is also passed as the last argument of
     * ServerUtil.registerToken after a successful upload.
     */
    public static void registerPushToken(final Context context, final ServerUtil.ResultInterface callback, final String userId) throws IOException {


        Log.d("test", "token : " + FirebaseInstanceId.getInstance().getToken());
        requestParams.clear();


        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String postString = "";
                String response = "";

                try {
                    URL url = new URL(AppConfig.pushTokenUrl);

                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();


                    JSONObject jsonObject = new JSONObject();
                    // Each key is accumulated once into a fresh object, so accumulate acts like
                    // put here.
                    jsonObject.accumulate("token", FirebaseInstanceId.getInstance().getToken());
                    jsonObject.accumulate("isNotificationAgreement", true);
                    jsonObject.accumulate("isAdAgreement", false);
                    jsonObject.accumulate("isNightAdAgreement", false);
                    jsonObject.accumulate("pushType", "GCM");
                    jsonObject.accumulate("timezoneId", "Asia/Seoul");
                    jsonObject.accumulate("uid", userId);
                    jsonObject.accumulate("country", "KR");
                    jsonObject.accumulate("language", "ko");


                    postString = jsonObject.toString();

                    urlConnection.setRequestProperty("charset", "UTF-8");
                    urlConnection.setRequestProperty("Content-Type", "application/json");
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    OutputStream os = urlConnection.getOutputStream();
                    os.write(postString.getBytes(("euc-kr")));
                    os.flush();

                    try {
                        // HttpURLConnection throws IOException here for error statuses, so the
                        // token is saved to PrefsStore only when the server answered without an
                        // error.
                        InputStream res = urlConnection.getInputStream();
                        if (res != null) {
                            response = readResponse(res);

                            // 업로드한 푸시 토큰을 별도로 저장한다.
                            PrefsStore.saveToken(context, FirebaseInstanceId.getInstance().getToken());
                        } else {
                            response = "Did not work!";
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        urlConnection.disconnect();
                    }
                } catch (IOException e) {

                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the request failed, response is still "", and it is "Did not work!" for a
                // null stream. Neither parses, so a JSONException is logged and the second
                // registration is skipped.
                try {
                    JSONObject responseJson = new JSONObject(response);
                    // The header is read with getString and parsed again, which works whether the
                    // server sends it as a nested object or as a JSON string.
                    String headerString = responseJson.getString("header");

                    JSONObject headerJson = new JSONObject(headerString);

                    boolean isSuccessful = headerJson.getBoolean("isSuccessful");

                    if(isSuccessful) {

                        // The result of this chained registration is only logged; it does not
                        // reach the caller's callback.
                        ServerUtil.registerToken(new ServerUtil.ResultInterface() {
                            @Override
                            public void callbackResult(String object) {
                                Log.d("test", "token result : " + object);
                            }
                        }, AppConfig.storeCode, userId);
                    } else {
                        Log.d("test", "token register error");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                // Runs on every path, with the raw response text: "" after a failed request, "Did
                // not work!" for a null stream, or the server body otherwise.
                callback.callbackResult(response);
            }
        });

        thread.start();
    }
}
