/*
 * Drives PasswordRecoveryFragment, which the start page's login button opens, against AppHost's
 * API. The tests cover its three panels for sign-in, registration and password reset, how each
 * reports errors, and how the screen closes. Sign-in and registration report a failure in a dialog
 * and leave the screen open. On success they close the screen, ask for one start page reload and
 * show the logout button. Password reset reports in a status text instead: red on any failure and
 * black on success. The broken-server cases come from AppTestBase, and each one repoints a single
 * URL through ActivityHolder.
 */
package app.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import app.auth.ActivityHolder;
import app.auth.CompletionCallback;
import lanvenex.com.avibusmobile.AppTestBase;
import lanvenex.com.avibusmobile.R;
import ticketapi.AppHost;

public class AuthScreenTest extends AppTestBase {
    /**
     * Counts reloads requested through the screen's callback. JUnit makes a new instance per test,
     * so each test starts from 0.
     */
    private final AtomicInteger reloads = new AtomicInteger();

    private PasswordRecoveryFragment screen() {
        // Null once the screen has closed, which is how the tests see that it closed.
        return (PasswordRecoveryFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the screen with the login button; counts the start page reloads that it asks for. */
    private View openScreen() {
        click(R.id.login_button);
        // Taken before it is replaced: the wrapper counts the reload and then hands on to this
        // original, so the start page still reloads.
        CompletionCallback reload = screen().getCallback();
        screen().setCallback(() -> {
            reloads.incrementAndGet();
            reload.onComplete();
        });
        return screen().requireView();
    }

    private static void submit(View screen, int button, int emailField, String email, int passwordField, String password) {
        ((EditText) screen.findViewById(emailField)).setText(email);
        // 0 means the panel has no password field, as on the reset panel.
        if (passwordField != 0) {
            ((EditText) screen.findViewById(passwordField)).setText(password);
        }
        screen.findViewById(button).performClick();
    }

    /** One error dialog with the server's message; the screen stays open. */
    private void assertOneError(String message) throws Exception {
        // Waits for the first dialog, then gives a late second reply time to show a second dialog,
        // which the size check would catch.
        waitThenSettle(() -> !dialogs().isEmpty());
        assertEquals(1, dialogs().size());
        Dialog dialog = dialogs().get(0);
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(screen());
        dialog.dismiss();
        // Cleared so that the next wait does not return on this dialog.
        dialogs().clear();
    }

    /** The screen closed once, and the reloaded start page shows the logout button. */
    private void assertSignedIn(String email) throws Exception {
        waitThenSettle(() -> shown(R.id.logout_button));
        // Exactly one reload means the success was handled once.
        assertEquals(1, reloads.get());
        assertNull(screen());
        assertEquals(email, ActivityHolder.getUserLogin());
        assertTrue(!shown(R.id.login_button));
    }

    @Test
    public void signInRefusesAWrongPasswordThenSignsIn() throws Exception {
        String email = user(false);
        start();
        View screen = openScreen();
        submit(screen, R.id.firstSubmitButton, R.id.firstInput, email, R.id.secondInput, "wrong");
        assertOneError("Неверный адрес или пароль");
        assertEquals(0, reloads.get());
        // A refused sign-in leaves no saved password.
        assertFalse(prefs().contains("UserLastPassword"));

        // The failed attempt left the screen and its panel in place, so the retry uses the same
        // view.
        submit(screen, R.id.firstSubmitButton, R.id.firstInput, email, R.id.secondInput, "secret");
        assertSignedIn(email);
    }

    @Test
    public void registerRefusesATakenAddressThenRegisters() throws Exception {
        String taken = user(false);
        start();
        View screen = openScreen();
        // The registration fields and button are on the second panel.
        screen.findViewById(R.id.showSecondPanelButton).performClick();
        submit(screen, R.id.secondSubmitButton, R.id.secondFirstInput, taken, R.id.secondSecondInput, "secret");
        assertOneError("Этот адрес уже зарегистрирован");

        // A fresh random address, so it cannot already be registered.
        String email = UUID.randomUUID() + "@mail.example";
        submit(screen, R.id.secondSubmitButton, R.id.secondFirstInput, email, R.id.secondSecondInput, "secret");
        assertSignedIn(email);
    }

    @Test
    public void signInAndRegisterReportALostConnectionOrABadReply() throws Exception {
        start();
        View screen = openScreen();
        for (String[] server : brokenServers()) {
            // Each URL is repointed just before its own request is submitted.
            ActivityHolder.Companion.setLoginUrl(server[0]);
            submit(screen, R.id.firstSubmitButton, R.id.firstInput, "a@mail.example", R.id.secondInput, "secret");
            assertOneError(server[1]);
            ActivityHolder.Companion.setRegisterUrl(server[0]);
            // Registration is on the second panel. The back button at the end of the round returns
            // to the first panel for the next round.
            screen.findViewById(R.id.showSecondPanelButton).performClick();
            submit(screen, R.id.secondSubmitButton, R.id.secondFirstInput, "a@mail.example", R.id.secondSecondInput, "secret");
            assertOneError(server[1]);
            screen.findViewById(R.id.backToFirstButton).performClick();
        }
        // A failure of either request never asks for a reload.
        assertEquals(0, reloads.get());
    }

    private static void assertStatus(TextView status, String text, int color) throws Exception {
        // Waits until the status is visible and holds exactly this text; only then is its colour
        // checked.
        AppHost.waitFor(() -> status.isShown() && text.equals(status.getText().toString()));
        assertEquals(color, status.getCurrentTextColor());
    }

    @Test
    public void passwordResetShowsSuccessTheServerErrorOrABadReply() throws Exception {
        String email = user(false);
        start();
        View screen = openScreen();
        // The reset field and the status text are on the third panel.
        screen.findViewById(R.id.showThirdPanelButton).performClick();
        TextView status = screen.findViewById(R.id.statusText);
        // An unknown address brings the server's error message, shown in red.
        submit(screen, R.id.thirdSubmitButton, R.id.thirdInput, "nobody@mail.example", 0, null);
        assertStatus(status, "Пользователь не найден", Color.RED);
        submit(screen, R.id.thirdSubmitButton, R.id.thirdInput, email, 0, null);
        assertStatus(status, "На указанный электронный\nадрес была отправлена ссылка\nдля восстановления пароля", Color.BLACK);

        // a server that reports an error without saying which, no server, an error page
        ActivityHolder.Companion.setPassResetUrl(serve(200, "{\"errorStatus\": true, \"errorMsg\": null}"));
        submit(screen, R.id.thirdSubmitButton, R.id.thirdInput, email, 0, null);
        assertStatus(status, "Некорректный ответ сервера", Color.RED);
        for (String[] server : brokenServers()) {
            // Cleared so that a match can only come from this round's reply.
            status.setText("");
            ActivityHolder.Companion.setPassResetUrl(server[0]);
            submit(screen, R.id.thirdSubmitButton, R.id.thirdInput, email, 0, null);
            assertStatus(status, server[1], Color.RED);
        }
    }

    private void assertPanel(View screen, int shownPanel) {
        for (int panel : new int[]{R.id.firstPanel, R.id.secondPanel, R.id.thirdPanel}) {
            // Exactly the given panel is VISIBLE, and the other two must not be.
            assertEquals(panel == shownPanel, screen.findViewById(panel).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void panelsShowOneAtATimeAndTheCloseButtonsOrTheRootCloseTheScreen() throws Exception {
        start();
        View screen = openScreen();
        // The screen opens on the first panel.
        assertPanel(screen, R.id.firstPanel);
        // Each pair is a button and the panel that clicking it must leave as the only one visible.
        int[][] steps = {{R.id.showSecondPanelButton, R.id.secondPanel}, {R.id.backToFirstButton, R.id.firstPanel},
                {R.id.showThirdPanelButton, R.id.thirdPanel}, {R.id.backToFirstFromThirdButton, R.id.firstPanel}};
        for (int[] step : steps) {
            screen.findViewById(step[0]).performClick();
            assertPanel(screen, step[1]);
        }
        // A click on the panel itself must not close the screen, unlike the click on rootLayout
        // below.
        screen.findViewById(R.id.firstPanel).performClick();
        idle();
        assertNotNull(screen());

        // Each pair is a button that first shows the needed panel (0 for none), then the view
        // whose click must close the screen.
        int[][] closes = {{0, R.id.firstCloseButton}, {R.id.showSecondPanelButton, R.id.secondCloseButton},
                {R.id.showThirdPanelButton, R.id.thirdCloseButton}, {0, R.id.rootLayout}};
        for (int[] close : closes) {
            // Reopened when the previous round closed it; the first round finds it still open from
            // above. openScreen also wraps the new fragment's callback again.
            screen = screen() != null ? screen : openScreen();
            if (close[0] != 0) {
                screen.findViewById(close[0]).performClick();
            }
            screen.findViewById(close[1]).performClick();
            // Runs pending main-thread work before checking that the screen is gone.
            idle();
            assertNull(screen());
        }
    }
}
