// Stand-in for the Kakao login SDK's session callback.
package com.kakao.auth;

import com.kakao.util.exception.KakaoException;

public interface ISessionCallback {

    /** The session was opened. */
    void onSessionOpened();

    /** Opening the session failed. */
    void onSessionOpenFailed(KakaoException exception);
}
