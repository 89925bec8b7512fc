/*
 * Application subclass that stores itself in a static field when created and initialises the login
 * SDK with KakaoLoginConfig.
 */
package co.kr.tordeno.megacoffee.kakao;

import android.app.Application;
import android.content.Context;

import app.login.KakaoLoginConfig;

import com.kakao.auth.KakaoSDK;

/**
 * 앱의 Application. 애플리케이션 Context 를 보관하고 카카오 로그인 설정을 등록한다.
 */
public class GlobalApplication extends Application {

    private static GlobalApplication instance;

    public static Context getGlobalApplicationContext() {
        // Null until onCreate has run.
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        KakaoSDK.init(new KakaoLoginConfig());
    }
}
