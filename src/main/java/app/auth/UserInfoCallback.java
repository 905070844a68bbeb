/*
 * Processes the user-info reply: it stores userLogin in ActivityHolder and decides whether the
 * chain ends or an automatic sign-in is tried. With a login present, or with autoLogin false, the
 * callback runs at once. Otherwise saved credentials are loaded and, if both exist, signIn runs
 * with an AutoLoginCallback that completes callback afterward.
 */
package app.auth;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserInfoCallback implements Callback {
    final boolean autoLogin;
    final CompletionCallback callback;

    UserInfoCallback(final boolean autoLogin, final CompletionCallback callback) {
        this.autoLogin = autoLogin;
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
                String userLoginValue = null;
                if (!json.isNull("userLogin")) {
                    userLoginValue = json.getString("userLogin");
                }

                ActivityHolder.Companion companion = ActivityHolder.Companion;
                // A reply without userLogin stores null, so any previous login is cleared.
                companion.setUserLogin(userLoginValue);
                // Example: an empty userLogin with autoLogin true continues to the saved
                // credentials, while a userLogin of u1, or autoLogin false, stops here.
                if (userLoginValue != null && userLoginValue.length() != 0 || !autoLogin) {
                    callback.onComplete();
                    return;
                }
                HashMap<String, String> credentials = companion.getCredentials(companion);
                String email = null;
                if (credentials != null) {
                    email = credentials.get("UserLastEmail");
                }
                String password;
                if (credentials != null) {
                    password = credentials.get("UserLastPassword");
                } else {
                    password = null;
                }
                // Missing or empty saved values end the chain without a request; getCredentials
                // already returns null for those, and this check covers each key.
                if (email == null || email.length() == 0 || password == null || password.length() == 0) {
                    callback.onComplete();
                    return;
                }
                companion.signIn(email, password, new AutoLoginCallback(callback));
            }
        } catch (JSONException e) {
            callback.onComplete();
        }
    }
}
