package net.qualavik.naturalforms;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.ui.StartupMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/**
 * The program's start under Robolectric, the Android host here: launches the launcher activity as the
 * host does, taps what the property "tap" names (default: the Enterprise button), and for each screen
 * prints its visible views and writes a picture of it to target/screens/. Further steps, each when its
 * property is given:
 *   -Dserver            starts the forms server stand-in on https://127.0.0.1 with a fresh copy of its sample data;
 *   -Duser=.. -Dpassword=..  types them (and -Durl, default https://127.0.0.1) on the login screen and taps login;
 *   -Dsubmit=<template> makes a document from that template (name or id) and submits it from the form screen.
 * Pictures need Robolectric's native graphics (-Drobolectric.graphicsMode=NATIVE), which it ships for x86_64
 * Linux only: on Arm leave the setting out.
 * Run with: mvn -q test -Dtest=Start -Drobolectric.graphicsMode=NATIVE [-Dserver -Duser=demo@example.com -Dpassword=demo -Dsubmit="Site Inspection"]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private int step = 1;

    @Test
    public void start() throws Exception {
        // The device's Google account holds a cloud print token, as a device would (-Dcloudprint.token).
        Account google = new Account("tester@gmail.example", "com.google");
        Shadows.shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(google);
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(google, "cloudprint", System.getProperty("cloudprint.token", "start-token"));
        if (System.getProperty("server") != null) {
            System.out.println("Forms server stand-in on " + LocalFormsServer.URL + ", data: " + LocalFormsServer.fresh()
                    + " (user " + LocalFormsServer.USER + ", password " + LocalFormsServer.PASSWORD + ")");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity screen = Robolectric.buildActivity(StartupMainActivity.class, launch).setup().get();
        show(screen);
        for (String id : System.getProperty("tap", "entButton").split(",")) {
            screen.findViewById(screen.getResources().getIdentifier(id.trim(), "id", screen.getPackageName())).performClick();
            ShadowLooper.idleMainLooper();
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            show(screen);
        }
        if (System.getProperty("user") != null) {
            screen = signIn(screen);
        }
        if (System.getProperty("submit") != null && screen instanceof DocumentActivity) {
            submit((DocumentActivity) screen, System.getProperty("submit"));
        }
    }

    private Activity signIn(Activity login) throws Exception {
        ((EditText) login.findViewById(R.id.username)).setText(System.getProperty("user"));
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("password", ""));
        EditText server = login.findViewById(R.id.server);
        if (server.isEnabled()) {
            server.setText(System.getProperty("url", LocalFormsServer.URL));
        }
        show(login);
        login.findViewById(R.id.login).performClick();
        Intent documents = next(login, DocumentActivity.class);
        return documents == null ? login : show(Robolectric.buildActivity(DocumentActivity.class, documents).setup().get());
    }

    private void submit(DocumentActivity documents, String template) throws Exception {
        documents.optionsItemSelected(R.id.new_form);
        Dialog chooser = ShadowDialog.getLatestDialog();
        show(chooser.getWindow().getDecorView(), "new document");
        ListView templates = chooser.findViewById(R.id.formlistview);
        for (int i = 0; i < templates.getAdapter().getCount(); i++) {
            Map<?, ?> item = (Map<?, ?>) templates.getAdapter().getItem(i);
            if (template.equals(item.get("templateName")) || template.equals(item.get("templateId"))) {
                templates.performItemClick(null, i, 0);
            }
        }
        ShadowLooper.idleMainLooper();
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        show(name.getWindow().getDecorView(), "document name");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = next(documents, FormActivity.class);
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        show(form);
        form.optionsItemSelected(R.id.review_and_submit);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        Shadows.shadowOf(menu).clickOnItem(Shadows.shadowOf(menu).getItems().length - 1); // Submit
        String results = documents.getString(R.string.reviewresultsview_title);
        ServerJobTest.await("the submit's result", () -> ShadowAlertDialog.getLatestAlertDialog() != menu
                && (results.equals(String.valueOf(Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()))
                || !ServerJobTest.alert().matches("|.*\\.\\.")));
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        WebView page = answer.findViewById(R.id.responseWebView);
        if (page != null) {
            String html = Shadows.shadowOf(page).getLastLoadDataWithBaseURL().data;
            System.out.println("   result page: " + html.replaceAll("<style>[\\s\\S]*?</style>", "").replaceAll("<[^>]+>", " ")
                    .replaceAll("\\s+", " ").trim());
        }
        show(answer.getWindow().getDecorView(), "submit result");
    }

    /** Waits for the activity to start the given screen; answers null (and prints the alert) when an alert comes instead. */
    private Intent next(Activity activity, Class<? extends Activity> screen) throws Exception {
        Intent[] found = new Intent[1];
        ServerJobTest.await(screen.getSimpleName(), () -> {
            for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent().getClassName().equals(screen.getName())) found[0] = next;
            }
            return found[0] != null || !ServerJobTest.alert().matches("|.*\\.\\.");  // an alert that is not a progress message
        });
        if (found[0] == null) {
            System.out.println("   alert: " + ServerJobTest.alert());
        }
        return found[0];
    }

    private Activity show(Activity activity) throws Exception {
        show(activity.getWindow().getDecorView(), activity.getClass().getSimpleName());
        return activity;
    }

    private void show(View root, String title) throws Exception {
        String name = step++ + "-" + title.replace(' ', '-');
        System.out.println("== " + name + " (" + root.getContext().getClass().getName() + ")");
        print(root);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        if (root.getWidth() == 0) { // a dialog's window: lay it out at a phone's width
            root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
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
