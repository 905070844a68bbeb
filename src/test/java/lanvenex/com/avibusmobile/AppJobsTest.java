/*
 * Covers AppActivity's jobs against AppHost's API: session and sign-in at start, the no-connection
 * dialog, the drawer and its contact buttons, logout, saving an order handed over by the site, the
 * offline tickets screen and the back button. Tests start the app through AppTestBase.start and
 * act by clicking views. They read results from the WebView's shadow, the preferences, the
 * cookies, the dialogs and the activities started. Order saving is driven through the JavaScript
 * bridge and timed with Robolectric's main-looper clock, and other tests reuse it to fill the
 * ticket list.
 */
package lanvenex.com.avibusmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipFile;

import app.auth.ActivityHolder;
import app.auth.TicketHelper;
import app.orders.OrderInfo;
import app.orders.OrderListFragment;
import app.orders.PageLoadClient;
import ticketapi.AppHost;

public class AppJobsTest extends AppTestBase {
    /**
     * The site URL the app loads as its start page; each drawer page is this URL plus a path.
     */
    private static final String BASE = "http://dev.tickets.example/";

    @Test
    public void startFetchesTheSessionAndLoadsTheStartPage() throws Exception {
        start();
        // The session token the start stored; the site's cookie must carry the same value.
        String token = prefs().getString("SessionToken", null);
        String cookies = CookieManager.getInstance().getCookie("dev.tickets.example");
        assertTrue(cookies.contains("mode=native_menu"));
        assertTrue(cookies.contains("ua_session_token=" + token));
        // The client that hides the splash and picks between the login and logout buttons.
        assertTrue(shadowOf(webView()).getWebViewClient() instanceof PageLoadClient);
        // The bridge the site calls under the name orderPrint, which printOrder uses below.
        assertTrue(shadowOf(webView()).getJavascriptInterface("orderPrint") instanceof AppActivity.OrderPrintBridge);
        assertEquals(BASE, url());
        // There are no saved credentials, so nobody is signed in and only the login button shows.
        assertNull(ActivityHolder.getUserLogin());
        assertTrue(shown(R.id.login_button));
        assertFalse(shown(R.id.logout_button));
    }

    @Test
    public void startSignsInWithSavedCredentialsAndKeepsASignedInSession() throws Exception {
        String email = user(true);
        start();
        assertEquals(email, ActivityHolder.getUserLogin());
        assertTrue(shown(R.id.logout_button));
        assertFalse(shown(R.id.login_button));

        // With the saved email and password gone, the second start can only find the user through
        // the session token still in the preferences.
        prefs().edit().remove("UserLastEmail").remove("UserLastPassword").commit();
        start();
        assertEquals(email, ActivityHolder.getUserLogin());
        assertTrue(shown(R.id.logout_button));
    }

    @Test
    public void startLoadsTheStartPageWhenTheSessionOrUserRequestFails() throws Exception {
        // Every broken server is tried once on the session request and once on the user request.
        for (String[] server : brokenServers()) {
            for (int request = 0; request < 2; request++) {
                // Each round starts from pointAppAtIt and then repoints just one of the two URLs.
                AppHost.api().pointAppAtIt();
                if (request == 0) {
                    ActivityHolder.Companion.setSessionUrl(server[0]);
                } else {
                    ActivityHolder.Companion.setUserUrl(server[0]);
                }
                activity = Robolectric.buildActivity(AppActivity.class).setup().get();
                // Passing here only requires that the start page still loads despite the failed
                // request.
                AppHost.waitFor(() -> BASE.equals(url()));
            }
        }
    }

    @Test
    public void withoutConnectionTheDialogTriesAgainOrExits() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the connection can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network is what the app takes as having no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = AppHost.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.no_internet_connection), shadowOf(dialog).getTitle());
        idle();
        // Nothing is loaded while the dialog is waiting.
        assertNull(url());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The positive button retries; with the network back, the start page loads.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> BASE.equals(url()));

        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = AppHost.start();
        // The negative button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuButtonOpensAndClosesTheDrawer() throws Exception {
        start();
        click(R.id.menu_button);
        assertTrue(drawerOpen());
        // A second click on the same button closes the open drawer.
        click(R.id.menu_button);
        assertFalse(drawerOpen());
    }

    @Test
    public void drawerButtonsLoadTheSitePagesAndCloseTheDrawer() throws Exception {
        start();
        int[] buttons = {R.id.about_button, R.id.passengers_button, R.id.conditions_button, R.id.contacts_button, R.id.main_page_button};
        // Paths matching the buttons in order: conditions_button opens disclaimer, and the main
        // page button opens the start page itself.
        String[] pages = {"about", "passengers", "disclaimer", "contacts", ""};
        for (int i = 0; i < buttons.length; i++) {
            // Reopened each round, because every button click closes the drawer.
            drawer().openDrawer(Gravity.LEFT);
            assertTrue(drawerOpen());
            click(buttons[i]);
            assertEquals(BASE + pages[i], url());
            assertFalse(drawerOpen());
        }
    }

    @Test
    public void phoneButtonAsksForThePermissionThenCalls() throws Exception {
        start();
        click(R.id.phone_button);
        // Without the permission, the first click only asks for it.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Whatever was started, if anything, is not a call.
        assertTrue(request == null || !Intent.ACTION_CALL.equals(request.getAction()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once the permission is granted, the same click starts the call with the tel: URI.
        click(R.id.phone_button);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:70000000000", call.getDataString());
    }

    @Test
    public void emailButtonOpensAMailAppWhenOneTakesIt() throws Exception {
        start();
        click(R.id.email_button);
        // No app takes a mailto SENDTO intent yet, so the click starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.example";
        mailApp.activityInfo.name = "mail.example.Compose";
        // Registers a mail app for exactly this intent, so the next click resolves to it and
        // starts it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@tickets.example")), mailApp);
        click(R.id.email_button);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@tickets.example", mail.getDataString());
    }

    @Test
    public void chatButtonClicksTheSiteChatIconAndClosesTheDrawer() throws Exception {
        start();
        drawer().openDrawer(Gravity.LEFT);
        assertTrue(drawerOpen());
        click(R.id.chat_button);
        // The chat button runs script that clicks the first element carrying both of these
        // classes.
        assertEquals("document.getElementsByClassName('with-icon with-icon_on')[0].click()",
                shadowOf(webView()).getLastEvaluatedJavascript());
        assertFalse(drawerOpen());
    }

    @Test
    public void logoutSignsOutClearsTheCredentialsAndReloads() throws Exception {
        user(true);
        start();
        assertTrue(shown(R.id.logout_button));
        click(R.id.logout_button);
        AppHost.waitFor(() -> shown(R.id.login_button));
        assertFalse(shown(R.id.logout_button));
        // Logout also removes both saved credentials.
        assertFalse(prefs().contains("UserLastEmail"));
        assertFalse(prefs().contains("UserLastPassword"));
        assertEquals(BASE, url());
        // A successful logout shows no dialog.
        assertTrue(dialogs().isEmpty());

        // signed out on the site meanwhile: the server's error is shown
        user(true);
        start();
        // Ends the session at the API directly with the app's own token, so the app's logout then
        // gets an error reply.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppHost.api().url() + "user/logout"))
                .header("sessionID", prefs().getString("SessionToken", "")).build(), HttpResponse.BodyHandlers.discarding());
        click(R.id.logout_button);
        AppHost.waitFor(() -> !dialogs().isEmpty());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Вход не выполнен", message.getText().toString());

        // no server, or an error page in place of its reply
        for (String[] server : brokenServers()) {
            // Cleared so that the wait sees only this round's dialog.
            dialogs().clear();
            ActivityHolder.Companion.setLogoutUrl(server[0]);
            click(R.id.logout_button);
            AppHost.waitFor(() -> !dialogs().isEmpty());
            message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
            assertEquals(server[1], message.getText().toString());
        }
    }

    /** The site hands an order to the bridge; waits until it is saved and its pass opened. */
    private void printOrder(String orderCode, int savedBefore) throws Exception {
        // Cleared so the wait below sees only the pass opened for this order.
        shadowOf(activity).clearNextStartedActivities();
        AppActivity.OrderPrintBridge bridge = (AppActivity.OrderPrintBridge) shadowOf(webView()).getJavascriptInterface("orderPrint");
        bridge.postMessage(orderCode);
        // Brings the main-looper clock to 9900 ms, just short of ten seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9900));
        // Gives the background threads real time, which the looper clock does not drive.
        Thread.sleep(200);
        // Nothing is saved yet at 9900 ms, even 200 ms of real time later.
        assertEquals(savedBefore, saved().size());
        // The last 100 ms reaches 10 000 ms, after which the order is saved and its pass is
        // opened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        AppHost.waitFor(() -> saved().size() == savedBefore + 1 && shadowOf(activity).peekNextStartedActivity() != null);
    }

    private List<OrderInfo> saved() {
        List<OrderInfo> tickets = TicketHelper.INSTANCE.loadOfflineTickets(activity);
        // A missing saved list reads as empty, so callers can use size() directly.
        return tickets == null ? List.of() : tickets;
    }

    private void assertOpensPass(String orderCode) throws Exception {
        Intent pass = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pass.getAction());
        assertEquals("application/vnd.apple.pkpass", pass.getType());
        // A content URI from the app's file provider, named by order code. The read grant checked
        // next lets the viewing app open it.
        assertEquals("content://avubis.com.avibusmobile.irkutsk.provider/files/" + orderCode + ".pkpass", pass.getDataString());
        assertTrue((pass.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The pass file in filesDir is a zip whose pass.json names the order as its serial number.
        try (ZipFile zip = new ZipFile(new File(activity.getFilesDir(), orderCode + ".pkpass"))) {
            String json = new String(zip.getInputStream(zip.getEntry("pass.json")).readAllBytes());
            assertTrue(json.contains("\"serialNumber\":\"" + orderCode + "\"") && json.contains("\"appPrefix\":\"depot\""));
        }
    }

    @Test
    public void orderFromTheSiteIsSavedOfflineAndItsPassOpened() throws Exception {
        start();
        printOrder("A1001", 0);
        OrderInfo ticket = saved().get(0);
        // Times are shown day-first, and the PDF is stored in filesDir under the order code.
        assertEquals(new OrderInfo("A1001", "Coach 12", "Northport", "20.12.2026, 08:30", "Lakeside", "20.12.2026, 12:45",
                new File(activity.getFilesDir(), "A1001.pdf").toURI()), ticket);
        // The saved PDF must begin with the PDF file signature.
        assertTrue(new String(Files.readAllBytes(new File(ticket.getOrderPdfDestination()).toPath())).startsWith("%PDF"));
        assertOpensPass("A1001");
    }

    private OrderListFragment ticketsScreen() {
        return (OrderListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void offlineTicketsListShowsTheSavedTicketsWithTheirPdfAndPass() throws Exception {
        start();
        click(R.id.offline_tickets_button);
        // With nothing saved, the list screen shows its empty view.
        assertTrue(ticketsScreen().requireView().findViewById(R.id.empty_view).isShown());
        // Closes the list screen before any orders are added.
        activity.onBackPressed();
        idle();

        printOrder("A1001", 0);
        // One order is saved before this one, so the second order is appended to the first.
        printOrder("B2002", 1);
        // Drops the passes that printOrder opened, so assertOpensPass sees only the one the button
        // opens.
        shadowOf(activity).clearNextStartedActivities();
        click(R.id.offline_tickets_button);
        OrderListFragment screen = ticketsScreen();
        RecyclerView list = screen.requireView().findViewById(R.id.orders_list);
        assertFalse(screen.requireView().findViewById(R.id.empty_view).isShown());
        // One row per saved ticket, in the order they were saved.
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        int[] views = {R.id.order_number, R.id.vehicle_name, R.id.status, R.id.departure_name, R.id.departure_time,
                R.id.destination_name, R.id.destination_time};
        // vehicle_name holds the route as departure - destination, and status holds the vehicle.
        String[] texts = {"B2002", "Lakeside - Hillcrest", "Minibus 7", "Lakeside", "21.12.2026, 17:05", "Hillcrest", "21.12.2026, 19:20"};
        for (int i = 0; i < views.length; i++) {
            assertEquals(texts[i], text(second, views[i]));
        }

        View first = list.getChildAt(0);
        // The details button shows the PDF viewer.
        first.findViewById(R.id.details_button).performClick();
        assertEquals(View.VISIBLE, screen.getPdfView().getVisibility());
        // The pdf button opens the pass for this row's order.
        first.findViewById(R.id.pdf_button).performClick();
        assertOpensPass("A1001");
        // no app that opens a pass
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        first.findViewById(R.id.pdf_button).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The toggle hides a shown viewer and shows a hidden one.
        View toggle = screen.requireView().findViewById(R.id.toggle_button);
        toggle.performClick();
        assertEquals(View.GONE, screen.getPdfView().getVisibility());
        toggle.performClick();
        assertEquals(View.VISIBLE, screen.getPdfView().getVisibility());
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    @Test
    public void backHidesTheViewerThenClosesTheScreenThenTheDrawerThenGoesBackThenAsksToExit() throws Exception {
        start();
        click(R.id.offline_tickets_button);
        OrderListFragment screen = ticketsScreen();
        // Opens the PDF viewer, which is the first thing back must undo.
        screen.requireView().findViewById(R.id.toggle_button).performClick();
        assertEquals(View.VISIBLE, screen.getPdfView().getVisibility());
        // Back first hides the viewer and keeps the list screen.
        back();
        assertEquals(View.GONE, screen.getPdfView().getVisibility());
        assertSame(screen, ticketsScreen());
        // Then back closes the list screen.
        back();
        assertNull(ticketsScreen());

        drawer().openDrawer(Gravity.LEFT);
        assertTrue(drawerOpen());
        // With no screen open, back closes the drawer.
        back();
        assertFalse(drawerOpen());

        shadowOf(webView()).setCanGoBack(true);
        // Then back goes back in the WebView when it can.
        back();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());

        shadowOf(webView()).setCanGoBack(false);
        // With no WebView history left, back asks before exiting.
        back();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_confirmation), shadowOf(exit).getTitle());
        // Declining keeps the activity.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(activity.isFinishing());
        back();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }
}
