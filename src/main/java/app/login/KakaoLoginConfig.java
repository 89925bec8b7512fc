package app.login;

import android.content.Context;

import co.kr.tordeno.megacoffee.kakao.GlobalApplication;

import com.kakao.auth.ApprovalType;
import com.kakao.auth.AuthType;
import com.kakao.auth.IApplicationConfig;
import com.kakao.auth.ISessionConfig;
import com.kakao.auth.KakaoAdapter;

/**
 * 카카오 로그인 SDK 설정 클래스.
 * 세션 설정과 애플리케이션 Context 를 제공한다.
 */

public class KakaoLoginConfig extends KakaoAdapter {

    /**
     * 세션 설정을 반환한다.
     * @return Session Config
     */
    @Override
    public ISessionConfig getSessionConfig() {
        return new ISessionConfig() {
            @Override
            public AuthType[] getAuthTypes() {

                return new AuthType[] {AuthType.KAKAO_LOGIN_ALL};
            }

            @Override
            public boolean isUsingWebviewTimer() {
                return false;
            }

            @Override
            public boolean isSecureMode() {
                return false;
            }

            @Override
            public ApprovalType getApprovalType() {
                return ApprovalType.INDIVIDUAL;
            }

            @Override
            public boolean isSaveFormData() {
                return true;
            }
        };
    }

    @Override
    public IApplicationConfig getApplicationConfig() {
        // The context is fetched from GlobalApplication each time getApplicationContext() is
        // called, not once when this config is built.
        return new IApplicationConfig() {
            @Override
            public Context getApplicationContext() {
                return GlobalApplication.getGlobalApplicationContext();
            }
        };
    }
}
