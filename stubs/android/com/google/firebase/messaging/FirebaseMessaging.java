// Stand-in for Firebase Messaging (a push-message service, not rebuilt here): the install token is
// a random one made once. A test may set tokenError to make the fetch fail, as with no network.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static Exception tokenError;

    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Done at once; real fetches finish later.
        return tokenError == null ? Tasks.forResult(token) : Tasks.<String>forException(tokenError);
    }
}
