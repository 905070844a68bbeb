/*
 * Single callback shared by every auth request, taking an error flag and a message.
 */
package app.auth;

// Receives the outcome of a sign-in, registration, password reset or logout request.
public interface AuthResultCallback {
    void onResult(boolean errorStatus, String errorMessage);
}
