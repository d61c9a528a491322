/*
 * Drives the form screen end to end under Robolectric, using the template and document helpers
 * from AppTest. The page's scripts never run, so open() gets the object registered as
 * documentContextInterface and js() calls its methods by reflection, as the page would. Every test
 * calls open() first, because open() sets the shared template, document, form and page fields.
 * Each test then checks the result in one of three places: the values stored through NFXValue, the
 * last script the WebView evaluated, or the dialogs and activities the form started.
 * copyAllAndPasteAll is the only test that replaces document and form with a second pair.
 */
package net.qualavik.naturalforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

import net.qualavik.naturalforms.database.NFXDataSource;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.ui.DialogActivity;
import net.qualavik.naturalforms.ui.FormActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The form screen. The page's JavaScript does not run here, so its calls into
 * documentContextInterface are made the way the page makes them.
 */
public class FormTest extends AppTest {
    /**
     * Set by open(). copyAllAndPasteAll later points document and form at a second document, so
     * valueOf then reads that one.
     */
    NFXTemplate template;
    NFXDocument document;
    FormActivity form;
    /**
     * The interface object the form registered on its WebView. It is null until open() runs, so
     * js() only works after open().
     */
    Object page;

    /**
     * The steps run in a fixed order. The page layout is loaded before the activity is built, and
     * the interface can only be fetched once setup() has run. The document id goes in as an int
     * extra.
     */
    void open() throws Exception {
        template = template("Inspection");
        document = document(template, "Site 4");
        NFXTemplate.loadPageLayout(template.getTemplateId());
        Intent intent = new Intent().putExtra("templateId", template.getTemplateId())
                .putExtra("documentId", (int) document.getDocumentId()).putExtra("documentName", "Site 4");
        form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        page = shadowWebView().getJavascriptInterface("documentContextInterface");
        // initPages is the call that makes the form push setModelData, setPageData and
        // setValueData to the page. Those are what pagesArePushedAndFieldsSaved reads back.
        js("initPages");
        // Runs main-thread work that was posted after js() had already idled the looper, so the
        // pushed script is in place before a test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ShadowWebView shadowWebView() {
        // The WebView is looked up again on every call, so the helper follows whichever
        // FormActivity is currently in form.
        WebView webView = form.findViewById(R.id.NFSWebViewBase);
        return shadowOf(webView);
    }

    /** A call of the page into documentContextInterface. */
    Object js(String name, Object... args) throws Exception {
        for (Method method : page.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Lets the call go through even when the method or its class is not public.
                method.setAccessible(true);
                Object result = method.invoke(page, args);
                // Drains the main looper, so UI work the call posted (scripts, dialogs) is done
                // before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return result;
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The id the page knows a field by (sent to it with setPageData / setModelData). */
    @SuppressWarnings("unchecked")
    int fieldId(String name) throws Exception {
        // Reads the form's private name-to-id map. A field name absent from the map returns null,
        // and unboxing that null into int throws NullPointerException.
        Field ids = FormActivity.class.getDeclaredField("fieldIds");
        ids.setAccessible(true);
        return ((Map<String, Integer>) ids.get(form)).get(name);
    }

    String valueOf(String field) {
        NFXValue value = NFXValue.queryForName(document.getDocumentId(), field);
        // Returns null when the document has no stored value under that field name.
        return value == null ? null : value.getValue();
    }

    @Test
    public void pagesArePushedAndFieldsSaved() throws Exception {
        open();
        // Each contains check reads the one last-evaluated string, so all three pushes must sit in
        // that single script. The test expects the document made by document() to hold Amount = 5.
        String pushed = shadowWebView().getLastEvaluatedJavascript();
        assertTrue(pushed.contains("setModelData("));
        assertTrue(pushed.contains("setPageData(0"));
        assertTrue(pushed.contains("setValueData([{\"Amount\":\"5\"}])"));

        js("saveFields", fieldId("Name"), "Jane Roe");
        assertEquals("Jane Roe", valueOf("Name"));
        // A second save to the same field must replace the first value, because valueOf reads back
        // a single value by name.
        js("saveFields", fieldId("Name"), "Jane Doe");
        assertEquals("Jane Doe", valueOf("Name"));
    }

    @Test
    public void optionListFromTheDataSource() throws Exception {
        // The data source is created before open(), so the form can see the three-entry Colours
        // list when the field asks for it.
        NFXDataSource colours = new NFXDataSource();
        colours.fromJson(NaturalFormsApplication.objectMapper.readTree(
                "{\"name\":\"Colours\",\"type\":\"list\",\"hash\":\"h\",\"values\":[\"Red\",\"Green\",\"Blue\"]}"));
        NFXDataSource.create(colours);
        open();

        // Passes the field's id and its current value, Green. The form should start DialogActivity
        // for a result.
        js("customSelectMenu", fieldId("Colour"), "Green");
        ShadowActivity shadow = shadowOf(form);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        assertEquals(DialogActivity.class.getName(), request.intent.getComponent().getClassName());
        // Robolectric does not start the requested activity, so the test builds the dialog itself
        // from the captured intent.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, request.intent).setup().get();
        ListView options = dialog.findViewById(R.id.listView1);
        assertEquals(3, options.getAdapter().getCount());
        // Clicks position 2 of Red, Green, Blue (0, 1, 2), which picks Blue.
        options.performItemClick(null, 2, 2);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());

        // Gives the dialog's result back to the form. The form then sends populateOptionListValue
        // with the field id and Blue to the page.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowWebView().getLastEvaluatedJavascript().contains("populateOptionListValue('" + fieldId("Colour") + "','Blue')"));
    }

    @Test
    public void mandatoryCheckListsTheErrorsAndBlocksClosing() throws Exception {
        open();
        // Marks Name as mandatory with the message key ValueMandatoryMessage; the two empty
        // strings fill the remaining arguments. Review and submit then opens the error dialog.
        js("validateMandatoryFieldsFromBE", fieldId("Name"), "ValueMandatoryMessage", "", "");
        form.optionsItemSelected(R.id.review_and_submit);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog errors = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.view.ViewGroup rows = errors.findViewById(R.id.errorFields);
        StringBuilder listed = new StringBuilder();
        // Each row is built as field-name text plus validation text, ending in '|'. The expected
        // entry therefore reads "Name:" followed by the blank-value message. The same list also
        // carries the photo-count entry.
        for (int i = 0; i < rows.getChildCount(); i++) {
            listed.append(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.errorFieldName)).getText())
                    .append(((android.widget.TextView) rows.getChildAt(i).findViewById(R.id.errorFieldValidation)).getText()).append('|');
        }
        assertTrue(listed.toString(), listed.toString().contains("Name:" + form.getString(R.string.value_cannotbeblank_msg) + "|"));
        assertTrue(listed.toString(), listed.toString().contains("1 photo attachment(s) missing"));
        // The validation errors keep the document from being closed.
        assertTrue(!NFXDocument.queryForId(document.getDocumentId()).isClosed());
    }

    @Test
    public void dateAndTimePickersAndFormatting() throws Exception {
        open();
        // The empty last argument means the field has no current value.
        js("datePicker", "dd-MMM-yyyy", fieldId("Name"), "");
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 2 is March. The chosen date shows as
        // 15-Mar-2024 in the dd-MMM-yyyy pattern.
        picker.getDatePicker().updateDate(2024, 2, 15);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowWebView().getLastEvaluatedJavascript(),
                shadowWebView().getLastEvaluatedJavascript().contains("showData('" + fieldId("Name") + "','15-Mar-2024', 'dd-MMM-yyyy')"));

        // The page's pattern "dddd, MMMM d, yyyy" is expected to come back with the weekday and
        // month both abbreviated.
        assertEquals("Fri, Mar 15, 2024", js("formatDate", "15-Mar-2024", "dddd, MMMM d, yyyy"));

        js("timePicker", "hh:mm a", fieldId("Name"), "");
        android.app.TimePickerDialog clock = (android.app.TimePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // 14:30 in hh:mm a becomes 02:30 PM.
        clock.updateTime(14, 30);
        clock.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowWebView().getLastEvaluatedJavascript(),
                shadowWebView().getLastEvaluatedJavascript().contains("showData('" + fieldId("Name") + "','02:30 PM', 'hh:mm a')"));

        // With "true", 1234.5 is formatted to the pattern as 1,234.50. With "false", 1,234.50 goes
        // back to the plain 1234.5. Text that is not a number returns the word Error.
        assertEquals("1,234.50", js("numberFormatter", "#,##0.00", "1234.5", "true", ""));
        assertEquals("1234.5", js("numberFormatter", "#,##0.00", "1,234.50", "false", ""));
        assertEquals("1234", js("convertToEnglishFormat", "1,234", "#,##0"));
        assertEquals("Error", js("numberFormatter", "#,##0.00", "twelve", "true", ""));
    }

    @Test
    public void locationStampOfALocationAwareField() throws Exception {
        // The provider, the permission and the fix are all prepared before open(), so the form can
        // register for updates as it starts.
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(51.5);
        here.setLongitude(-0.12);
        here.setTime(System.currentTimeMillis());
        android.location.LocationManager manager = (android.location.LocationManager) org.robolectric.RuntimeEnvironment
                .getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        open();
        // Waits at most 250 × 20 ms, about 5 s, for a listener to appear. simulateLocation only
        // reaches listeners already registered.
        for (int i = 0; i < 250 && shadowOf(manager).getLocationUpdateListeners().isEmpty(); i++) {
            Thread.sleep(20); // the form asks for updates on its own location thread
        }
        shadowOf(manager).simulateLocation(here);

        // Name is saved first so that there is a stored value whose metadata setLocation can
        // stamp.
        js("saveFields", fieldId("Name"), "Jane");
        js("setLocation", fieldId("Name"));
        com.fasterxml.jackson.databind.JsonNode stamp = NFXValue.queryForName(document.getDocumentId(), "Name").getMetadata();
        // The coordinates are compared as text, so 51.5 and -0.12 must be stored without extra
        // digits.
        assertEquals("51.5", stamp.get("Latitude").asText());
        assertEquals("-0.12", stamp.get("Longitude").asText());
        assertNotNull(stamp.get("TimeStamp"));
    }

    @Test
    public void copyAllAndPasteAll() throws Exception {
        open();
        js("saveFields", fieldId("Name"), "Copied name");
        // The copied values must outlive this activity, because paste runs in a new FormActivity.
        form.optionsItemSelected(R.id.copy);
        NFXDocument first = document;

        document = document(template, "Site 5");
        Intent intent = new Intent().putExtra("templateId", template.getTemplateId())
                .putExtra("documentId", (int) document.getDocumentId()).putExtra("documentName", "Site 5");
        form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
        // Paste goes into Site 5. valueOf now reads the new document, and the last assert checks
        // it is a different document from the first.
        form.optionsItemSelected(R.id.paste);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Copied name", valueOf("Name"));
        assertTrue(first.getDocumentId() != (int) document.getDocumentId());
    }

    @Test
    public void signatureDrawnOnTheInkPadIsStored() throws Exception {
        open();
        // Opens the ink pad for the Signature field at 200 × 60.
        js("captureSignature", fieldId("Signature"), 200, 60);
        com.zensatro.aileronim.AileronIM pad = form.findViewById(R.id.aileronim);
        assertEquals(android.view.View.VISIBLE, pad.getVisibility());
        // Four points sent as DOWN, MOVE, MOVE, UP make exactly one stroke.
        InkTest.drag(pad.findViewById(R.id.inkCaptureView), new float[][]{{30, 30}, {60, 40}, {90, 35}, {120, 45}});
        assertEquals(1, pad.getStrokes().size());

        // The home button hides the pad and stores its strokes under Signature. It then sends
        // annotate for the sign_ element to the page.
        pad.findViewById(R.id.homeButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Either GONE or INVISIBLE counts as hidden.
        assertEquals(android.view.View.GONE == pad.getVisibility() || android.view.View.INVISIBLE == pad.getVisibility(), true);
        assertEquals(1, NFXValue.getValueStrokesList(document.getDocumentId(), "Signature").size());
        assertTrue(shadowWebView().getLastEvaluatedJavascript().contains("annotate('sign_" + fieldId("Signature") + "','"));
    }

    @Test
    public void renameFromTheFormMenu() throws Exception {
        open();
        form.optionsItemSelected(R.id.rename);
        android.app.AlertDialog rename = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) rename.findViewById(R.id.formname_edit)).setText("Site 4 (east)");
        // A positive click must store the new name and also set the activity title.
        rename.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Site 4 (east)", NFXDocument.getDocumentName(document.getDocumentId()));
        assertEquals("Site 4 (east)", form.getTitle().toString());
    }

    @Test
    public void aSubmitErrorIsShownAndTheFormStaysOpen() throws Exception {
        open();
        // Builds a submit result that already carries an error and hands it to the form as if it
        // came back from a request. The form should show that text in an alert and not finish.
        net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit failed =
                new net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit(java.util.Collections.singletonList(document.getDocumentId()));
        failed.setError("The server refused the document.");
        form.postSubmitRequest(failed);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The server refused the document.",
                shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString());
        assertTrue(!form.isFinishing());
    }
}
