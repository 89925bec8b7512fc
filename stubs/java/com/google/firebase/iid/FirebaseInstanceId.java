// Stand-in for Firebase's instance id: one random token per process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private static final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    /** This install's push token. */
    public String getToken() {
        // Never null in this stub, unlike Firebase, which returns null until a token exists.
        return token;
    }
}
