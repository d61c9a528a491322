/*
 * Changes the password from the login screen's menu against the local test server of
 * ServerJobTest, then checks the next sign-in: the old password is refused and the new one reaches
 * DocumentActivity. A second test runs the same change before any sign-in and expects the
 * server-unknown alert, an open login screen and no progress dialog left showing.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Change password from the login screen's menu; then the new password signs in and the old one does not. */
public class ChangePasswordTest extends ServerJobTest {
    @Test
    public void theNewPasswordWorksAtTheNextSignInAndTheOldOneNoLonger() throws Exception {
        firstSignIn();
        // The change runs from the login screen while signed out, after the first sign-in has made
        // the server known.
        NaturalFormsApplication.setIsUserLoggedIn(false);
        changePassword(Robolectric.setupActivity(MainActivity.class));
        assertEquals(string(R.string.change_password_success_msg), alert());

        NaturalFormsApplication.setIsUserLoggedIn(false);
        signIn(LocalFormsServer.USER, LocalFormsServer.PASSWORD);
        // await polls until the refusal alert arrives, since the sign-in answer comes back
        // asynchronously.
        await("the refusal", () -> alert().contains("not correct"));
        started(signIn(LocalFormsServer.USER, "n3w secret"), DocumentActivity.class);
    }

    @Test
    public void beforeTheFirstSignInTheAlertSaysTheServerIsNotKnown() throws Exception {
        MainActivity login = Robolectric.setupActivity(MainActivity.class);
        changePassword(login);
        assertEquals(string(R.string.server_verifysyncserverfailed_msg), alert());
        assertFalse(login.isFinishing());
        // A failed change must not leave a progress dialog showing.
        for (Dialog shown : ShadowDialog.getShownDialogs()) assertFalse(shown instanceof ProgressDialog && shown.isShowing());
    }

    /** The login screen's menu, Change password, the three fields filled; waits for the answer's alert. */
    private static void changePassword(MainActivity login) throws InterruptedException {
        login.onOptionsItemSelected(new RoboMenuItem(R.id.change_password));
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The popup's custom view is a LinearLayout whose first three children are the EditTexts
        // for current, new and repeated password.
        LinearLayout fields = (LinearLayout) shadowOf(popup).getView();
        String[] typed = {LocalFormsServer.PASSWORD, "n3w secret", "n3w secret"};
        for (int i = 0; i < 3; i++) ((EditText) fields.getChildAt(i)).setText(typed[i]);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until another alert has replaced the popup and its text is not the loading
        // message, so the server's answer is read, not the progress text.
        await("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != popup
                && !alert().equals(string(R.string.loading_please_wait)));
    }
}
