// Stand-in for Firebase's instance id (not served for the support-library era): it keeps one generated token.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    /**
     * One random UUID per JVM that is never null, while Firebase's getToken can return null until
     * a token is ready.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
