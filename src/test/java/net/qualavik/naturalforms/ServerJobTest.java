package net.qualavik.naturalforms;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A fresh app and a fresh copy of the server's sample data; the app's tasks run on their own threads. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerJobTest {
    protected Path server;
    protected ActivityController<DocumentActivity> documentList;

    @Before
    public void freshAppAndServer() throws Exception {
        server = LocalFormsServer.fresh();
        // The app keeps its preferences and database helper in static fields; bind them to this test's application.
        AppTest.bindPreferences();
        for (Class<?> type : new Class<?>[] {NaturalFormsApplication.class, NFXTemplate.class, NFXDocument.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().matches("nfxHelper|userName|loadedTemplate|loadedDocument")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        NaturalFormsApplication.setIsUserLoggedIn(false);
        NaturalFormsApplication.setPassword("");
        HTTP_LOG.addHandler(httpLog);
        HTTP_LOG.setUseParentHandlers(false); // kept here, not printed
    }

    /** The app's HTTP log (OkHttp's logger, level BASIC), held here so that it keeps the settings made below. */
    private static final Logger HTTP_LOG = Logger.getLogger("okhttp3.OkHttpClient");
    /** The requests the app sends, as its HTTP log writes them. */
    protected final List<String> sent = new ArrayList<>();
    private final Handler httpLog = new Handler() {
        @Override public void publish(LogRecord record) {
            if (record.getMessage().startsWith("--> ")) sent.add(record.getMessage());
        }
        @Override public void flush() { }
        @Override public void close() { }
    };

    protected long sent(String command) {
        return sent.stream().filter(r -> r.contains("/services/" + command + "/")).count();
    }

    @After
    public void stopBackground() throws InterruptedException {
        HTTP_LOG.removeHandler(httpLog);
        HTTP_LOG.setUseParentHandlers(true);
        NFRequestBackground background = NFRequestBackground.getNfRequestBackground(null, NFRequestBackground.MODE_BACKGROUND);
        if (background != null) {
            background.shutdown();
            background.join(20000);
        }
        NFXTemplate.stopLoadPageLayout();
        // Leave no signed-in state behind for tests that find the app's statics as they are.
        RuntimeEnvironment.getApplication().getSharedPreferences("naturalForms", Context.MODE_PRIVATE).edit().clear().commit();
        NaturalFormsApplication.setIsUserLoggedIn(false);
        NaturalFormsApplication.setPassword("");
    }

    /** Runs the main looper until the condition holds (the app's tasks work on other threads meanwhile). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The message of the alert shown last. */
    protected static String alert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** Signs in on the login screen (first sync) and opens the document list (its controller is kept in documentList). */
    protected DocumentActivity firstSignIn() throws InterruptedException {
        documentList = Robolectric.buildActivity(DocumentActivity.class,
                started(signIn(LocalFormsServer.USER, LocalFormsServer.PASSWORD), DocumentActivity.class)).setup();
        return documentList.get();
    }

    /** The login screen with user, password and server (when it can be typed) typed in. */
    protected static MainActivity typed(String user, String password, String server) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ((EditText) main.findViewById(R.id.username)).setText(user);
        ((EditText) main.findViewById(R.id.password)).setText(password);
        EditText serverField = main.findViewById(R.id.server);
        if (serverField.isEnabled()) serverField.setText(server);
        return main;
    }

    /** The login screen filled in for the server stand-in; the login button tapped. */
    protected static MainActivity signIn(String user, String password) {
        MainActivity main = typed(user, password, LocalFormsServer.URL);
        main.findViewById(R.id.login).performClick();
        return main;
    }

    /** Waits for the activity to start a screen of the given class (others, such as the permission request, are passed over). */
    protected static Intent started(Activity activity, Class<? extends Activity> screen) throws InterruptedException {
        Intent[] found = new Intent[1];
        await(screen.getSimpleName() + " started by " + activity.getClass().getSimpleName(), () -> {
            for (Intent next; found[0] == null && (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null;
        });
        return found[0];
    }
}
