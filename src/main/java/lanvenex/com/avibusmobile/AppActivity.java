/*
 * Hosts the app's main screen: a WebView showing the ticket site, a left-side drawer of navigation
 * buttons, and a fragment container for native screens such as the offline order list and the
 * PasswordRecoveryFragment opened by the login button. onCreate first copies the site URL, cookie
 * domain and pass prefix from string resources into static fields, which the Companion hands to
 * other classes. It then wires the views and listeners, and loads the start page once the
 * connection check passes and the session fetch completes. Drawer buttons load paths under the
 * base URL into the WebView. A back press is handled in this order: the PDF view, then fragments,
 * the drawer, web history, and finally an exit dialog.
 */
package lanvenex.com.avibusmobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.auth.ActivityHolder;
import app.auth.AuthResultCallback;
import app.auth.CompletionCallback;
import app.auth.ScriptCallback;
import app.auth.TicketHelper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.orders.OrderListFragment;
import app.orders.PageLoadClient;
import app.orders.PasswordRecoveryFragment;

public final class AppActivity extends AppCompatActivity {
    public static final Companion Companion = new Companion();
    /**
     * Defaults that onCreate overwrites from resources before any page loads; the fields are
     * static so the Companion getters and the static click handlers can read them without an
     * instance.
     */
    private static String baseUrl = "http://dev.tickets.example/";
    private static String domainName = "dev.tickets.example";
    private static String passPrefix = "depot";
    /**
     * All view fields stay null until onCreate and bindNavigationButtons assign them, so no
     * handler may run before setContentView.
     */
    private Button aboutPageButton;
    private Button toPassengersPageButton;
    private Button conditionsPageButton;
    private Button contactsPageButton;
    private Button phonePageButton;
    private Button emailPageButton;
    private Button chatPageButton;
    private ImageButton menuButton;
    private ImageButton loginButton;
    private Button logoutButton;
    private FrameLayout fragmentContainer;
    private WebView webView;
    private DrawerLayout drawerLayout;
    private ViewGroup splashLayout;
    private Button offlineTicketButton;
    private Button mainPageButton;

    /**
     * The getters return whatever the static fields hold when called: the defaults before
     * onCreate, the resource values after it.
     */
    public static final class Companion {
        private Companion() {}

        public final String getDomainName() {
            return AppActivity.domainName;
        }

        public final String getBaseUrl() {
            return AppActivity.baseUrl;
        }

        public final String getPassPrefix() {
            return AppActivity.passPrefix;
        }
    }

    /**
     * Always returns true, so every handler guarded by it goes on to navigate.
     */
    private final boolean canNavigate() {
        return true;
    }

    private final void closeDrawer() {
        this.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * If checkConnection returns false, nothing loads here and RetryCallback calls back in later.
     * The load is posted with runOnUiThread because WebView calls must run on the UI thread.
     */
    private final void loadStartPage() {
        // The connection check calls back into this method when the user retries.
        if (TicketHelper.checkConnection(this, new RetryCallback())) {
            ActivityHolder.Companion.fetchSession(new CompletionCallback() {
                @Override
                public void onComplete() {
                    AppActivity activity = AppActivity.this;
                    activity.runOnUiThread(() -> showStartPage(activity));
                }
            });
        }
    }

    /**
     * Must run after setContentView, or findViewById returns null and setOnClickListener throws.
     * Each lambda captures the activity and forwards to a static handler.
     */
    private final void bindNavigationButtons() {
        this.offlineTicketButton = findViewById(R.id.offline_tickets_button);
        this.mainPageButton = findViewById(R.id.main_page_button);
        this.aboutPageButton = findViewById(R.id.about_button);
        this.toPassengersPageButton = findViewById(R.id.passengers_button);
        this.conditionsPageButton = findViewById(R.id.conditions_button);
        this.contactsPageButton = findViewById(R.id.contacts_button);
        this.phonePageButton = findViewById(R.id.phone_button);
        this.emailPageButton = findViewById(R.id.email_button);
        this.chatPageButton = findViewById(R.id.chat_button);
        AppActivity appActivity = this;
        this.offlineTicketButton.setOnClickListener(view -> onOfflineTicketClick(appActivity, view));
        this.mainPageButton.setOnClickListener(view -> onMainPageClick(appActivity, view));
        this.aboutPageButton.setOnClickListener(view -> onAboutPageClick(appActivity, view));
        this.toPassengersPageButton.setOnClickListener(view -> onPassengersPageClick(appActivity, view));
        this.conditionsPageButton.setOnClickListener(view -> onConditionsPageClick(appActivity, view));
        this.contactsPageButton.setOnClickListener(view -> onContactsPageClick(appActivity, view));
        this.phonePageButton.setOnClickListener(view -> onPhoneClick(appActivity, view));
        this.emailPageButton.setOnClickListener(view -> onEmailClick(appActivity, view));
        this.chatPageButton.setOnClickListener(view -> onChatClick(appActivity, view));
    }

    /**
     * The transaction goes on the back stack, so a later back press pops the list through
     * super.onBackPressed instead of leaving the activity.
     */
    private static void onOfflineTicketClick(AppActivity activity, View it) {
        if (!activity.canNavigate()) {
            return;
        }
        OrderListFragment fragment = new OrderListFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
        activity.closeDrawer();
    }

    private static void onMainPageClick(AppActivity activity, View it) {
        if (!activity.canNavigate()) {
            return;
        }
        activity.webView.loadUrl(baseUrl);
        activity.closeDrawer();
    }

    private static void onAboutPageClick(AppActivity activity, View it) {
        if (!activity.canNavigate()) {
            return;
        }
        // Page paths are appended directly to baseUrl, so baseUrl must end with a slash: base plus
        // "about" gives the about page.
        activity.webView.loadUrl(baseUrl + "about");
        activity.closeDrawer();
    }

    private static void onPassengersPageClick(AppActivity activity, View it) {
        if (!activity.canNavigate()) {
            return;
        }
        activity.webView.loadUrl(baseUrl + "passengers");
        activity.closeDrawer();
    }

    private static void onConditionsPageClick(AppActivity activity, View it) {
        if (!activity.canNavigate()) {
            return;
        }
        activity.webView.loadUrl(baseUrl + "disclaimer");
        activity.closeDrawer();
    }

    private static void onContactsPageClick(AppActivity activity, View it) {
        if (!activity.canNavigate()) {
            return;
        }
        activity.webView.loadUrl(baseUrl + "contacts");
        activity.closeDrawer();
    }

    private static void onPhoneClick(AppActivity activity, View it) {
        // Without CALL_PHONE this click only asks for it, with request code 1000, and returns. The
        // call is placed on a later tap once permission is granted.
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"}, 1000);
            return;
        }
        // ACTION_CALL dials straight away rather than opening the dialer, which is why the
        // permission check above is needed.
        Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:70000000000"));
        activity.startActivity(intent);
        activity.closeDrawer();
    }

    private static void onEmailClick(AppActivity activity, View it) {
        Intent intent = new Intent("android.intent.action.SENDTO");
        intent.setData(Uri.parse("mailto:support@tickets.example"));
        // resolveActivity returns null when no app handles mailto. Nothing then happens and the
        // drawer stays open.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
            activity.closeDrawer();
        }
    }

    private static void onChatClick(AppActivity activity, View it) {
        // Opens the site's chat widget by clicking its icon.
        activity.webView.evaluateJavascript("document.getElementsByClassName('with-icon with-icon_on')[0].click()", null);
        activity.closeDrawer();
    }

    /**
     * Toggles the left drawer.
     */
    private static void onMenuClick(AppActivity activity, View it) {
        if (activity.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            activity.drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        activity.drawerLayout.openDrawer(Gravity.LEFT);
    }

    private static void showStartPage(AppActivity activity) {
        activity.webView.loadUrl(baseUrl);
    }

    /**
     * On completion the fragment reloads the base URL in the WebView. The transaction is on the
     * back stack, so a back press dismisses the fragment.
     */
    private static void onLoginClick(AppActivity activity, View it) {
        PasswordRecoveryFragment fragment = new PasswordRecoveryFragment();
        fragment.setCallback(new CompletionCallback() {
            @Override
            public void onComplete() {
                showStartPage(activity);
            }
        });
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    private final void logout() {
        // The result may arrive off the UI thread, so it is passed to runOnUiThread;
        // handleLogoutResult decides from the message alone.
        ActivityHolder.Companion.logout(new AuthResultCallback() {
            @Override
            public void onResult(boolean success, String message) {
                AppActivity activity = AppActivity.this;
                activity.runOnUiThread(() -> handleLogoutResult(message, activity));
            }
        });
    }

    // A null message means the logout succeeded.
    private static void handleLogoutResult(String message, AppActivity activity) {
        if (message == null) {
            activity.webView.loadUrl(baseUrl);
            return;
        }
        activity.showErrorDialog(message);
    }

    private final void showErrorDialog(String message) {
        // A single neutral button only dismisses the dialog; nothing else happens after an error.
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle("Ошибка");
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Принять", (dialogInterface, which) -> dismissDialog(dialogInterface, which));
        dialog.show();
    }

    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    @Override
    public void onBackPressed() {
        // While a fragment fills the container, back first hides a visible PDF view of an
        // OrderListFragment and consumes the press. Otherwise the default handling pops the
        // fragment's back-stack entry.
        if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof OrderListFragment) {
                OrderListFragment orderListFragment = (OrderListFragment) fragment;
                if (orderListFragment.getPdfView() != null) {
                    View pdfView = orderListFragment.getPdfView();
                    if (pdfView.getVisibility() != View.GONE) {
                        pdfView.setVisibility(View.GONE);
                        return;
                    }
                }
            }
            super.onBackPressed();
            return;
        }
        // With no fragment shown, an open drawer is closed before any web history is used.
        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            this.drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return;
        }
        // Reached only when no fragment, drawer or web history is left to unwind.
        TicketHelper.INSTANCE.showDialogAndExit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The resource values are read before anything else, so every later use of the static
        // fields sees them. setTheme has to come before super.onCreate to apply to the views built
        // from the layout.
        baseUrl = getString(R.string.base_url);
        domainName = getString(R.string.domain_name);
        passPrefix = getString(R.string.pass_prefix);
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        ActivityHolder.Companion companion = ActivityHolder.Companion;
        companion.initEnvironment(this);
        // The cookie is set before the first load, so the first request to the domain already
        // carries it.
        CookieManager.getInstance().setCookie(domainName, "mode=native_menu; path=/");
        setContentView(R.layout.activity_app);
        this.menuButton = findViewById(R.id.menu_button);
        this.loginButton = findViewById(R.id.login_button);
        this.logoutButton = findViewById(R.id.logout_button);
        this.fragmentContainer = findViewById(R.id.fragment_container);
        this.webView = findViewById(R.id.web_view);
        this.drawerLayout = findViewById(R.id.drawer_layout);
        this.splashLayout = findViewById(R.id.splash_layout);
        // The splash starts visible. PageLoadClient receives it together with both auth buttons so
        // it can update them as pages load.
        this.splashLayout.setVisibility(View.VISIBLE);
        this.webView.setWebViewClient(new PageLoadClient(this, this.splashLayout, this.logoutButton, this.loginButton));
        // Exposes OrderPrintBridge to page scripts as window.orderPrint. It needs JavaScript
        // enabled, which happens on the next line before any page loads.
        this.webView.addJavascriptInterface(new OrderPrintBridge(), "orderPrint");
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        loadStartPage();
        companion.setWebView(this.webView);
        AppActivity activity = this;
        this.menuButton.setOnClickListener(view -> onMenuClick(activity, view));
        this.loginButton.setOnClickListener(view -> onLoginClick(activity, view));
        this.logoutButton.setOnClickListener(view -> onLogoutClick(activity, view));
        bindNavigationButtons();
    }

    private static void onLogoutClick(AppActivity activity, View it) {
        activity.logout();
    }

    /**
     * Each call returns a new inner instance tied to this activity and its fragment manager.
     */
    public final NavigationController navigationController() {
        return new NavigationController();
    }

    // Moves between the screens shown in the fragment container.
    public final class NavigationController {
        public final void goBack() {
            // popBackStack is asynchronous; it removes the latest transaction, such as the order
            // list, on the next frame.
            getSupportFragmentManager().popBackStack();
        }

        // Shows the PDF viewer of the offline tickets screen again.
        public final void openDetails() {
            // Does nothing when the container holds another fragment or none, or when the list has
            // no PDF view.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment instanceof OrderListFragment && ((OrderListFragment) fragment).getPdfView() != null) {
                ((OrderListFragment) fragment).getPdfView().setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Page scripts call postMessage with an order code. A null code is dropped, and any other code
     * is passed to printOrder after a 10000 ms (10 s) delay.
     */
    public static final class OrderPrintBridge {
        @JavascriptInterface
        public final void postMessage(final String orderCode) {
            if (orderCode == null) {
                return;
            }
            new Handler().postDelayed(() -> printOrder(orderCode), 10000L);
        }

        private static void printOrder(String orderCode) {
            // The callback overrides nothing, so the default behaviour of ScriptCallback handles
            // the result.
            ActivityHolder.Companion.loadTicketInfo(orderCode, new ScriptCallback() {
            });
        }
    }

    // Called by the connection check to try loading the start page again.
    private final class RetryCallback implements Function1<Object, Unit> {
        /**
         * Adapts the Kotlin Function1 expected by checkConnection. The result is ignored, and
         * Unit.INSTANCE is returned because Kotlin requires a Unit value.
         */
        @Override
        public Unit invoke(Object result) {
            retry(result);
            return Unit.INSTANCE;
        }

        public final void retry(Object result) {
            loadStartPage();
        }
    }
}
