/*
 * Handles the logout reply by parsing errorStatus and errorMsg, clearing the saved email and
 * password, and continuing with LogoutResultCallback, which refreshes the user before reporting.
 * Connection failures, a null response and unparsable JSON are reported as errors with the same
 * fixed messages as the login path.
 */
package app.auth;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class LogoutCallback implements Callback {
    final AuthResultCallback callback;

    LogoutCallback(final AuthResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onFailure(final Request request, final IOException e) {
        callback.onResult(true, "Отсутствует соединение с сервером");
    }

    @Override
    public void onResponse(final Response response) throws IOException {
        try {
            if (response != null) {
                String stringResponse = response.body().string();
                JSONObject json = new JSONObject(stringResponse);
                Boolean errorStatus = json.getBoolean("errorStatus");
                String errorMsg = null;
                if (!json.isNull("errorMsg")) {
                    errorMsg = json.getString("errorMsg");
                }
                ActivityHolder.Companion companion = ActivityHolder.Companion;
                // Credentials are cleared whenever the reply parses, even when errorStatus is
                // true, so later auto-login finds nothing to use.
                companion.saveCredentials(companion, null, null);
                companion.invokeCallback(companion, new LogoutResultCallback(errorStatus, callback, errorMsg));
            } else {
                callback.onResult(true, "Отсутствует соединение с сервером");
            }
        } catch (JSONException e) {
            callback.onResult(true, "Некорректный ответ сервера");
        }
    }
}
