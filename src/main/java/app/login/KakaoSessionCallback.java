package app.login;

import android.util.Log;

import e.b.a.i;
import e.b.c.c_2;
import e.b.d.f_2;
import e.b.d.h.b_2;
import e.b.d.j.a_2;

public class KakaoSessionCallback implements i {

    public SessionListener listener;
    public long lastSessionOpenTime = 0;

    /**
     * 세션 로그인에 성공 했을 시 호출 됨
     */
    @Override
    public void b() {

        Log.d("test", "onSessionOpened");
        // 마지막으로 세션 오픈 요청 한 지 1분 이후에만 회원 정보를 받는 해당 요청이 실행 되도록 설정.
        long now = System.currentTimeMillis();
        // The first open always fetches, since lastSessionOpenTime starts at 0. With opens at 0 s,
        // 30 s and 80 s, only the first fetches: 30 s and then 50 s have passed since the previous
        // open.
        if(now - lastSessionOpenTime > 1000 * 60) {
            requestMe();
        }
        // This is updated on every open, fetched or not, so opens that keep arriving under a
        // minute apart never fetch again.
        lastSessionOpenTime = now;

    }

    /**
     * 세션 로그인에 실패했을 시 호출 됨
     * @param kakaoErrorResult - 발생한 에러
     */
    @Override
    public void a(e.b.e.e.a_2 kakaoErrorResult) {
        Log.e("SessionCallback :: ", "onSessionOpenFailed : " + kakaoErrorResult.getMessage());
        // listener is used without a null check, so setListener must run before any session event
        // arrives.
        listener.onSessionError(kakaoErrorResult);
    }


    /**
     * 사용자 정보 요청
     */
    public void requestMe() {
        f_2.c().d(new b_2(){
            @Override
            public void j(c_2 exception) {
                Log.e("test", "onSessionClosed : " + exception.toString());
            }

            @Override
            public void g(a_2 kakaoUserProfile) {
                Log.e("test", "kakao callback : " + kakaoUserProfile.toString());
                // The profile reaches the listener only on success. The two failure paths only
                // log.
                listener.onUserInfo(kakaoUserProfile);
            }

            @Override
            public void e(c_2 exception) {
                Log.e("test", "failed to get user info. msg=" + exception);
            }

        });
    }




    public final void setListener(SessionListener listener) {
        this.listener = listener;

    }

    public interface SessionListener {
        public void onUserInfo(a_2 kakaoUserProfile);
        public void onSessionError(e.b.e.e.a_2 kakaoErrorResult);
    }


}
