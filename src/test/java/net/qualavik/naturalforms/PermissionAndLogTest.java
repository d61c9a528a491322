package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.MainActivity;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J40 the permission request on the sign-in screen; J41 the diagnostic log switched on by its settings file. */
public class PermissionAndLogTest extends AppTest {

    @Test
    public void signInScreenAsksForThePermissions() throws Exception {
        // Dexter keeps the request of an earlier sign-in screen (never answered here) in a static field
        java.lang.reflect.Field dexter = com.karumi.dexter.Dexter.class.getDeclaredField("instance");
        dexter.setAccessible(true);
        dexter.set(null, null);
        NaturalFormsApplication.setIsUserLoggedIn(false);
        MainActivity login = Robolectric.setupActivity(MainActivity.class);
        Intent request = shadowOf(login).getNextStartedActivity();
        assertEquals("com.karumi.dexter.DexterActivity", request.getComponent().getClassName());
    }

    @Test
    public void logFileWrittenOnlyWhenTheSettingsFileNamesIt() throws Exception {
        File logFolder = new File(FileUtil.getLogFolderPath());
        File log = new File(logFolder, "changePassword_Log.txt");
        NaturalFormsApplication.setServer("https://127.0.0.254");
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);

        changePassword(activity);
        assertFalse("no settings file: no log", log.exists());

        try (FileWriter settings = new FileWriter(new File(logFolder.getParentFile(), "settings.txt"))) {
            settings.write("sync\nchangePassword\n");
        }
        changePassword(activity);
        String written = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(written, written.contains("Log Start"));
        assertTrue(written, written.contains("changePasswordConObs error"));
        assertTrue(written, written.contains("Log End"));
    }

    /** Change password against a server that is not there: the error comes back in an alert. */
    private static void changePassword(DocumentActivity activity) throws Exception {
        AlertDialog before = (AlertDialog) ShadowDialog.getLatestDialog();
        activity.optionsItemSelected(R.id.change_password);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.EditText[] fields = new android.widget.EditText[3];
        android.view.ViewGroup group = (android.view.ViewGroup) ((android.widget.EditText) firstEdit(dialog.getWindow().getDecorView())).getParent();
        for (int i = 0; i < 3; i++) {
            fields[i] = (android.widget.EditText) group.getChildAt(i);
        }
        fields[0].setText("old");
        fields[1].setText("new");
        fields[2].setText("new");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 500 && (ShadowDialog.getLatestDialog() == dialog || ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog
                || ShadowDialog.getLatestDialog() == before); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(result).getMessage().toString();
        assertTrue(message, message.length() > 0 && !message.equals(activity.getString(R.string.change_password_success_msg)));
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.View firstEdit(android.view.View view) {
        if (view instanceof android.widget.EditText) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.view.View found = firstEdit(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
