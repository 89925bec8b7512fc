/*
 * Keeps app settings as strings in one private SharedPreferences file named by PREFS_NAME, with
 * each KEY_ field naming an entry. Callers read single values with getPreference or getUserId.
 * They write with savePreference, saveToken or saveUserId, or with saveMainConfig, which copies a
 * server JSON response into many keys at once. Every write uses commit(), so it blocks the calling
 * thread until the value is on disk. The file-name and key fields are not final, so reassigning
 * one moves where later reads and writes go.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SharedPreferences 기반으로 단순 설정/데이터를 보관/검색하는 유틸리티 메소드.
 */
public class PrefsStore {

    public static String PREFS_NAME = "CHAMSAEMILL";
    /**
     * The user id is stored under this key: getUserId reads it, saveUserId writes it and
     * clearUserId removes it.
     */
    public static String KEY_USER_ID = "megacoffee"; // UserId

    /**
     * Written by saveToken, which PushRegistrar calls after the push token upload succeeds.
     */
    public static String KEY_TOKEN = "TOKEN";

    public static String KEY_MAIN_COLOR = "MAIN_COLOR";

    public static String KEY_KIS_CHANNEL_ID = "KIS_CHANNEL_ID";

    /**
     * Holds the "menus" JSON array as text, written only by saveMainConfig.
     */
    public static String KEY_MENUS = "MENUS";

    public static String KEY_TAB_BACKGROUND_COLOR = "TAB_BACKGROUND_COLOR";
    public static String KEY_TAB_OFF_COLOR = "TAB_OFF_COLOR";
    public static String KEY_TAB_ON_COLOR = "TAB_ON_COLOR";

    public static String KEY_HEADER_COLOR = "HEADER_COLOR";

    public static String KEY_TITLE_ABOUTUS = "TITLE_ABOUTUS";
    public static String KEY_TITLE_COUPON_HISTORY = "TITLE_COUPON_HISTORY";
    public static String KEY_TITLE_NOTICE = "TITLE_NOTICE";

    public static String KEY_JOIN_TYPE = "JOIN_TYPE";
    public static String KEY_LOGIN_TYPE = "LOGIN_TYPE";
    public static String KEY_ANDROID_VERSION = "ANDROID_VERSION";

    public static String KEY_CERT = "CERT";
    public static String KEY_CERT_CARD = "CERT_CARD";
    public static String KEY_CERT_GIFT = "CERT_GIFT";

    public static String KEY_VIDEO = "VIDEO";
    public static String KEY_NONE_VIDEO = "NONE_VIDEO"; // 비디오 나오지 않게 하기

    public static String KEY_POPUP_NOTI = "POPUP_NOTI";
    public static String KEY_NONE_POPUP = "NONE_POPUP"; // 팝업 나오지 않게 하기


    public static String KEY_TITLE_TERM = "TITLE_TERM";
    public static String KEY_TITLE_MY_INFO = "TITLE_MY_INFO";

    /**
     * 지정 문자열에 해당하는 값 반환. 없으면 null.
     */
    public static String getPreference(Context context, String key) {
        // getString returns null when the key is absent; it also returns null after a null value
        // was stored, because putString with null removes the key.
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return setting.getString(key, null);
    }

    /**
     * UserId 반환
     */
    public static String getUserId(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        return setting.getString(KEY_USER_ID, null);
    }

    /**
     * UserId 삭제
     */
    public static void clearUserId(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = setting.edit();
        editor.remove(KEY_USER_ID); // UserId 삭제
        // commit writes synchronously; its boolean result is ignored, so a failed write goes
        // unreported.
        editor.commit();
    }

    /**
     * 저장된 모든 값 삭제
     */
    public static void clearPreferences(Context context) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Removes every entry in the file, including the user id and the push token.
        setting.edit().clear().commit();
    }

    /**
     * 서버에서 받은 메인 설정 값들을 Preference로 저장한다.
     * 결과 코드가 200 일 때만 저장한다.
     */
    public static void saveMainConfig(Context context, String result) {


        // prefKeys and nameInResult are paired by index, so a new field needs an entry at the
        // same position in both arrays.
        String[] prefKeys = new String[] {
                PrefsStore.KEY_MAIN_COLOR,
                PrefsStore.KEY_TAB_BACKGROUND_COLOR,
                PrefsStore.KEY_TAB_OFF_COLOR,
                PrefsStore.KEY_TAB_ON_COLOR,
                PrefsStore.KEY_HEADER_COLOR,
                PrefsStore.KEY_TITLE_ABOUTUS,
                PrefsStore.KEY_TITLE_COUPON_HISTORY,
                PrefsStore.KEY_TITLE_NOTICE,
                PrefsStore.KEY_JOIN_TYPE,
                PrefsStore.KEY_LOGIN_TYPE,
                PrefsStore.KEY_KIS_CHANNEL_ID,
                PrefsStore.KEY_TITLE_TERM,
                PrefsStore.KEY_TITLE_MY_INFO,

                PrefsStore.KEY_ANDROID_VERSION,
                PrefsStore.KEY_CERT,
                PrefsStore.KEY_CERT_CARD,
                PrefsStore.KEY_CERT_GIFT,
                PrefsStore.KEY_POPUP_NOTI,
                PrefsStore.KEY_VIDEO
        };

        // The loop below runs to prefKeys.length, so this array must be at least as long. A
        // shorter one throws ArrayIndexOutOfBoundsException, which the JSONException catch does
        // not handle. Both arrays now hold 19 names; for example, index 13 maps "aos_app_ver" to
        // KEY_ANDROID_VERSION.
        String[] nameInResult = new String[] {
                "main_color",
                "tab_background",
                "tab_menu_off",
                "tab_menu_on",
                "header_color",
                "title_aboutus",
                "title_coupon_history",
                "title_notice",
                "join_type",
                "login_type",
                "kis_channel_id",
                "title_term",
                "title_myinfo",

                "aos_app_ver",
                "cert",
                "cert_card",
                "cert_gift",
                "popup_noti",
                "video"
        };


        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        try {
            JSONObject jsonResult = new JSONObject(result);
            // A missing "result" field throws JSONException, and nothing is saved. getString turns
            // a numeric 200 into "200", so both numeric and string codes match below.
            String resultCode = jsonResult.getString("result");

            if (resultCode.equalsIgnoreCase("200")) {


                for (int i = 0; i < prefKeys.length; i++) {
                    if(jsonResult.has(nameInResult[i])) {
                        editor.putString(prefKeys[i], jsonResult.getString(nameInResult[i]));
                    } else {
                        // Storing null removes the key, so a field missing from this response also
                        // clears any value kept from an earlier one.
                        editor.putString(prefKeys[i], null);
                    }
                }

                // "menus" is required: if it is missing, the JSONException skips the commit, so
                // none of the 19 values put above are saved either.
                JSONArray menus = jsonResult.getJSONArray("menus");


                editor.putString(PrefsStore.KEY_MENUS, menus.toString());

                // A single commit applies all 20 entries together.
                editor.commit();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 주어지는 키로 문자열 설정 값을 저장한다.
     */
    public static void savePreference(Context context, String key, String value) {
        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();
        // A null value removes the key instead of storing null.
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Overwrites any earlier token; only the latest one is kept.
     */
    public static void saveToken(Context context, String token) {

        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putString(PrefsStore.KEY_TOKEN, token);
        editor.commit();
    }

    public static void saveUserId(Context context, String userId) {

        SharedPreferences setting = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = setting.edit();

        editor.putString(PrefsStore.KEY_USER_ID, userId);
        editor.commit();
    }
}
