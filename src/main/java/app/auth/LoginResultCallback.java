/*
 * Runs after the login cookie sync and refreshes the user with autoLogin false, so this refresh
 * cannot start another signIn; the result passes on to LoginCookieCallback.
 */
package app.auth;

public final class LoginResultCallback implements CompletionCallback {
    final Boolean errorStatus;
    final AuthResultCallback callback;
    final String errorMsg;

    LoginResultCallback(final Boolean errorStatus, final AuthResultCallback callback, final String errorMsg) {
        this.errorStatus = errorStatus;
        this.callback = callback;
        this.errorMsg = errorMsg;
    }

    @Override
    public void onComplete() {
        ActivityHolder.Companion.fetchUserInfo(new LoginCookieCallback(errorStatus, callback, errorMsg), false);
    }
}
