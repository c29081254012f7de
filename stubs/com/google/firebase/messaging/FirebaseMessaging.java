// Stand-in for Google's push service (not served): with no server, a subscription is done at once.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseMessaging {

    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        // This returns an already completed task without contacting any server. Real Firebase
        // completes the subscription asynchronously and can fail.
        return Tasks.forResult(null);
    }
}
