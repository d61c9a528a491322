/*
 * Writes CSV text to a cache file and opens CsvImportActivity with a VIEW intent on its file URI,
 * then checks the stored documents, the toast and the activity started next. Each data row becomes
 * one document: the $TEMPLATEID column picks the template, $DOCUMENTNAME names the document, and
 * the other columns become field values; header names match in either case. A missing name column
 * or an unknown template stores nothing, and a signed-out import is kept as a file while the login
 * screen opens. Deep links are resolved through the manifest to MainActivity: a sign-in link fills
 * the login fields, an addDocument link imports documents given as JSON, and any other link shows
 * the import error toast.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.ui.CsvImportActivity;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** CSV import from a file handed in by an intent; the sign-in and addDocument deep links. */
public class CsvImportTest extends AppTest {

    /**
     * FileWriter without append overwrites import.csv on each call, so every test imports only its
     * own content.
     */
    private CsvImportActivity importCsv(String content) throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "import.csv");
        try (FileWriter writer = new FileWriter(csv)) {
            writer.write(content);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(csv));
        CsvImportActivity activity = Robolectric.buildActivity(CsvImportActivity.class, intent).setup().get();
        // Runs the posted import work so its results can be checked right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Maps each field name to its stored value; if two values share a field name, the later one
     * wins. A document id that is not stored makes queryForId return null here and the loop
     * throws.
     */
    private static Map<String, String> values(int documentId) {
        Map<String, String> values = new HashMap<>();
        for (NFXValue value : NFXDocument.queryForId(documentId).getValues()) {
            values.put(value.getFieldName(), value.getValue());
        }
        return values;
    }

    @Test
    public void importsOneDocumentAndOpensIt() throws Exception {
        NFXTemplate template = template("Delivery");
        // One header row and one data row: one document named "Order 17" with Name "Jane Roe" and
        // Amount "42".
        CsvImportActivity activity = importCsv("$TEMPLATEID,$DOCUMENTNAME,Name,Amount\n"
                + template.getTemplateId() + ",Order 17,Jane Roe,42\n");

        assertEquals(1, NFXDocument.getDocumentList().size());
        NFXDocument document = NFXDocument.getDocumentList().get(0);
        assertEquals("Order 17", NFXDocument.getDocumentName(document.getDocumentId()));
        assertEquals("Jane Roe", values(document.getDocumentId()).get("Name"));
        assertEquals("42", values(document.getDocumentId()).get("Amount"));
        // After the import the new document is opened in DocumentActivity, with its id as an int
        // extra.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals((int) document.getDocumentId(), next.getIntExtra("documentId", 0));
        assertEquals("1 document(s) imported.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void headerColumnsInLowerCaseImport() throws Exception {
        NFXTemplate template = template("Delivery");
        importCsv("$templateid,$documentname,Name\n" + template.getTemplateId() + ",Order 18,Jane Roe\n");
        assertEquals("1 document(s) imported.", ShadowToast.getTextOfLatestToast());
        assertEquals("Jane Roe", values(NFXDocument.getDocumentList().get(0).getDocumentId()).get("Name"));
    }

    @Test
    public void missingHeaderColumnImportsNothing() throws Exception {
        NFXTemplate template = template("Delivery");
        // Without a $DOCUMENTNAME column the whole file is refused before any row is stored.
        importCsv("$TEMPLATEID,Name\n" + template.getTemplateId() + ",Jane Roe\n");
        assertEquals("The header row has no $DOCUMENTNAME column.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, NFXDocument.getDocumentList().size());
    }

    @Test
    public void unknownTemplateImportsNothing() throws Exception {
        template("Delivery");
        // The toast quotes form 1 and document "Lost" from this row, and no document is stored.
        importCsv("$FORMID,$INSTANCENAME,Name\n1,Lost,Jane Roe\n");
        assertEquals("Unknown form 1 for the document Lost.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, NFXDocument.getDocumentList().size());
    }

    @Test
    public void notSignedInTheImportWaitsForTheSignIn() throws Exception {
        NaturalFormsApplication.setIsUserLoggedIn(false);
        // While signed out, the import starts the login screen and leaves csv.txt in the CSV
        // directory for later.
        CsvImportActivity activity = importCsv("$TEMPLATEID,$DOCUMENTNAME\n1,Later\n");
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(new File(net.qualavik.naturalforms.util.FileUtil.getCSVPath(), "csv.txt").exists());
    }

    /** A link opened as the host opens it: it goes to the activity whose manifest filter takes it. */
    private static MainActivity openLink(String link) {
        // The BROWSABLE category makes the intent resolve as a link would; the assertion checks
        // that the manifest routes it to MainActivity before the activity is built directly.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void deepLinks() throws Exception {
        NaturalFormsApplication.setIsUserLoggedIn(false);
        // A sign-in link: the username field holds the lower-cased address, and the server and
        // password are copied as given.
        MainActivity login = openLink("https://naturalforms.example/signin?username=Ann@Mail.Example&password=pw&server=https://127.0.0.1");
        assertEquals("ann@mail.example", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals("https://127.0.0.1", ((EditText) login.findViewById(R.id.server)).getText().toString());
        assertEquals("pw", ((EditText) login.findViewById(R.id.password)).getText().toString());

        NFXTemplate template = template("Delivery");
        // The documents parameter is a URI-encoded JSON array; each object gives the template id,
        // the document name and a map of field values.
        openLink("https://naturalforms.example/app/addDocument?documents="
                + Uri.encode("[{\"id\":" + template.getTemplateId() + ",\"name\":\"Linked\",\"values\":{\"Name\":\"Max\"}}]"));
        NFXDocument document = NFXDocument.getDocumentList().get(0);
        assertEquals("Linked", NFXDocument.getDocumentName(document.getDocumentId()));
        assertEquals("Max", values(document.getDocumentId()).get("Name"));
        assertEquals("1 document(s) imported.", ShadowToast.getTextOfLatestToast());
        // A path other than signin or addDocument is reported as an import error.
        openLink("https://naturalforms.example/app/other");
        assertEquals(login.getString(R.string.import_fileerror_title), ShadowToast.getTextOfLatestToast());
        login = openLink("naturalforms://naturalforms.example"); // no path: an unknown link, then the sign-in
        assertEquals(login.getString(R.string.import_fileerror_title), ShadowToast.getTextOfLatestToast());
        assertEquals(USER, ((EditText) login.findViewById(R.id.username)).getText().toString());
    }
}
