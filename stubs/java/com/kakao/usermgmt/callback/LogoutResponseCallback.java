// Stand-in for the Kakao SDK's logout callback.
package com.kakao.usermgmt.callback;

public abstract class LogoutResponseCallback {

    /** Logged out. */
    public abstract void onCompleteLogout();
}
