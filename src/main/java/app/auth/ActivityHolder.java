/*
 * Holds the app-wide state for talking to the ticket backend and runs its account and order
 * requests. Static fields keep the current activity, the WebView, the endpoint URLs and the
 * logged-in user's login. The nested Companion wraps these fields, and callers and the callback
 * classes go through it. Every request reads the session token from private shared preferences
 * and, if one exists, sends it in a sessionID header. It then hands the asynchronous response to a
 * callback class, which may chain further Companion calls. initEnvironment should run first, since
 * shared preferences, file writes and cookie setup all go through the stored activity.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import app.orders.OrderInfo;

import lanvenex.com.avibusmobile.AppActivity;
import lanvenex.com.avibusmobile.R;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Abstract and holding only static members, so it cannot be instantiated directly and serves as a
 * namespace for shared state.
 */
public abstract class ActivityHolder {

    /**
     * Supplies the Context for shared preferences, private file output and runOnUiThread. It is
     * null until setActivity or initEnvironment runs; until then token reads return null and
     * preference writes are skipped.
     */
    private static AppCompatActivity activity;
    public static AppCompatActivity getActivity() {
        return activity;
    }

    /**
     * Handed to setAcceptThirdPartyCookies when the session cookie is synced; it is set from
     * outside through setWebView.
     */
    private static WebView webView;
    public static WebView getWebView() {
        return webView;
    }

    /**
     * Default endpoint; initEnvironment replaces it and the eight URLs below with dev-host URLs
     * when the env resource equals dev.
     */
    private static String sessionUrl =  "https://api-new.tickets.example/getsession";
    public static String getSessionUrl() {
        return sessionUrl;
    }

    /**
     * Each endpoint must be an absolute http or https URL. Every request starts with
     * HttpUrl.parse, which returns null for anything else, and the following newBuilder call would
     * then throw.
     */
    private static String userUrl = "https://api-new.tickets.example/user/get";
    private static String loginUrl = "https://api-new.tickets.example/user/login";
    private static String logoutUrl = "https://api-new.tickets.example/user/logout";
    private static String orderDetailsUrl = "https://api-new.tickets.example/order/getOrderDetails";
    private static String pdfOrderUrl = "https://api-new.tickets.example/order/getPdfOrder";
    private static String pkPassUrl = "https://api-new.tickets.example/order/getOrderPKPass";
    private static String passResetUrl = "https://api-new.tickets.example/user/requestPassReset";
    private static String registerUrl = "https://api-new.tickets.example/user/register";

    /**
     * Login reported by the user-info endpoint. UserInfoCallback overwrites it after every
     * user-info reply, storing null when the reply has no userLogin.
     */
    private static String userLogin;

    public static String getUserUrl() {
        return userUrl;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getLogoutUrl() {
        return logoutUrl;
    }

    public static String getOrderDetailsUrl() {
        return orderDetailsUrl;
    }

    public static String getPdfOrderUrl() {
        return pdfOrderUrl;
    }

    public static String getPkPassUrl() {
        return pkPassUrl;
    }

    public static String getPassResetUrl() {
        return passResetUrl;
    }

    public static String getRegisterUrl() {
        return registerUrl;
    }

    public static void setActivity(AppCompatActivity activity) {
        ActivityHolder.activity = activity;
    }

    public static void setWebView(WebView webView) {
        ActivityHolder.webView = webView;
    }

    public static void setSessionUrl(String sessionUrl) {
        ActivityHolder.sessionUrl = sessionUrl;
    }

    public static void setUserUrl(String userUrl) {
        ActivityHolder.userUrl = userUrl;
    }

    public static void setLoginUrl(String loginUrl) {
        ActivityHolder.loginUrl = loginUrl;
    }

    public static void setLogoutUrl(String logoutUrl) {
        ActivityHolder.logoutUrl = logoutUrl;
    }

    public static void setOrderDetailsUrl(String orderDetailsUrl) {
        ActivityHolder.orderDetailsUrl = orderDetailsUrl;
    }

    public static void setPdfOrderUrl(String pdfOrderUrl) {
        ActivityHolder.pdfOrderUrl = pdfOrderUrl;
    }

    public static void setPkPassUrl(String pkPassUrl) {
        ActivityHolder.pkPassUrl = pkPassUrl;
    }

    public static void setPassResetUrl(String passResetUrl) {
        ActivityHolder.passResetUrl = passResetUrl;
    }

    public static void setRegisterUrl(String registerUrl) {
        ActivityHolder.registerUrl = registerUrl;
    }

    public static String getUserLogin() {
        return userLogin;
    }

    public static void setUserLogin(String login) {
        ActivityHolder.userLogin = login;
    }

    /**
     * Single instance through which the request methods and the callback classes reach this state.
     */
    public static final Companion Companion = new Companion(null);

    /**
     * Instance-style facade over the static members plus the request logic. It has no fields of
     * its own, so every instance reads and writes the same static state.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * Public route to the private constructor; the marker argument is ignored, and the
         * Companion field passes null.
         */
        public Companion(final DefaultConstructorMarker marker) {
            this();
        }

        public final AppCompatActivity getActivity() {
            return ActivityHolder.getActivity();
        }

        public final String getSessionUrl() {
            return ActivityHolder.getSessionUrl();
        }

        /**
         * Stores the activity, and checkNotNull then throws on null before the resource lookup.
         * When the env string resource equals dev, all nine endpoints are pointed at the dev host;
         * any other value keeps the defaults.
         */
        public final void initEnvironment(final AppCompatActivity activity) {
            ActivityHolder.setActivity(activity);
            Intrinsics.checkNotNull(activity);
            if (Intrinsics.areEqual(activity.getString(R.string.env), "dev")) {
                this.setSessionUrl("https://api.dev.tickets.example/getsession");
                this.setUserUrl("https://api.dev.tickets.example/user/get");
                this.setLoginUrl("https://api.dev.tickets.example/user/login");
                this.setRegisterUrl("https://api.dev.tickets.example/user/register");
                this.setLogoutUrl("https://api.dev.tickets.example/user/logout");
                this.setPassResetUrl("https://api.dev.tickets.example/user/requestPassReset");
                this.setOrderDetailsUrl("https://api.dev.tickets.example/order/getOrderDetails");
                this.setPdfOrderUrl("https://api.dev.tickets.example/order/getPdfOrder");
                this.setPkPassUrl("https://api.dev.tickets.example/order/getOrderPKPass");
            }
        }

        /**
         * These URL setters reject null through Kotlin's parameter check, so a URL can be replaced
         * but never cleared; setUserLogin and setWebView accept null.
         */
        public final void setSessionUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setSessionUrl(url);
        }

        public final void setUserUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setUserUrl(url);
        }

        public final void setLoginUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setLoginUrl(url);
        }

        public final void setLogoutUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setLogoutUrl(url);
        }

        public final void setOrderDetailsUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setOrderDetailsUrl(url);
        }

        public final void setPdfOrderUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setPdfOrderUrl(url);
        }

        public final void setPkPassUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setPkPassUrl(url);
        }

        public final void setPassResetUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setPassResetUrl(url);
        }

        public final void setRegisterUrl(final String url) {
            Intrinsics.checkNotNullParameter(url, "<set-?>");
            ActivityHolder.setRegisterUrl(url);
        }

        public final void setUserLogin(final String login) {
            ActivityHolder.setUserLogin(login);
        }

        public final void setWebView(final WebView webView) {
            ActivityHolder.setWebView(webView);
        }

        public final String getUserUrl() {
            return ActivityHolder.getUserUrl();
        }

        public final String getLoginUrl() {
            return ActivityHolder.getLoginUrl();
        }

        public final String getLogoutUrl() {
            return ActivityHolder.getLogoutUrl();
        }

        public final String getOrderDetailsUrl() {
            return ActivityHolder.getOrderDetailsUrl();
        }

        public final String getPdfOrderUrl() {
            return ActivityHolder.getPdfOrderUrl();
        }

        public final String getPkPassUrl() {
            return ActivityHolder.getPkPassUrl();
        }

        public final String getPassResetUrl() {
            return ActivityHolder.getPassResetUrl();
        }

        public final String getRegisterUrl() {
            return ActivityHolder.getRegisterUrl();
        }

        /**
         * Writes the token to the app's private preferences under SessionToken, or removes that
         * key when the token is null; commit writes synchronously. With no activity the editor
         * stays null and nothing is stored.
         */
        public final void saveSessionToken(final String sessionToken) {
            final SharedPreferences sharedPref;
            SharedPreferences.Editor editor;
            // The labeled block picks the editor: break keeps it when an activity and its
            // preferences exist, otherwise control falls through and it is set to null.
            Label_0048:
            {
                final Context context = this.getActivity();
                if (context != null && (sharedPref = context.getSharedPreferences("lanvenex.com.avibusmobile", Context.MODE_PRIVATE)) != null) {
                    editor = sharedPref.edit();
                    break Label_0048;
                }
                editor = null;
            }
            if (sessionToken == null) {
                if (editor != null) {
                    editor.remove("SessionToken");
                }
            } else if (editor != null) {
                editor.putString("SessionToken", sessionToken);
            }
            if (editor != null) {
                editor.commit();
            }
        }

        /**
         * Asks the session endpoint for a session, sending the current token if one is stored.
         * SessionCallback then saves the returned ID, syncs the cookie and loads the user, and
         * only then calls callback.
         */
        public final void fetchSession(final CompletionCallback callback) {
            Intrinsics.checkNotNullParameter(callback, "callback");
            final OkHttpClient client = new OkHttpClient();
            final HttpUrl.Builder urlBuilderSessionInfo = HttpUrl.parse(this.getSessionUrl()).newBuilder();
            final String urlSessionInfo = urlBuilderSessionInfo.build().toString();
            Intrinsics.checkNotNullExpressionValue(urlSessionInfo, "urlBuilder.build().toString()");
            final Request.Builder builderSessionInfo = new Request.Builder().url(urlSessionInfo);
            // getSessionToken reads preferences on every call, so the check and the header each do
            // their own read.
            if (this.getSessionToken() != null) {
                builderSessionInfo.header("sessionID", this.getSessionToken());
            }
            final Request requestSessionInfo = builderSessionInfo.build();
            // enqueue returns at once; SessionCallback runs later on an OkHttp worker thread.
            client.newCall(requestSessionInfo).enqueue(new SessionCallback(callback));
        }

        /**
         * Reads SessionToken with an empty default and maps both empty and missing values to null,
         * so callers only need a null check. It also returns null when no activity is set.
         */
        public final String getSessionToken() {
            final String defaultValue = "";
            final Context context = this.getActivity();
            final SharedPreferences sharedPref = (context != null) ? context.getSharedPreferences("lanvenex.com.avibusmobile", Context.MODE_PRIVATE) : null;
            final String result = (sharedPref != null) ? sharedPref.getString("SessionToken", defaultValue) : null;
            return (result == null || result.length() == 0) ? null : result;
        }

        /**
         * Starts the downloads for orderId through fetchOrderDetails, passing a new
         * EmptyTicketInfoSink; both arguments must be non-null.
         */
        public final void loadTicketInfo(final String orderId, final ScriptCallback ticketInfoCallback) {
            Intrinsics.checkNotNullParameter(orderId, "orderId");
            Intrinsics.checkNotNullParameter(ticketInfoCallback, "ticketInfoCallback");
            this.fetchOrderDetails(orderId, new EmptyTicketInfoSink());
        }

        /**
         * Loads the current user with the session header. UserInfoCallback records the login and,
         * when autoLogin is true and no login came back, tries signIn with saved credentials
         * before calling callback. The login, logout and register chains pass false, so a refresh
         * from inside signIn cannot start another signIn.
         */
        public final void fetchUserInfo(final CompletionCallback callback, boolean autoLogin) {
            Intrinsics.checkNotNullParameter(callback, "callback");
            final OkHttpClient client = new OkHttpClient();
            final HttpUrl.Builder urlBuilderUserInfo = HttpUrl.parse(this.getUserUrl()).newBuilder();
            final String urlUserInfo = urlBuilderUserInfo.build().toString();
            Intrinsics.checkNotNullExpressionValue(urlUserInfo, "urlBuilder.build().toString()");
            final Request.Builder builderUserInfo = new Request.Builder().url(urlUserInfo);
            if (this.getSessionToken() != null) {
                builderUserInfo.header("sessionID", this.getSessionToken());
            }
            final Request requestUserInfo = builderUserInfo.build();
            client.newCall(requestUserInfo).enqueue(new UserInfoCallback(autoLogin, callback));
        }

        public final String getUserLogin() {
            return ActivityHolder.getUserLogin();
        }

        public final WebView getWebView() {
            return ActivityHolder.getWebView();
        }

        /**
         * Posts email and password as a form to the login endpoint. LoginCallback stores the
         * credentials on success, syncs the session cookie and refreshes the user before reporting
         * to callback.
         */
        public final void signIn(final String email, final String password, final AuthResultCallback callback) {
            Intrinsics.checkNotNullParameter(email, "email");
            Intrinsics.checkNotNullParameter(password, "password");
            Intrinsics.checkNotNullParameter(callback, "callback");
            final OkHttpClient client = new OkHttpClient();
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(this.getLoginUrl()).newBuilder();
            final String url = urlBuilder.build().toString();
            Intrinsics.checkNotNullExpressionValue(url, "urlBuilder.build().toString()");
            final RequestBody postBody = new FormEncodingBuilder().add("email", email).add("password", password).build();
            final Request.Builder builder = new Request.Builder().url(url).post(postBody);
            if (this.getSessionToken() != null) {
                builder.header("sessionID", this.getSessionToken());
            }
            final Request request = builder.build();
            client.newCall(request).enqueue(new LoginCallback(email, password, callback));
        }

        /**
         * Calls the logout endpoint with a plain GET that carries the session header.
         * LogoutCallback clears saved credentials whenever the reply parses, then refreshes the
         * user before reporting.
         */
        public final void logout(final AuthResultCallback callback) {
            Intrinsics.checkNotNullParameter(callback, "callback");
            final OkHttpClient client = new OkHttpClient();
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(this.getLogoutUrl()).newBuilder();
            final String url = urlBuilder.build().toString();
            Intrinsics.checkNotNullExpressionValue(url, "urlBuilder.build().toString()");
            final Request.Builder builder = new Request.Builder().url(url);
            if (this.getSessionToken() != null) {
                builder.header("sessionID", this.getSessionToken());
            }
            final Request request = builder.build();
            client.newCall(request).enqueue(new LogoutCallback(callback));
        }

        /**
         * Sends the email as a query parameter on a GET; unlike the other account requests, no
         * session header is added.
         */
        public final void requestPasswordReset(final String email, final AuthResultCallback callback) {
            Intrinsics.checkNotNullParameter(email, "email");
            Intrinsics.checkNotNullParameter(callback, "callback");
            final OkHttpClient client = new OkHttpClient();
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(this.getPassResetUrl()).newBuilder();
            urlBuilder.addQueryParameter("email", email);
            final String url = urlBuilder.build().toString();
            Intrinsics.checkNotNullExpressionValue(url, "urlBuilder.build().toString()");
            final Request request = new Request.Builder().url(url).build();
            client.newCall(request).enqueue(new PasswordResetCallback(callback));
        }

        /**
         * Posts the same form as signIn to the register endpoint. RegisterCallback syncs the
         * cookie and refreshes the user but stores no credentials.
         */
        public final void register(final String email, final String password, final AuthResultCallback callback) {
            Intrinsics.checkNotNullParameter(email, "email");
            Intrinsics.checkNotNullParameter(password, "password");
            Intrinsics.checkNotNullParameter(callback, "callback");
            final OkHttpClient client = new OkHttpClient();
            final HttpUrl.Builder urlBuilder = HttpUrl.parse(this.getRegisterUrl()).newBuilder();
            final String url = urlBuilder.build().toString();
            Intrinsics.checkNotNullExpressionValue(url, "urlBuilder.build().toString()");
            final RequestBody postBody = new FormEncodingBuilder().add("email", email).add("password", password).build();
            final Request.Builder builder = new Request.Builder().url(url).post(postBody);
            if (this.getSessionToken() != null) {
                builder.header("sessionID", this.getSessionToken());
            }
            final Request request = builder.build();
            client.newCall(request).enqueue(new RegisterCallback(callback));
        }

        /**
         * Fires three independent requests for one order on the same client: details, PDF and
         * pass. The first two share a CompletionTracker and two ObjectRef holders that their
         * callbacks fill. The pass request is untracked and opens the pass by itself once the file
         * is written.
         */
        private final void fetchOrderDetails(final String orderID, final TicketInfoSink ticketInfoSink) {
            final OkHttpClient client = new OkHttpClient();
            // Filled by the callbacks on worker threads; each holder stays null if its request
            // fails, and the completion action checks both.
            final Ref.ObjectRef orderInfoData = new Ref.ObjectRef();
            final Ref.ObjectRef orderPdfUri = new Ref.ObjectRef();
            final CompletionTracker tracker = new CompletionTracker();
            final HttpUrl.Builder urlBuilderOrderInfo = HttpUrl.parse(this.getOrderDetailsUrl()).newBuilder();
            urlBuilderOrderInfo.addQueryParameter("OrderId", orderID);
            final String url = urlBuilderOrderInfo.build().toString();
            Intrinsics.checkNotNullExpressionValue(url, "urlBuilderOrderInfo.build().toString()");
            final Request.Builder builder = new Request.Builder().url(url);
            if (this.getSessionToken() != null) {
                builder.header("sessionID", this.getSessionToken());
            }
            final Request request = builder.build();
            // The tracker is raised before each tracked request is enqueued, and that request's
            // callback lowers it when it finishes.
            tracker.increment();
            client.newCall(request).enqueue(new OrderInfoCallback(orderInfoData, tracker));
            final HttpUrl.Builder urlBuilderOrderPDF = HttpUrl.parse(this.getPdfOrderUrl()).newBuilder();
            urlBuilderOrderPDF.addQueryParameter("OrderId", orderID);
            final String urlPDFOrder = urlBuilderOrderPDF.build().toString();
            Intrinsics.checkNotNullExpressionValue(urlPDFOrder, "urlBuilderOrderPDF.build().toString()");
            final Request.Builder builderPDFOrder = new Request.Builder().url(urlPDFOrder);
            if (this.getSessionToken() != null) {
                builderPDFOrder.header("sessionID", this.getSessionToken());
            }
            final Request requestPDFOrder = builderPDFOrder.build();
            tracker.increment();
            client.newCall(requestPDFOrder).enqueue(new OrderPdfCallback(orderID, orderPdfUri, tracker));
            // Once both the details and the PDF requests are done, the ticket is stored for offline use.
            tracker.setOnComplete(() -> {
                // A ticket is saved only when both requests produced results: the details map
                // parsed with errorStatus false, and the PDF file exists on disk. Otherwise
                // nothing is stored.
                if (orderInfoData.element != null && orderPdfUri.element != null) {
                    final OrderInfo orderInfo = OrderInfo.Companion.parseOrder((LinkedHashMap) orderInfoData.element, (URI) orderPdfUri.element);
                    TicketHelper.INSTANCE.saveOfflineTicket(ActivityHolder.Companion.getActivity(), orderInfo);
                }
            });
            final HttpUrl.Builder urlBuilderPKPass = HttpUrl.parse(this.getPkPassUrl()).newBuilder();
            urlBuilderPKPass.addQueryParameter("OrderId", orderID);
            urlBuilderPKPass.addQueryParameter("app_prefix", AppActivity.Companion.getPassPrefix());
            final String urlPKPass = urlBuilderPKPass.build().toString();
            Intrinsics.checkNotNullExpressionValue(urlPKPass, "urlBuilderPKPass.build().toString()");
            // The same two values also go into the form body, so this POST carries them in both
            // the query string and the body.
            final RequestBody postBody = new FormEncodingBuilder().add("OrderId", orderID).add("app_prefix", AppActivity.Companion.getPassPrefix()).build();
            Intrinsics.checkNotNullExpressionValue(postBody, "FormEncodingBuilder()\n  \u2026                 .build()");
            final Request.Builder builderPKPass = new Request.Builder().url(urlPKPass).post(postBody);
            if (this.getSessionToken() != null) {
                builderPKPass.header("sessionID", this.getSessionToken());
            }
            final Request requestPKPass = builderPKPass.build();
            client.newCall(requestPKPass).enqueue(new PkPassCallback(orderID));
        }

        /**
         * Copies the current token into a ua_session_token cookie for the app's domain, then
         * enables third-party cookies for the WebView. It calls callback immediately, without
         * waiting for the task posted to the UI thread.
         */
        private final void syncSessionCookie(final CompletionCallback callback) {
            final String sessionToken = this.getSessionToken();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie(AppActivity.Companion.getDomainName(), "ua_session_token=" + sessionToken);
            final Activity it = ActivityHolder.Companion.getActivity();
            if (it != null) {
                // WebView methods belong on the UI thread, and this method is reached from OkHttp
                // callbacks on a worker thread, so the call is posted. With no activity this step
                // is skipped.
                it.runOnUiThread(() -> cookieManager.setAcceptThirdPartyCookies(ActivityHolder.Companion.getWebView(), true));
            }
            callback.onComplete();
        }

        /**
         * Saves or clears the last-used email and password in private preferences; a null argument
         * removes its key, so LogoutCallback passes two nulls to forget both. Nothing happens
         * without an activity.
         */
        private final void storeCredentials(final String email, final String password) {
            final SharedPreferences sharedPref;
            SharedPreferences.Editor editor;
            Label_0048:
            {
                final Context it = ActivityHolder.Companion.getActivity();
                if (it != null && (sharedPref = it.getSharedPreferences("lanvenex.com.avibusmobile", Context.MODE_PRIVATE)) != null) {
                    editor = sharedPref.edit();
                    break Label_0048;
                }
                editor = null;
            }
            if (email == null) {
                if (editor != null) {
                    editor.remove("UserLastEmail");
                }
            } else if (editor != null) {
                editor.putString("UserLastEmail", email);
            }
            if (password == null) {
                if (editor != null) {
                    editor.remove("UserLastPassword");
                }
            } else if (editor != null) {
                editor.putString("UserLastPassword", password);
            }
            if (editor != null) {
                editor.commit();
            }
        }

        /**
         * Returns both saved values in a map keyed by the preference names. It returns null when
         * there is no activity or either value is missing or empty, so a caller never gets half a
         * pair.
         */
        private final HashMap<String, String> loadCredentials() {
            final Context it = ActivityHolder.Companion.getActivity();
            final SharedPreferences sharedPref = (it != null) ? it.getSharedPreferences("lanvenex.com.avibusmobile", Context.MODE_PRIVATE) : null;
            final String defaultLogin = "";
            final String savedLogin = (sharedPref != null) ? sharedPref.getString("UserLastEmail", defaultLogin) : null;
            final String defaultPassword = "";
            final String savedPassword = (sharedPref != null) ? sharedPref.getString("UserLastPassword", defaultPassword) : null;
            if (savedLogin == null || savedLogin.length() == 0) {
                return null;
            }
            if (savedPassword == null || savedPassword.length() == 0) {
                return null;
            }
            final HashMap<String, String> credentials = new HashMap<>();
            credentials.put("UserLastEmail", savedLogin);
            credentials.put("UserLastPassword", savedPassword);
            return credentials;
        }

        /**
         * Runs the callback on the calling thread; the logout chain uses it where the other chains
         * sync cookies.
         */
        private final void runCallback(final CompletionCallback callback) {
            callback.onComplete();
        }

        /**
         * These static accessors take the Companion explicitly and forward to its private helpers,
         * which is how the callback classes in this package reach those helpers.
         */
        public static final void invokeCallback(final Companion companion, final CompletionCallback callback) {
            companion.runCallback(callback);
        }

        public static final HashMap<String, String> getCredentials(final Companion companion) {
            return companion.loadCredentials();
        }

        public static final void syncCookies(final Companion companion, final CompletionCallback callback) {
            companion.syncSessionCookie(callback);
        }

        public static final void saveCredentials(final Companion companion, final String email, final String password) {
            companion.storeCredentials(email, password);
        }
    }
}
