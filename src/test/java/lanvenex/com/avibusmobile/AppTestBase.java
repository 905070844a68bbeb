/*
 * A shared base for the app tests. start() runs AppActivity through AppHost and waits for the
 * first page, and the helpers read the views, preferences and dialogs of that run. Tests act
 * through clicks and then run the main looper, because Robolectric holds posted work until the
 * looper is idled. The server helpers make loopback URLs that either refuse connections or give a
 * fixed reply. brokenServers pairs these URLs with the message the app should show for each.
 */
package lanvenex.com.avibusmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

import ticketapi.AppHost;

/** Starts the app as the start command does and reads what its screen holds. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected AppActivity activity;

    protected static SharedPreferences prefs() {
        // The preferences that hold SessionToken and the saved credentials.
        return RuntimeEnvironment.getApplication().getSharedPreferences("lanvenex.com.avibusmobile", Context.MODE_PRIVATE);
    }

    /** A user known to the API stand-in, saved as the last sign-in when {@code saved}. */
    protected static String user(boolean saved) throws Exception {
        // A random address, so each test gets a user that no other test has added.
        String email = UUID.randomUUID() + "@mail.example";
        AppHost.api().addUser(email, "secret");
        if (saved) {
            // commit writes the values synchronously, so they are in place before the app starts.
            prefs().edit().putString("UserLastEmail", email).putString("UserLastPassword", "secret").commit();
        }
        return email;
    }

    /** Starts the app and waits until the start page has finished. */
    protected AppActivity start() throws Exception {
        activity = AppHost.start();
        // PageLoadClient hides the splash when a page finishes, so this waits for the first page.
        AppHost.waitFor(() -> !shown(R.id.splash_layout));
        return activity;
    }

    protected WebView webView() {
        return activity.findViewById(R.id.web_view);
    }

    protected String url() {
        // The last URL loaded into the WebView, or null before any load.
        return shadowOf(webView()).getLastLoadedUrl();
    }

    protected boolean shown(int id) {
        // Checks only this view's own visibility, not that of its parents.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected void click(int id) {
        activity.findViewById(id).performClick();
        // Lets the work that the click posted to the main looper run before the test reads the
        // result.
        idle();
    }

    protected DrawerLayout drawer() {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Lets the drawer finish its animation, which nothing draws here. */
    protected boolean drawerOpen() {
        // Advances the main-looper clock by a second for the drawer's animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll steps the drawer's scroller, which otherwise only drawing would do.
        drawer().computeScroll();
        idle();
        return drawer().isDrawerOpen(Gravity.LEFT);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the app, then gives a late second reply time to arrive. */
    protected static void waitThenSettle(java.util.function.BooleanSupplier condition) throws Exception {
        AppHost.waitFor(condition);
        // Thirty rounds of a 10 ms sleep and an idle give a second reply about 300 ms to surface.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** A server on a free loopback port that gives every request this reply; returns its URL. */
    protected static String serve(int status, String body) throws IOException {
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length is that of the UTF-8 bytes, not of the string.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A loopback URL where nothing listens. */
    private static String closedUrl() throws IOException {
        // The free port is released when the socket closes, so a connection there afterwards is
        // refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static final String ERROR_PAGE = "<html><body>Internal Server Error</body></html>";

    /** No server, and one that answers with an error page: each URL with the message the app shows for it. */
    protected static String[][] brokenServers() throws IOException {
        // Each call makes a fresh server and a fresh closed port.
        return new String[][]{{closedUrl(), "Отсутствует соединение с сервером"}, {serve(500, ERROR_PAGE), "Некорректный ответ сервера"}};
    }

    protected static List<Dialog> dialogs() {
        // Robolectric's list of the dialogs shown so far; the tests clear it between checks.
        return ShadowDialog.getShownDialogs();
    }
}
