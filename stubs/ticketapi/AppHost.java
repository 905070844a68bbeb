package ticketapi;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.function.BooleanSupplier;

import lanvenex.com.avibusmobile.AppActivity;
import lanvenex.com.avibusmobile.R;

/**
 * The host's part of a run under Robolectric, which stands in for the Android system and the
 * WebView engine: it starts the API stand-in, points the app at it, starts AppActivity, runs what
 * the app posts to its main thread while OkHttp's replies come in, and finishes each page where the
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

    /**
     * Starts AppActivity (created, started, resumed, visible) against the API stand-in. Each page
     * the WebView loads then finishes on the main thread, as the engine would report it.
     */
    public static AppActivity start() throws IOException {
        api().pointAppAtIt();
        // every run here gets a new data folder, whose files FileProvider would map to the last one's
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.web_view);
        // a start page that loaded while the activity started finishes now, later pages by themselves
        if (shadowOf(webView).getLastLoadedUrl() != null) {
            shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        }
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        return activity;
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
}
