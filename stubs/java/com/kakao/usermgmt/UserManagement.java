// Stand-in for the Kakao SDK's user management: answers from the current session, synchronously.
package com.kakao.usermgmt;

import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.UnLinkResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;

public class UserManagement {

    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    /** Requests the profile of the open user. */
    public void requestMe(MeResponseCallback callback) {
        // Answers at once on the caller's thread, where the SDK calls back after a network
        // request; onFailure is never called here.
        Session session = Session.getCurrentSession();
        UserProfile profile = null;
        synchronized (session) {
            if (session.isOpened()) {
                profile = new UserProfile(session.getUserId(), session.getNickname());
            }
        }
        if (profile != null) {
            callback.onSuccess(profile);
        } else {
            callback.onSessionClosed(new ErrorResult("session closed"));
        }
    }

    /** Logs out: closes the session. */
    public void requestLogout(LogoutResponseCallback callback) {
        // Closes the session locally and sends no logout request to any server.
        Session.getCurrentSession().close();
        callback.onCompleteLogout();
    }

    /** Unlinks the open user: closes the session and reports the user's id. */
    public void requestUnlink(UnLinkResponseCallback callback) {
        Session session = Session.getCurrentSession();
        Long userId = null;
        synchronized (session) {
            if (session.isOpened()) {
                userId = session.getUserId();
                session.close();
            }
        }
        if (userId != null) {
            callback.onSuccess(userId);
        } else {
            callback.onSessionClosed(new ErrorResult("session closed"));
        }
    }
}
