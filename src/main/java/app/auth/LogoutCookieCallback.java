/*
 * Final step of logout: once the user refresh ends, it reports the stored errorStatus and errorMsg
 * to the caller, and nothing is reported if the status is null.
 */
package app.auth;

public final class LogoutCookieCallback implements CompletionCallback {
    final Boolean errorStatus;
    final AuthResultCallback callback;
    final String errorMsg;

    LogoutCookieCallback(final Boolean errorStatus, final AuthResultCallback callback, final String errorMsg) {
        this.errorStatus = errorStatus;
        this.callback = callback;
        this.errorMsg = errorMsg;
    }

    @Override
    public void onComplete() {
        if (errorStatus != null) {
            callback.onResult(errorStatus, errorMsg);
        }
    }
}
