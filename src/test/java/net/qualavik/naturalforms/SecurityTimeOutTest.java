/*
 * Tests the re-login time-out on the document list. A local user is stored with MD5 hashes of the
 * upper-cased email (as the id) and of the password, and the time-out is switched on. Pausing
 * stores a flag and the pause time as a formatted date string. Resuming compares that time with
 * the time-out. The test backdates the stored time to three minutes ago to cross the limit. It
 * then tries a wrong password and the right one in the login dialog that appears.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.qualavik.naturalforms.database.NFXUser;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.util.StringUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** After the app was away longer than the time-out, the password is asked for again. */
public class SecurityTimeOutTest extends AppTest {

    /**
     * The time is formatted in the same pattern as the pause time. For example, 3 gives the
     * current time less 180000 ms. The L suffix makes the multiplication long.
     */
    private static String minutesAgo(int minutes) {
        return new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz").format(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void reLoginAfterTheTimeOut() {
        NFXUser user = new NFXUser();
        // The user id is the MD5 of the upper-cased email, and the password is stored only as its
        // MD5.
        user.setUserId(StringUtil.MD5(USER.toUpperCase()));
        user.setEmail(USER);
        user.setPassword(StringUtil.MD5("secret"));
        user.setLastSignedInDate(new Date());
        NFXUser.create(user);
        SharedPreferenceManager.setPreference(R.string.preference_timeout, "true");
        // With the messages below, this choice is the two-minute time-out: an immediate resume
        // stays signed in, and three minutes away does not.
        SharedPreferenceManager.setPreference(R.string.preference_radio_checked, "2");

        ActivityController<DocumentActivity> controller = Robolectric.buildActivity(DocumentActivity.class).setup();
        controller.pause();
        assertTrue(SharedPreferenceManager.getBooleanPreference(R.string.preference_is_paused));
        // The pause time is stored as text in the preferences, which the resume check later reads.
        assertNotNull("the pause time is kept", SharedPreferenceManager.getPreference(R.string.preference_stored_date));

        controller.resume();
        assertNull("back within two minutes: no password asked", loginDialog());

        controller.pause();
        // The stored pause time is pushed three minutes back instead of waiting, so the next
        // resume finds the time-out passed.
        SharedPreferenceManager.setPreference(R.string.preference_stored_date, minutesAgo(3));
        controller.resume();
        Dialog login = loginDialog();
        assertNotNull("away three minutes: the password is asked for", login);

        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.login).performClick();
        // A wrong password leaves the dialog open.
        assertTrue(login.isShowing());
        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login).performClick();
        assertFalse(login.isShowing());
        // A correct password closes the dialog, clears the paused flag and keeps the plain
        // password in memory for later server calls.
        assertFalse(SharedPreferenceManager.getBooleanPreference(R.string.preference_is_paused));
        assertEquals("secret", NaturalFormsApplication.getPassword());
    }

    /**
     * Returns the newest dialog only if it is showing and has a login button; otherwise it returns
     * null. This keeps other dialogs from counting as the password prompt.
     */
    private static Dialog loginDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.login) != null ? dialog : null;
    }
}
