// Stand-in for com.google.firebase.iid.FirebaseInstanceId (firebase-iid; its real token comes from
// Google's push servers, which cannot be reached here): hands out a locally generated push token
// that stays the same until deleteInstanceId().
package com.google.firebase.iid;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;
    private String token;

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /** Blocking in the real library; returns this instance's token, making one if needed. */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /** Drops the token; the next getToken returns a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        token = null;
    }
}
