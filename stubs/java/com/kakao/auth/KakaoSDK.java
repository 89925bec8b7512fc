// Stand-in for the Kakao SDK entry point: keeps the adapter given at start-up.
package com.kakao.auth;

import e.b.a.k;

public class KakaoSDK {

    private static volatile k adapter;

    public static void init(k adapter) {
        KakaoSDK.adapter = adapter;
    }

    public static k getAdapter() {
        return adapter;
    }
}
