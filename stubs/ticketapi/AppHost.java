package ticketapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import lanvenex.com.avibusmobile.AppActivity;
import lanvenex.com.avibusmobile.R;

/**
 * The host's part of a run under Robolectric, which stands in for the Android system and the
 * WebView engine: it starts the API stand-in, points the app at it, starts AppActivity, runs what
 * the app posts to its main thread while OkHttp's replies come in, and finishes the page where the
 * WebView engine would.
 */
public final class AppHost {
    private static TicketApiServer api;

    private AppHost() {
    }

    public static TicketApiServer api() throws IOException {
        if (api == null) {
            api = new TicketApiServer(0);
        }
        return api;
    }

    /** Starts AppActivity (created, started, resumed, visible) against the API stand-in. */
    public static ActivityController<AppActivity> start() throws IOException {
        api().pointAppAtIt();
        return Robolectric.buildActivity(AppActivity.class).setup();
    }

    /** Runs the main thread's tasks until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the app");
            }
            Thread.sleep(10);
        }
    }

    /** Waits for the WebView to load the given URL, then finishes the page as the engine would. */
    public static WebView loadPage(AppActivity activity, String url) throws InterruptedException {
        WebView webView = activity.findViewById(R.id.web_view);
        waitFor(() -> url.equals(shadowOf(webView).getLastLoadedUrl()));
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        return webView;
    }
}
