/*
 * Stores the session ID from the session reply and continues the start-up chain: the token is
 * saved or cleared, the cookie is synced, and SessionFetchedCallback loads the user with
 * auto-login. A failed request or unparsable JSON skips all of that and calls the completion
 * callback directly.
 */
package app.auth;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionCallback implements Callback {
    final CompletionCallback callback;

    SessionCallback(final CompletionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(final Request request, final IOException e) {
        callback.onComplete();
    }

    @Override
    public void onResponse(final Response response) throws IOException {
        try {
            if (response != null) {
                String stringResponse = response.body().string();
                JSONObject json = new JSONObject(stringResponse);
                String sessionID = null;
                if (!json.isNull("sessionID")) {
                    sessionID = json.getString("sessionID");
                }
                ActivityHolder.Companion companion = ActivityHolder.Companion;
                // A reply without sessionID passes null, which removes the stored token before the
                // cookie sync reads it.
                companion.saveSessionToken(sessionID);
                companion.syncCookies(companion, new SessionFetchedCallback(callback));
            }
        } catch (JSONException e) {
            callback.onComplete();
        }
    }
}
