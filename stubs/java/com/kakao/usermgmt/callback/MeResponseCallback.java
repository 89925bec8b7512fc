// Stand-in for the Kakao SDK's "request me" (user profile) callback.
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.response.model.UserProfile;

public abstract class MeResponseCallback {

    /** The session is closed. */
    public abstract void onSessionClosed(ErrorResult error);

    /** The profile of the signed-in user. */
    public abstract void onSuccess(UserProfile profile);

    /** The request failed. */
    public abstract void onFailure(ErrorResult error);
}
