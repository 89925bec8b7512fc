// Stand-in for the Kakao SDK's unlink callback.
package com.kakao.usermgmt.callback;

import com.kakao.network.ErrorResult;

public abstract class UnLinkResponseCallback {

    /** The request failed. */
    public abstract void onFailure(ErrorResult error);

    /** The user is not signed up. */
    public abstract void onNotSignedUp();

    /** The session is closed. */
    public abstract void onSessionClosed(ErrorResult error);

    /** The user was unlinked. */
    public abstract void onSuccess(Long userId);
}
