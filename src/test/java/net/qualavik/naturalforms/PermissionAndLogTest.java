/*
 * Checks two behaviours of the app. The signed-out sign-in screen must start the Dexter permission
 * activity as its first screen. Diagnostic logging must stay off until a settings file names the
 * feature. The changePassword helper drives the change-password dialog against an address with no
 * server behind it. It then waits, through ServerJobTest's polling helpers, until an error alert
 * replaces the loading alert. The helper runs twice against one activity, before and after the
 * settings file is written, so that the log file's presence can be compared.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.MainActivity;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The permission request on the sign-in screen; the diagnostic log switched on by its settings file. */
public class PermissionAndLogTest extends AppTest {

    @Test
    public void signInScreenAsksForThePermissions() throws Exception {
        // Dexter keeps the request of an earlier sign-in screen (never answered here) in a static field
        java.lang.reflect.Field dexter = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        // The field is static, so the target object is null; clearing it keeps this test from
        // inheriting a request made by an earlier test.
        dexter.set(null, null);
        // The user is marked signed out before the screen is set up, so the screen starts along
        // its signed-out path.
        NaturalFormsApplication.setIsUserLoggedIn(false);
        MainActivity login = Robolectric.setupActivity(MainActivity.class);
        // getNextStartedActivity returns the earliest queued intent, so the permission request
        // must be the very first screen this activity starts.
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals("com.karumi.dexter.DexterActivity", request.getComponent().getClassName());
    }

    @Test
    public void logFileWrittenOnlyWhenTheSettingsFileNamesIt() throws Exception {
        File logFolder = new File(FileUtil.getLogFolderPath());
        // The test expects the log under the feature name that the settings file lists,
        // "changePassword", with "_Log.txt" appended.
        File log = new File(logFolder, "changePassword_Log.txt");
        // A loopback address with no service on it, so the change-password request fails and takes
        // the error path that writes "changePasswordConObs error".
        NaturalFormsApplication.setServer("https://127.0.0.254");
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);

        changePassword(activity);
        // First run: no settings file exists yet, so the same failing call must leave no log
        // behind.
        assertFalse("no settings file: no log", log.exists());

        // settings.txt sits in the parent of the log folder and lists one feature per line.
        // Try-with-resources closes the writer before the second run reads the file.
        try (FileWriter settings = new FileWriter(new File(logFolder.getParentFile(), "settings.txt"))) {
            settings.write("sync\nchangePassword\n");
        }
        changePassword(activity);
        // The whole log is read as UTF-8. The three checks below test only that the markers and
        // the error line are present, not their order.
        String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(written, written.contains("Log Start"));
        assertTrue(written, written.contains("changePasswordConObs error"));
        assertTrue(written, written.contains("Log End"));
    }

    /** Change password against a server that is not there: the error comes back in an alert. */
    private static void changePassword(DocumentActivity activity) throws Exception {
        // Goes through the activity's own menu handler, which shows the change-password dialog.
        activity.optionsItemSelected(R.id.change_password);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is a LinearLayout whose first three children are taken to be
        // the old password, the new password and its repeat, in that order.
        LinearLayout fields = (LinearLayout) shadowOf(popup).getView();
        String[] typed = {"old", "new", "new"};
        for (int i = 0; i < 3; i++) ((EditText) fields.getChildAt(i)).setText(typed[i]);
        popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until a newer alert has replaced the form and that alert is no longer the "please
        // wait" message. Only then is the answer shown.
        ServerJobTest.await("the answer", () -> ShadowAlertDialog.getLatestAlertDialog() != popup
                && !ServerJobTest.alert().equals(activity.getString(R.string.loading_please_wait)));
        String message = ServerJobTest.alert();
        // Any non-empty message other than the success text counts as the expected error.
        assertTrue(message, message.length() > 0 && !message.equals(activity.getString(R.string.change_password_success_msg)));
        // The error alert is dismissed and the looper idled so that a second call starts from a
        // clean screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
