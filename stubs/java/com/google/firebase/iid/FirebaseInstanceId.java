// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not served here). There is no
// Firebase backend to register with, so the instance ID request never succeeds: no token is made
// up and success listeners are not called. A token still reaches the app through
// FirebaseMessagingService.onNewToken.
package com.google.firebase.iid;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<InstanceIdResult>() {
            @Override
            public Task<InstanceIdResult> addOnSuccessListener(OnSuccessListener<? super InstanceIdResult> listener) {
                // The request stays pending: the listener is never called.
                return this;
            }
        };
    }
}
