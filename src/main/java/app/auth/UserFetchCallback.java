/*
 * Passes the end of the user refresh on to the original completion callback, unchanged.
 */
package app.auth;

public final class UserFetchCallback implements CompletionCallback {
    final CompletionCallback callback;

    UserFetchCallback(final CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        callback.onComplete();
    }
}
