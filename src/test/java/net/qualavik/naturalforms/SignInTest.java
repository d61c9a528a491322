package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** J1/J2 sign-in: the sync task runs and, when no server answers (nothing is meant to listen on 127.0.0.254), reports the error and keeps the user out. */
public class SignInTest extends AppTest {

    @Test
    public void failedSyncShowsTheErrorAndClearsThePassword() {
        NaturalFormsApplication.setIsUserLoggedIn(false);
        SharedPreferenceManager.setPreference(R.string.preference_been_synced, false);
        MainActivity login = Robolectric.setupActivity(MainActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("ann@mail.example");
        ((EditText) login.findViewById(R.id.server)).setText("https://127.0.0.254");
        EditText password = login.findViewById(R.id.password);
        password.setText("secret");
        login.findViewById(R.id.login).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue("an error is shown", shadowOf(error).getMessage().length() > 0);
        assertEquals("", password.getText().toString());
        assertFalse(NaturalFormsApplication.getIsUserLoggedIn());
        assertEquals("ann@mail.example", SharedPreferenceManager.getPreference(R.string.preference_username));
        assertEquals("https://127.0.0.254", NaturalFormsApplication.getServer());
    }
}
