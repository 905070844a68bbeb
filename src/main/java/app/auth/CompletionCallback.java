/*
 * A no-argument action; CompletionTracker calls it once its pending count is back at zero.
 */
package app.auth;

public interface CompletionCallback {
    void onComplete();
}
