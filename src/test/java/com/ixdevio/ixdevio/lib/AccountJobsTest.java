/*
 * Drives the account flows through the App helper: sign up, the terms link, logging in with a
 * wrong and then the right password, password reset, resuming a saved session, and logging out.
 * Each test starts from App.launch or App.signUp. Login state is checked by looking up
 * PassportUser's logged-in uuid in UserStore and reading the user name. A later start of the app
 * is played by kill followed by launch, so what these tests assert after that pair is what
 * outlasts the first run.
 */
package com.ixdevio.ixdevio.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.text.Spanned;
import android.widget.TextView;

import com.ixdevio.clickers.ClickableBasedSpan;

import com.ixdevio.stuff_from_passport_lib.api.PassportUser;
import com.ixdevio.stuff_from_passport_lib.model.UserStore;
import com.ixdevio.testing.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account jobs, each from the launcher, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    @Test
    public void signUpFromTheLogInScreenLogsTheNewUserIn() {
        App.signUp("ann_1");

        // The logged-in uuid resolves to the new user, so sign-up ended with that user logged in.
        assertEquals("ann_1", UserStore.getInstance().getWithToken(PassportUser.getLoggedInUserUuid()).getUserName());
    }

    @Test
    public void theTermsLinkIsTheTextBetweenTheTokens() {
        App app = App.launch();
        app.waitFor(Login_Activity.class);
        // Going back from the log-in screen reaches the screen that holds the sign-up button.
        app.back();
        app.click(R.id.signUpButton);
        Spanned terms = (Spanned) ((TextView) app.waitFor(SignUpActivity_ixdevio.class).findViewById(R.id.signup_terms_text)).getText();

        // There must be exactly one clickable span. Its text has to be the phrase alone, and the
        // '##' marker tokens must not show in the displayed text.
        ClickableBasedSpan[] links = terms.getSpans(0, terms.length(), ClickableBasedSpan.class);
        assertEquals(1, links.length);
        assertEquals("Terms of Service", terms.subSequence(terms.getSpanStart(links[0]), terms.getSpanEnd(links[0])).toString());
        assertFalse(terms.toString().contains("##"));
    }

    @Test
    public void logInRefusesAWrongPasswordThenTakesTheRightOne() throws Exception {
        App.account("bob_1");
        App app = App.launch();
        app.waitFor(Login_Activity.class);

        app.type(R.id.usernameText, "bob_1@example.com");
        app.click(R.id.loginButton);
        // With the password still empty, the click has to leave the log-in screen on top.
        assertTrue("an empty password sends nothing", app.current() instanceof Login_Activity);

        app.type(R.id.passwordText, "wrong");
        app.click(R.id.loginButton);
        // Dismisses the error dialog for the wrong password. No user may be logged in afterwards.
        app.clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertNull(PassportUser.getLoggedInUserUuid());

        app.type(R.id.passwordText, App.PASSWORD);
        app.click(R.id.loginButton);
        app.waitFor(CollectionsActivity.class);
        assertEquals("bob_1", UserStore.getInstance().getWithToken(PassportUser.getLoggedInUserUuid()).getUserName());
    }

    @Test
    public void resetPasswordHandsTheAddressBackToTheLogInScreen() throws Exception {
        App.account("cy_1");
        App app = App.launch();
        app.waitFor(Login_Activity.class);
        app.click(R.id.forgot_password);
        app.waitFor(ResetPasswordActivity.class);
        app.type(R.id.usernameText, "cy_1@example.com");
        app.click(R.id.resetPasswordButton);
        app.clickDialog(DialogInterface.BUTTON_POSITIVE);

        app.waitFor(Login_Activity.class);
        // After a reset, the log-in screen comes back filled with the address typed on the reset
        // screen.
        assertEquals("cy_1@example.com", ((TextView) app.view(R.id.usernameText)).getText().toString());

        app.click(R.id.forgot_password);                           // cancelled before the reply comes
        app.waitFor(ResetPasswordActivity.class);
        app.type(R.id.usernameText, "cy_1@example.com");
        // Sends the reset and presses cancel right after it, with no wait in between. The test
        // then expects no dialog to be showing once the log-in screen is back.
        app.view(R.id.resetPasswordButton).performClick();
        app.view(R.id.cancel).performClick();
        app.waitFor(Login_Activity.class);
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aLaterStartWithTheSavedSessionSkipsTheLogIn() {
        App app = App.signUp("dee_1");
        // Ends this run. The next launch has to go straight to ActivitiesActivity on the saved
        // session, without the log-in screen.
        app.kill();

        App later = App.launch();
        later.waitFor(ActivitiesActivity.class);
        assertEquals("dee_1", UserStore.getInstance().getWithToken(PassportUser.getLoggedInUserUuid()).getUserName());
    }

    @Test
    public void logOutFromTheMenuReturnsToTheLogInScreenAndALaterStartAsksAgain() {
        App app = App.signUp("eve_1");
        app.click(R.id.pm_logout);
        app.clickDialog(DialogInterface.BUTTON_POSITIVE);

        app.waitFor(Login_Activity.class);
        // Logging out clears the uuid, and a fresh launch after kill lands on the log-in screen
        // again.
        assertNull(PassportUser.getLoggedInUserUuid());
        app.kill();
        App.launch().waitFor(Login_Activity.class);
    }
}
