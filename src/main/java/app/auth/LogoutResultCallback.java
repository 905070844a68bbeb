/*
 * Refreshes the user with autoLogin false after logout, so no sign-in is attempted, and lets
 * LogoutCookieCallback report the result.
 */
package app.auth;

public final class LogoutResultCallback implements CompletionCallback {
    final Boolean errorStatus;
    final AuthResultCallback callback;
    final String errorMsg;

    LogoutResultCallback(final Boolean errorStatus, final AuthResultCallback callback, final String errorMsg) {
        this.errorStatus = errorStatus;
        this.callback = callback;
        this.errorMsg = errorMsg;
    }

    @Override
    public void onComplete() {
        ActivityHolder.Companion.fetchUserInfo(new LogoutCookieCallback(errorStatus, callback, errorMsg), false);
    }
}
