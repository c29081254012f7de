/*
 * Receives Firebase token refreshes, reads the new token and passes it to the one statically
 * registered listener. Refreshes that arrive while no listener is set are dropped.
 */
package es.renleza.vallorifull;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService {

    static FirebaseChangeTokenListener listener;

    public static void setFirebaseChangeTokenListener(FirebaseChangeTokenListener l ) {
        listener = l;
    }

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        if (listener != null)
            listener.onFirebaseTokenChange(refreshedToken);

    }

}
