/*
 * Runs after the registration cookie sync and refreshes the user with autoLogin false, so saved
 * credentials are not tried, then reports through RegisterCookieCallback.
 */
package app.auth;

public final class RegisterResultCallback implements CompletionCallback {
    final Boolean errorStatus;
    final AuthResultCallback callback;
    final String errorMsg;

    RegisterResultCallback(final Boolean errorStatus, final AuthResultCallback callback, final String errorMsg) {
        this.errorStatus = errorStatus;
        this.callback = callback;
        this.errorMsg = errorMsg;
    }

    @Override
    public void onComplete() {
        ActivityHolder.Companion.fetchUserInfo(new RegisterCookieCallback(errorStatus, callback, errorMsg), false);
    }
}
