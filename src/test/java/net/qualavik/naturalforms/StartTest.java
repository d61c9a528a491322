/*
 * Follows the landing screen's Enterprise button to the login screen and checks the login screen's
 * starting state. The click must start MainActivity, finish the landing screen and store
 * enterprise mode as "true". On the login screen, the server field can be edited on a first
 * sign-in, and the login button turns on only once the user name, password and server are all
 * filled.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.MainActivity;
import net.qualavik.naturalforms.ui.StartupMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Landing screen → Enterprise → the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void enterpriseLeadsToTheLoginScreen() {
        StartupMainActivity landing = Robolectric.setupActivity(StartupMainActivity.class);
        landing.findViewById(R.id.entButton).performClick();

        // Robolectric records the intent the click started, and it is reused below to build the
        // login screen the way the app would.
        Intent next = shadowOf(landing).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(landing.isFinishing());
        assertEquals("true", SharedPreferenceManager.getPreference(R.string.preference_in_enterprise_mode));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        EditText server = main.findViewById(R.id.server);
        Button login = main.findViewById(R.id.login);
        assertNotNull(main.findViewById(R.id.username));
        assertTrue("first sign-in: the server can be typed", server.isEnabled());
        assertFalse("nothing typed yet", login.isEnabled());
        ((EditText) main.findViewById(R.id.username)).setText("user@mail.example");
        ((EditText) main.findViewById(R.id.password)).setText("secret");
        // Only after this third field is filled does the button become enabled.
        server.setText("https://127.0.0.1");
        assertTrue(login.isEnabled());
    }
}
