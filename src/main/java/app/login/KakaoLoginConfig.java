package app.login;

import android.content.Context;

import co.kr.tordeno.megacoffee.kakao.GlobalApplication;

import e.b.a.c_2;
import e.b.a.f_2;
import e.b.a.g;
import e.b.a.j;
import e.b.a.k;

/**
 * 카카오 로그인 SDK 설정 클래스.
 * 세션 설정과 애플리케이션 Context 를 제공한다.
 */

public class KakaoLoginConfig extends k {

    /**
     * 세션 설정을 반환한다.
     * @return Session Config
     */
    @Override
    public j b() {
        // Each call builds a new j. Its c() offers only KAKAO_LOGIN_ALL, a() and b() answer false,
        // d() answers INDIVIDUAL and e() answers true.
        return new j() {
            @Override
            public f_2[] c() {

                return new f_2[] {f_2.KAKAO_LOGIN_ALL};
            }

            @Override
            public boolean a() {
                return false;
            }

            @Override
            public boolean b() {
                return false;
            }

            @Override
            public c_2 d() {
                return c_2.INDIVIDUAL;
            }

            @Override
            public boolean e() {
                return true;
            }
        };
    }

    @Override
    public g a() {
        // The context is fetched from GlobalApplication each time a() is called, not once when
        // this g is built.
        return new g() {
            @Override
            public Context a() {
                return GlobalApplication.getGlobalApplicationContext();
            }
        };
    }
}
