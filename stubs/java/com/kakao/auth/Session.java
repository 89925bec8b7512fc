// Stand-in for the Kakao login SDK's session: one per process, opened locally by LoginButton.
package com.kakao.auth;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class Session {

    /** Request code of this session's own login activity; nothing starts one in this stand-in. */
    public static final int LOGIN_REQUEST_CODE = 0x4b41;

    private static final Session current = new Session();

    private final List<ISessionCallback> callbacks = new ArrayList<>();
    private boolean opened;
    private long userId;
    private String nickname;

    /** The current session. */
    public static Session getCurrentSession() {
        return current;
    }

    /** Removes every registered callback. */
    public synchronized void clearCallbacks() {
        callbacks.clear();
    }

    /** Registers a callback (once). */
    public synchronized void addCallback(ISessionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    /** True only for this session's own login request code. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checks only the request code and ignores resultCode and data, where the SDK's session
        // handles the login result itself.
        return requestCode == LOGIN_REQUEST_CODE;
    }

    public synchronized boolean isOpened() {
        return opened;
    }

    /** Opens the session for the given user and tells the registered callbacks. */
    public void open(long userId, String nickname) {
        List<ISessionCallback> copy;
        synchronized (this) {
            this.opened = true;
            this.userId = userId;
            this.nickname = nickname;
            copy = new ArrayList<>(callbacks);
        }
        for (ISessionCallback callback : copy) {
            callback.onSessionOpened();
        }
    }

    public synchronized void close() {
        opened = false;
        userId = 0;
        nickname = null;
    }

    /** Id of the open user, 0 when closed. */
    public synchronized long getUserId() {
        return userId;
    }

    /** Nickname of the open user, null when closed. */
    public synchronized String getNickname() {
        return nickname;
    }
}
