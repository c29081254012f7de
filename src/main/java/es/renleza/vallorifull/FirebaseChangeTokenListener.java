/*
 * Callback that receives a refreshed Firebase registration token.
 */
package es.renleza.vallorifull;

public interface FirebaseChangeTokenListener {
    void onFirebaseTokenChange(String token);
}
