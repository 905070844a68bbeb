/*
 * increment and decrement change the count under the object's lock. decrement and setOnComplete
 * both ask takeAction, inside that same locked block, whether the action may run yet. The action
 * they claim is invoked only after the lock is released, so other threads can keep counting while
 * it runs.
 */
package app.auth;

// Counts the order requests still pending. The action runs once, when the count is back at 0,
// also when it is set after the last reply. Replies come on OkHttp's threads.
public final class CompletionTracker {
    private int pending;
    private CompletionCallback onComplete;

    public synchronized void increment() {
        pending++;
    }

    public void decrement() {
        CompletionCallback action;
        synchronized (this) {
            pending--;
            action = takeAction();
        }
        if (action != null) {
            action.onComplete();
        }
    }

    public void setOnComplete(final CompletionCallback action) {
        CompletionCallback ready;
        synchronized (this) {
            onComplete = action;
            ready = takeAction();
        }
        if (ready != null) {
            ready.onComplete();
        }
    }

    private CompletionCallback takeAction() {
        // The action runs at zero or below, never while any request is still pending.
        if (pending > 0) {
            return null;
        }
        final CompletionCallback action = onComplete;
        // Cleared as it is taken, so one action runs at most once, even if the count later returns
        // to zero again.
        onComplete = null;
        return action;
    }
}
