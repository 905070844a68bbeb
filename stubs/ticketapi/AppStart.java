package ticketapi;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.ActivityHolder;
import lanvenex.com.avibusmobile.AppActivity;
import lanvenex.com.avibusmobile.R;

/**
 * The start: runs the app as its host does here (README: the start command) and prints what the
 * screen holds once the start page has finished.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppActivity activity = AppHost.start();
        WebView webView = activity.findViewById(R.id.web_view);
        AppHost.waitFor(() -> activity.findViewById(R.id.splash_layout).getVisibility() != View.VISIBLE);
        System.out.println("API stand-in:  " + AppHost.api().url());
        System.out.println("session:       " + ActivityHolder.Companion.getSessionToken());
        System.out.println("cookies:       " + CookieManager.getInstance().getCookie(AppActivity.Companion.getDomainName()));
        System.out.println("WebView URL:   " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("splash:        " + shown(activity, R.id.splash_layout));
        System.out.println("login button:  " + shown(activity, R.id.login_button));
        System.out.println("logout button: " + shown(activity, R.id.logout_button));
        System.out.println("signed in as:  " + ActivityHolder.getUserLogin());
    }

    private static String shown(AppActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
