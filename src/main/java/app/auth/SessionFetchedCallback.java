/*
 * After the session cookie sync, loads the user with auto-login enabled and then completes the
 * original callback.
 */
package app.auth;

public final class SessionFetchedCallback implements CompletionCallback {
    final CompletionCallback callback;

    SessionFetchedCallback(final CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete() {
        ActivityHolder.Companion.fetchUserInfo(new UserFetchCallback(callback), true);
    }
}
