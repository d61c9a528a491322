/*
 * Tests printing from the form screen through CloudPrintStandIn, a local HTTPS print service that
 * is started for each test on a free port. It serves one printer and accepts one token, and it
 * writes each received job as a file into a temporary folder. printWithToken stores a document and
 * its form PDF, gives the device one Google account holding the chosen token, taps Print and picks
 * the account. It then waits for the token dialog to move on, because the token is fetched on
 * another thread. The tests then check either the saved job's PDF text or the 403 error, together
 * with the clearing of the refused token.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import cloudprint.CloudPrintStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;

import net.qualavik.naturalforms.api.CloudPrintManager;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.FormActivity;
import net.qualavik.naturalforms.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Printing a document through the cloud print stand-in (stubs/java/cloudprint) over HTTPS. */
public class PrintTest extends AppTest {
    /**
     * Started in startService and stopped in stopService around each test.
     */
    private CloudPrintStandIn service;
    /**
     * The folder where the service writes each print job it receives, one file per job.
     */
    private Path jobs;
    /**
     * The print flow offers this account in its chooser. Its "cloudprint" token is the one the
     * service checks.
     */
    private final Account account = new Account("tester@gmail.example", "com.google");

    @Before
    public void startService() throws Exception {
        // A new temporary folder for every test, so the file count in each test covers only its
        // own jobs.
        jobs = Files.createTempDirectory("cloudprint-jobs");
        // One printer, id "printer-1" and display name "Office printer"; only "good-token" is
        // accepted.
        service = new CloudPrintStandIn(Map.of("printer-1", "Office printer"), Set.of("good-token"), jobs);
        // Port 0 lets the system choose a free port, and start returns that port for the URL
        // below.
        int port = service.start(0);
        System.setProperty("naturalforms.cloudprint.url", "https://127.0.0.1:" + port);
    }

    @After
    public void stopService() {
        service.stop();
        // The property is cleared so that later tests in the same JVM do not reach a stopped
        // service.
        System.clearProperty("naturalforms.cloudprint.url");
    }

    /** Opens a filled document on a device whose Google account holds the token, taps Print and picks the account. */
    private FormActivity printWithToken(String token) throws Exception {
        NFXTemplate template = template("Inspection");
        // The sample form PDF is stored under the template id in the form PDF folder, where
        // printing looks for the page to fill.
        Files.copy(Path.of("stubs/formsserver-data/templates/101/form.pdf"), Path.of(FileUtil.getFormPdfPath(), template.getTemplateId() + ".pdf"));
        NFXDocument document = document(template, "Site visit");
        // This value is read back later from the printed PDF with pdftotext.
        NFXValue.createValue(document.getDocumentId(), "Name", "Ann Smith");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        shadowOf(accounts).addAccount(account);
        // The token is set for the "cloudprint" token type on the one account that was just added.
        accounts.setAuthToken(account, "cloudprint", token);

        // The casts select the long and int putExtra overloads for the template and document ids.
        Intent open = new Intent().putExtra(FormActivity.TEMPLATE_ID, (long) template.getTemplateId())
                .putExtra(FormActivity.DOCUMENT_ID, (int) document.getDocumentId()).putExtra(FormActivity.DOCUMENT_NAME, "Site visit");
        FormActivity form = Robolectric.buildActivity(FormActivity.class, open).setup().get();
        shadowOf(form).clickMenuItem(R.id.print);
        AlertDialog accountsDialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(accountsDialog).clickOnItem(0); // the one Google account
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper, until a new alert replaces
        // the account chooser.
        for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == accountsDialog; i++) { // token on its own thread
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return form;
    }

    @Test
    public void thePickedPrinterGetsThePdfOfTheDocument() throws Exception {
        printWithToken("good-token");
        ShadowAlertDialog printers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The printer list shows the service's display name, not the printer id.
        assertEquals("Office printer", printers.getItems()[0].toString());
        printers.clickOnItem(0);
        File[] kept = jobs.toFile().listFiles();
        // Polls for up to about 5 s. A missing file or a zero-length file means the job has not
        // been written yet.
        for (int i = 0; i < 500 && (kept.length == 0 || kept[0].length() == 0); i++, kept = jobs.toFile().listFiles()) Thread.sleep(10);
        assertEquals(1, kept.length);
        // The job name ends with the printer id and the document name, with its space turned into
        // an underscore. The part before them is not checked.
        assertTrue(kept[0].getName().endsWith("_printer-1_Site_visit.pdf"));
        // pdftotext from poppler-utils writes the text to standard output when "-" is given as the
        // output file.
        Process text = new ProcessBuilder("pdftotext", kept[0].getPath(), "-").start();
        assertTrue(new String(text.getInputStream().readAllBytes()).contains("Ann Smith"));
        // A direct call with a printer id the service does not know must return false.
        assertFalse("an unknown printer is refused", CloudPrintManager.printFromFile("printer-2", "Site visit", "good-token"));
    }

    @Test
    public void aRefusedTokenShowsTheMessageAndIsCleared() throws Exception {
        // "expired-token" is not in the accepted set, so the service refuses it.
        FormActivity form = printWithToken("expired-token");
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The alert is the unable-to-print text followed by ": (403)", the status the service
        // returned.
        assertTrue(message, message.startsWith(form.getString(R.string.output_unabletoprint_msg) + ": (403)"));
        // The refused token is removed from both places: the preference becomes empty and
        // AccountManager no longer holds it.
        assertEquals("", SharedPreferenceManager.getPreference(R.string.preference_auth_token));
        assertNull(AccountManager.get(form).peekAuthToken(account, "cloudprint"));
        assertEquals(0, jobs.toFile().list().length);
    }
}
