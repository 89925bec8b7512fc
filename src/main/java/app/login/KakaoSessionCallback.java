/*
 * Turns Kakao login session events into a user profile lookup, passing either the fetched profile
 * or a session-open error to the one SessionListener that setListener installed.
 * lastSessionOpenTime limits how often the profile is requested when sessions open again in quick
 * succession. The listener must be set before any session event arrives, since both callbacks call
 * it directly.
 */
package app.login;

import android.util.Log;

import com.kakao.auth.ISessionCallback;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;

public class KakaoSessionCallback implements ISessionCallback {

    public SessionListener listener;
    public long lastSessionOpenTime = 0;

    /**
     * 세션 로그인에 성공 했을 시 호출 됨
     */
    @Override
    public void onSessionOpened() {

        Log.d("test", "onSessionOpened");
        // 마지막으로 세션 오픈 요청 한 지 1분 이후에만 회원 정보를 받는 해당 요청이 실행 되도록 설정.
        long now = System.currentTimeMillis();
        // The window is 60,000 ms. The first open always passes because lastSessionOpenTime starts
        // at 0. Opens at t=0, t=30 s and t=60 s request only once, because the timestamp below is
        // updated even when the request is skipped. So opens every 30 s keep suppressing it.
        if(now - lastSessionOpenTime > 1000 * 60) {
            requestMe();
        }
        lastSessionOpenTime = now;

    }

    /**
     * 세션 로그인에 실패했을 시 호출 됨
     * @param kakaoErrorResult - 발생한 에러
     */
    @Override
    public void onSessionOpenFailed(KakaoException kakaoErrorResult) {
        Log.e("SessionCallback :: ", "onSessionOpenFailed : " + kakaoErrorResult.getMessage());
        listener.onSessionError(kakaoErrorResult);
    }


    /**
     * 사용자 정보 요청
     */
    public void requestMe() {
        // The profile reaches the listener only through onSuccess; onSessionClosed and onFailure
        // just log, so the listener gets no call in those cases.
        UserManagement.getInstance().requestMe(new MeResponseCallback(){
            @Override
            public void onSessionClosed(ErrorResult exception) {
                Log.e("test", "onSessionClosed : " + exception.toString());
            }

            @Override
            public void onSuccess(UserProfile kakaoUserProfile) {
                Log.e("test", "kakao callback : " + kakaoUserProfile.toString());
                listener.onUserInfo(kakaoUserProfile);
            }

            @Override
            public void onFailure(ErrorResult exception) {
                Log.e("test", "failed to get user info. msg=" + exception);
            }

        });
    }




    /**
     * Replaces any earlier listener, because only one is held.
     */
    public final void setListener(SessionListener listener) {
        this.listener = listener;

    }

    public interface SessionListener {
        public void onUserInfo(UserProfile kakaoUserProfile);
        public void onSessionError(KakaoException kakaoErrorResult);
    }


}
