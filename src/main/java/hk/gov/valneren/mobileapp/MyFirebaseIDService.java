/*
 * Handles Firebase registration token refreshes: onTokenRefresh fetches the current token, logs it
 * through AppUtils.logError, and passes it to sendRegistrationToServer.
 */
package hk.gov.valneren.mobileapp;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        //Getting registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        AppUtils.logError("FirebaseIDService", "Refreshed token: " + refreshedToken);

        sendRegistrationToServer(refreshedToken);

    }

    // Intentionally empty: the token is not forwarded anywhere.
    private void sendRegistrationToServer(String token) {
    }
}
