/*
 * Ends an automatic sign-in by calling the waiting completion callback, ignoring the error flag
 * and message.
 */
package app.auth;

public final class AutoLoginCallback implements AuthResultCallback {
    final CompletionCallback callback;

    AutoLoginCallback(CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onResult(final boolean errorStatus, final String errorMessage) {
        callback.onComplete();
    }
}
