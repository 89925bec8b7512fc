// Stand-in for the Kakao SDK entry point: keeps the adapter given at start-up.
package com.kakao.auth;

public class KakaoSDK {

    private static volatile KakaoAdapter adapter;

    public static void init(KakaoAdapter adapter) {
        KakaoSDK.adapter = adapter;
    }

    public static KakaoAdapter getAdapter() {
        return adapter;
    }
}
