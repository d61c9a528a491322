/*
 * Tests the personalization dialog that is reached from the get-started prompt of the document
 * list, with enterprise mode switched off. One test types bad and then good company details,
 * watches the error labels, and saves. The other picks a logo through an ACTION_PICK result,
 * passes it through the CropImage activity, and reads the stored logo size back from
 * NFXPersonalization. Both tests depend on openPersonalization finding the get-started prompt as
 * the latest dialog.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.simplecropimage.CropImage;

import java.io.File;
import java.io.FileOutputStream;

import net.qualavik.naturalforms.database.NFXPersonalization;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Company details with the field checks, and a logo picked and cropped. */
public class PersonalizationTest extends AppTest {

    /**
     * Taps "yes" on the newest dialog (the get-started prompt). It idles the main looper so that
     * the personalization dialog is shown, then returns that dialog as the newest one.
     */
    private AlertDialog openPersonalization(DocumentActivity activity) {
        ShadowDialog.getLatestDialog().findViewById(R.id.get_started_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Focus is taken before the text changes and released after it, so a check that runs when the
     * field loses focus sees the new value.
     */
    private static void type(AlertDialog dialog, int field, String text) {
        EditText edit = dialog.findViewById(field);
        edit.requestFocus();
        edit.setText(text);
        edit.clearFocus();
    }

    @Test
    public void fieldChecksAndSave() throws Exception {
        // Set before the activity is built, so the activity starts with enterprise mode off.
        SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "false");
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        AlertDialog dialog = openPersonalization(activity);

        // 129 name characters and 33 zip digits are expected to be rejected, while 12 and 5
        // characters pass below. The lengths therefore sit just past the accepted limits.
        type(dialog, R.id.company_name_txt, "x".repeat(129));
        type(dialog, R.id.company_zip_code_txt, "1".repeat(33));
        type(dialog, R.id.company_email_txt, "not-an-address");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.invalid_company_name_txt).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.invalid_company_zip_code_txt).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.invalid_company_email_txt).getVisibility());
        // The clear button for the name is expected to show while the name field holds text.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.clear_company_name_txt).getVisibility());

        type(dialog, R.id.company_name_txt, "Qualavik Ltd");
        type(dialog, R.id.company_zip_code_txt, "12345");
        type(dialog, R.id.company_email_txt, "office@qualavik.example");
        type(dialog, R.id.company_website_txt, "www.qualavik.example");
        assertEquals(View.GONE, dialog.findViewById(R.id.invalid_company_name_txt).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.invalid_company_email_txt).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.invalid_company_website_txt).getVisibility());
        // A text containing spaces turns the website error label back on after the valid address
        // had hidden it.
        type(dialog, R.id.company_website_txt, "not a web address");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.invalid_company_website_txt).getVisibility());

        // The negative button is the one that saves. The invalid website left in the field does
        // not stop the name and email from being stored.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        NFXPersonalization saved = NFXPersonalization.getPersonalizationValues();
        assertEquals("Qualavik Ltd", saved.getCompanyName());
        assertEquals("office@qualavik.example", saved.getEmail());
        // Exactly one personalization record must exist after the save.
        assertEquals(1, NFXPersonalization.getPersonalizationSize());
    }

    @Test
    public void logoPickedAndCroppedToThreeByTwo() throws Exception {
        SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "false");
        File picture = new File(activityFiles(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 400 by 400 PNG; PNG is lossless, so the quality argument of 100 has no
            // effect.
            Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DocumentActivity activity = Robolectric.setupActivity(DocumentActivity.class);
        // Tapping the logo is expected to start an ACTION_PICK intent for a result.
        openPersonalization(activity).findViewById(R.id.company_logo).performClick();

        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The picture's file URI is fed back as the pick result, and the activity is expected to
        // answer by starting CropImage for a result.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(CropImage.class.getName(), crop.intent.getComponent().getClassName());
        // The crop screen is built from the exact intent the activity sent. button1 confirms the
        // crop and must finish with RESULT_OK.
        CropImage cropImage = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        cropImage.findViewById(android.R.id.button1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropImage).getResultCode());
        // The crop activity's result intent is handed back unchanged, as if it had returned on its
        // own.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropImage).getResultIntent());

        NFXPersonalization saved = NFXPersonalization.getPersonalizationValues();
        assertNotNull(saved.getLogo());
        // A 3:2 crop of the 400-pixel-wide picture keeps the width at 400 and gives a height of
        // 400 × 2 / 3 = 266.67, which is stored as 266.
        assertEquals(400, saved.getLogoWidth());
        assertEquals(266, saved.getLogoHeight());
    }

    /**
     * The files folder of the test's application, writable by both the test and the app.
     */
    private static File activityFiles() {
        return org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
    }
}
