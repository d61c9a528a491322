package net.qualavik.naturalforms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.qualavik.naturalforms.ui.StartupMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start under Robolectric, the Android host here: launches the launcher activity as the
 * host does, taps what the property "tap" names (default: the Enterprise button), and for each screen
 * prints its visible views and writes a picture of it to target/screens/.
 * Run with: mvn -q test -Dtest=Start -Drobolectric.graphicsMode=NATIVE (pictures need Robolectric's native
 * graphics, which it ships for x86_64 Linux, not for Arm Linux: leave the setting out there).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // The device's Google account holds a cloud print token, as a device would (-Dcloudprint.token).
        Account google = new Account("tester@gmail.example", "com.google");
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(google);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(google, "cloudprint", System.getProperty("cloudprint.token", "start-token"));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(StartupMainActivity.class, launch).setup().get();
        show(screen, "1-landing");
        int step = 2;
        for (String id : System.getProperty("tap", "entButton").split(",")) {
            View view = screen.findViewById(screen.getResources().getIdentifier(id.trim(), "id", screen.getPackageName()));
            view.performClick();
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            show(screen, step++ + "-" + screen.getClass().getSimpleName());
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " (" + activity.getClass().getName() + ")");
        print(root);
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   picture: " + file.getPath());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() != View.NO_ID && view.getId() > 0x7f000000) {
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            System.out.println("   " + view.getResources().getResourceEntryName(view.getId()) + " "
                    + view.getClass().getSimpleName() + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
