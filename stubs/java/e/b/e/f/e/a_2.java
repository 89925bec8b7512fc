// Stand-in for the Kakao SDK's logger.
package e.b.e.f.e;

import android.util.Log;

public class a_2 {

    private static final String TAG = "KakaoSDK";

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
