/*
 * Shows one saved form document in an NFWebViewBase page and keeps it in step with the local
 * database. onCreate reads the template and document ids from the intent and wires up the web
 * view. The page script then calls back through DocumentContextInterface, and its initPages starts
 * pageLoading, which pushes model, value, layout and image data into the page as javascript:
 * calls. Field edits and pad signatures are written through NFXValue, and annotations come back
 * from AnnotationActivity as images to draw. Validation messages reported by the script collect in
 * two sorted maps that drive the check icon, the messages dialog and the close or submit flow.
 */
package net.qualavik.naturalforms.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.ForeignCollection;
import com.solvalio.android.pdfViewer.fonts.StandardFontTF;
import com.zensatro.aileronim.AileronIM;
import com.zensatro.aileronim.OnExitClickListener;
import com.zensatro.aileronim.RProvider;
import com.zensatro.msat.common.VOStroke;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXApi;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXPersonalization;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXTemplatePage;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.nfRequest.nfSubmit.model.requests.SubmitRequest;
import net.qualavik.naturalforms.nfWebView.NFWebViewBase;
import net.qualavik.naturalforms.service.ParcelableStrokes;
import net.qualavik.naturalforms.service.PdfReader;
import net.qualavik.naturalforms.service.PdfWriter;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.DateUtil;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.ImageUtil;
import net.qualavik.naturalforms.util.LocationResult;
import net.qualavik.naturalforms.util.LocationUtil;
import net.qualavik.naturalforms.util.NetworkUtil;

/**
 * Implements OnExitClickListener so the exit button of the AileronIM pad lands in onExitClick,
 * which stores and draws the strokes. fieldIds and fieldNames stay empty until pageLoading has
 * called loadPage, so id and name lookups depend on that run.
 */
public class FormActivity extends NaturalFormsActivity implements OnExitClickListener {
    /**
     * Keys of the per-message row maps that storeMessage and its callers build and the messages
     * dialog reads back; FIELD_VALUE is also the extra name read from the option-list result in
     * onActivityResult.
     */
    private static final String FIELD_DISPLAY_NAME = "fieldDisplayName";
    private static final String FIELD_DATA_TYPE = "fieldDataType";
    private static final String FIELD_VALUE = "fieldValue";
    private static final String FIELD_NAME = "fieldName";
    private static final String FIELD_VALIDATION_MESSAGE = "validationMessage";

    /**
     * Request codes told apart in onActivityResult: ANNOTATE_REQUEST for AnnotationActivity
     * results, OPTIONLIST_REQUEST for a value picked in DialogActivity.
     */
    public static final int ANNOTATE_REQUEST = 4152;
    public static final int OPTIONLIST_REQUEST = 4590;

    /**
     * Return values of validatingFields. Errors outrank warnings, so ERROR_MESSAGES comes back
     * whenever any error entry exists, whatever the warnings.
     */
    private static final int WARNING_MESSAGES = 1;
    private static final int ERROR_MESSAGES = 2;
    private static final int NO_WARNING_ERROR_MESSAGES = 0;

    /**
     * Proceed modes passed to displayErrorWarningDialog and handleProceedOption: NO_PROCEED_BUTTON
     * gives the messages dialog only a return button, the other two add a button that closes or
     * submits the document.
     */
    private static final int NO_PROCEED_BUTTON = 0;
    private static final int CLOSE_PROCEED_BUTTON = 1;
    private static final int SUBMIT_PROCEED_BUTTON = 2;

    /**
     * Intent extra keys; onCreate reads all three, and showAttachments and the annotation intents
     * pass the template and document ids on.
     */
    public static final String DOCUMENT_ID = "documentId";
    public static final String DOCUMENT_NAME = "documentName";
    public static final String TEMPLATE_ID = "templateId";

    /**
     * Token type asked of AccountManager in gotAccount when printing.
     */
    private static final String AUTH_TOKEN_TYPE = "cloudprint";

    private AlertDialog formFieldsDialog;
    private AlertDialog tableOfContentsDialog;

    String orientation;
    PageListAdapter pageListAdapter;
    /**
     * True while the signature pad is open; saveSignature, saveOrDismissSignature and the layout
     * listener read it before acting.
     */
    boolean isSignature = false;
    /**
     * Button last pressed on the time picker; mTimeSetListener writes a time only while this
     * equals BUTTON_POSITIVE.
     */
    int timePickerSelectedButton;

    private NFWebViewBase nfWebViewBase;
    private AileronIM aileronIM;

    /**
     * Index of the page whose fields are listed. changePageIndicator and the page list arrow set
     * it; buildFormfields, getFormFields, annotateImage and displayGraphicsImage read it.
     */
    private Integer pageId;
    public int noOfPages;
    private String selectedFormFieldName;
    Toast toast;

    private Long templateId;
    private NFXTemplate currentTemplate;
    private Integer documentId;
    private NFXDocument currentDocument;
    private String documentName;
    /**
     * Static, so it is shared by every instance of this activity. Holds the page whose indicator
     * button is highlighted, and is compared with a target page to decide whether the page script
     * must switch pages first.
     */
    public static int previousSelectedPageIndicator;
    FrameLayout pageIndicatorBar;
    private FormActivity thisActivity;
    private String strInEnterprise;
    private DatePickerDialog datepickerDialog;
    private TimePickerDialog timepickerDialog;

    private Handler mHandler = new Handler();
    InputMethodManager inputMethodManager;

    /**
     * Id of the field that the current picker, pad or annotation belongs to; 0 means none, and
     * onActivityResult, onExitClick and saveSignature put it back to 0 when they finish.
     */
    int currentSelectedIdFormFieldId;
    String currentSelectedIdFormFieldValue;
    String currentSelectedMask;
    /**
     * Strokes per field name, handed to AnnotationActivity through ParcelableStrokes so an
     * annotation reopens with its earlier strokes; onExitClick empties it.
     */
    private HashMap<String, List<VOStroke>> strokes = new HashMap<String, List<VOStroke>>();
    /**
     * nfWebViewBaseHeight is the web view height recorded at the end of pageLoading. Opening the
     * pad shrinks the web view by signatureHeight, and a non-zero signatureHeight tells
     * hideSignature there is a layout to restore.
     */
    private int nfWebViewBaseHeight = 0, signatureHeight = 0;
    private int currentFieldWidth, currentFieldHeight;
    /**
     * Template model fields by field name, each a map of attributes such as name, displayName,
     * isMandatory and maxLength. It is empty until pageLoading replaces it, so getModelValue
     * returns "" before that.
     */
    private HashMap<String, HashMap<String, String>> modelFields = new HashMap<String, HashMap<String, String>>();
    /**
     * Values by field name with newlines already turned into <br />; getJsonFieldValueData and
     * saveFields fill it and getFieldValueById reads it.
     */
    private HashMap<String, String> fieldValues = new HashMap<String, String>();
    /**
     * fieldType and fieldNames map a control's field id to its type and field name; fieldIds maps
     * a field name to the id of its first unlinked control. loadPage fills all three.
     */
    private HashMap<Integer, String> fieldType = new HashMap<Integer, String>();
    private HashMap<Integer, String> fieldNames = new HashMap<Integer, String>();
    private HashMap<String, Integer> fieldIds = new HashMap<String, Integer>();
    /**
     * isSubmitEnabled is switched by the page script through enableSubmit and disableSubmit, and
     * onPrepareOptionsMenu uses it to enable or disable the check item.
     */
    private boolean isKeyPadForced, isSubmitEnabled = false;
    /**
     * Messages by field name, then by message text, each pointing at the row map shown in the
     * messages dialog. A TreeMap keeps fields in name order in that dialog. Synthetic keys such as
     * RequiredPhotoAttachmentsError hold attachment messages next to real field names.
     */
    private TreeMap<String, HashMap<String, HashMap<String, String>>> isMandatoryFieldsErrorsMap;
    private TreeMap<String, HashMap<String, HashMap<String, String>>> isMandatoryFieldsWarningsMap;
    /**
     * Largest web view height seen at the current width; the layout listener treats any smaller
     * height as the soft keyboard being up.
     */
    private int activityRootViewHeight = 0;
    private int activityRootViewWidth = 0;
    /**
     * Row id to message map for the rows of the last messages dialog, one map per section, because
     * both sections number their rows from 0.
     */
    private HashMap<Integer, HashMap<String, String>> displayedErrorsList = new HashMap<Integer, HashMap<String, String>>();
    private HashMap<Integer, HashMap<String, String>> displayedWarningsList = new HashMap<Integer, HashMap<String, String>>();
    private AlertDialog reviewAndSubmitMenuDialog;
    /**
     * Paths of the page images sent to setPageImages; each pageLoading run empties and refills it.
     */
    private ArrayNode imagesJA = NaturalFormsApplication.objectMapper.createArrayNode();
    private Activity webViewActivity = null;
    /**
     * Size of the last page given to loadPage. pageLoading sends page layouts only while
     * formPageWidth is still 0, and the signature drawing divides it by the field width.
     */
    private float formPageWidth = 0, formPageHeight = 0;
    /**
     * Last known position; the location callback stores 0.0 for both when it gets no location.
     * gettingCurrentLocation is volatile because the callback clears it while setLocation polls it
     * from the web view's bridge thread.
     */
    private Double currentLatitude = null, currentLongitude = null;
    private volatile boolean gettingCurrentLocation = false;

    // receives rendered page images and hands them to the web view
    private Handler pdfImageHandler = new Handler() {
        // A message without pdfComplete set reports one finished page. Its index and size go to
        // the page script, with the image path built the same way pageLoading builds imagesJA:
        // folder + templateId + "/" + index + ".png".
        @Override
        public void handleMessage(Message msg) {
            if (!msg.getData().getBoolean("pdfComplete")) {
                int pageComplete = msg.getData().getInt("pageComplete");
                float pageWidth = msg.getData().getFloat("formPageWidth");
                float pageHeight = msg.getData().getFloat("formPageHeight");
                if (nfWebViewBase != null) {
                    // Clears the cache so the page does not reuse a cached copy of an image
                    // rendered again under the same path.
                    nfWebViewBase.clearCache(true);
                }
                // The two sizes are floats passed through %s, so they reach the script as Java
                // float text, for example 612.0.
                String js = String.format("javascript:setPageImage('%s', '%d','%s','%s')",
                        FileUtil.getFormImageFolderPath() + String.valueOf(templateId) + "/" + pageComplete
                                + ".png", pageComplete, pageWidth, pageHeight);
                nfWebViewBase.loadUrl(null, js);
            }
        }
    };

    /**
     * Reads the template and document from the intent extras, builds one indicator button per
     * page, and wires up the web view, the pad and keyboard tracking. Any exception during setup
     * shows its message in an alert, and the rest of setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // Starts the location request now; setLocation waits for it while
            // gettingCurrentLocation is still true.
            getCurrentLocation();
            webViewActivity = this;
            // Some stuff to do only once when the activity is created
            thisActivity = this;
            RProvider.setInstance(R.class);
            // Resets flags that other screens may leave set: not paused, no popup open, and
            // further down no dialog activity active, which customSelectMenu and the picker checks
            // read.
            SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);
            SharedPreferenceManager.setPreference(R.string.preference_popup_open, "false");
            templateId = getIntent().getExtras().getLong(TEMPLATE_ID);
            currentTemplate = NFXTemplate.queryForId(templateId);
            documentId = getIntent().getExtras().getInt(DOCUMENT_ID);
            currentDocument = NFXDocument.queryForId(documentId);
            documentName = getIntent().getExtras().getString(DOCUMENT_NAME);

            strInEnterprise = SharedPreferenceManager.getPreference(R.string.preference_in_enterprise_mode);
            SharedPreferenceManager.setPreference(R.string.preference_dialog_activity_active, false);
            // Removes the WebView's own database files before the page loads.
            deleteDatabase("webview.db");
            deleteDatabase("webviewCache.db");
            isSignature = false;
            // Fresh message maps for this activity; resetErrorMessage with no usable field name
            // also replaces them.
            isMandatoryFieldsErrorsMap = new TreeMap<String, HashMap<String, HashMap<String, String>>>();
            isMandatoryFieldsWarningsMap = new TreeMap<String, HashMap<String, HashMap<String, String>>>();

            //change activity title dynamically
            setTitle(documentName);
            setContentView(R.layout.forms);
            // no of Pages
            noOfPages = currentTemplate.getTemplatePages().size();
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Initialise the web view.
            nfWebViewBase = (NFWebViewBase) this.findViewById(R.id.NFSWebViewBase);
            nfWebViewBase.setWebViewActivity(this);
            nfWebViewBase.addJavascriptInterface(new DocumentContextInterface(), "documentContextInterface");
            // initialization
            ObjectNode json = NaturalFormsApplication.objectMapper.createObjectNode();
            json.put(NFWebViewBase.TEMPLATE_ID, templateId);
            json.put(NFWebViewBase.CONTEXT_NAME, NFWebViewBase.CONTEXT_DOCUMENT);

            nfWebViewBase.init(json);

            pageIndicatorBar = (FrameLayout) this.findViewById(R.id.viewMultiplePage);
            LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.imageLayout);
            pageId = 0;
            // Each indicator button's id is its page index, which changePageIndicator relies on
            // when it finds buttons with findViewById(position).
            for (int index = 0; index < noOfPages; index++) {
                Button pageButton = new Button(this);
                pageButton.setId(index);
                pageButton.setBackgroundResource(R.drawable.pagination_circle);
                pageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Blurs the focused page element and commits any open signature before
                        // moving. Pressing the indicator of the page already shown only redisplays
                        // the page number.
                        nfWebViewBase.loadUrl(null, "javascript:document.activeElement.blur();");
                        int currentPosition = v.getId();
                        saveOrDismissSignature();
                        if (previousSelectedPageIndicator != currentPosition) {
                            new pageLoadingIndicator().execute(currentPosition);
                        } else
                            nfWebViewBase.loadUrl(null, "javascript:showPageNumber('" + currentPosition + "')");
                    }
                });
                linearLayout.addView(pageButton);
            }
            // Any touch on the page commits an open signature; returning false lets the web view
            // still handle the touch.
            nfWebViewBase.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    saveSignature();
                    return false;
                }
            });


            final RelativeLayout rel_help_guide = (RelativeLayout) this.findViewById(R.id.relative_form_helpguide);
            rel_help_guide.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    rel_help_guide.setVisibility(View.GONE);
                }
            });

            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            int device_mode = windowManager.getDefaultDisplay().getRotation();
            if (device_mode == Surface.ROTATION_90 || device_mode == Surface.ROTATION_270)
                orientation = "PORTRAIT";
            else
                orientation = "LANDSCAPE";

            // for keyboard appearing
            final View activityRootView = getWindow().getDecorView().findViewById(R.id.NFSWebViewBase);
            // Keeps the largest height seen at the current width. Example: at width 800 the view
            // first measures 1200; the keyboard shrinks it to 700, below 1200, so the page bar
            // hides; back at 1200 the bar shows again unless the pad is open. A width change, as
            // on rotation, restarts the maximum.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (activityRootView.getWidth() != activityRootViewWidth) // width changed, we are recomputing stuff
                        activityRootViewHeight = 0;
                    activityRootViewWidth = activityRootView.getWidth();
                    if (activityRootView.getHeight() > activityRootViewHeight)
                        activityRootViewHeight = activityRootView.getHeight();
                    if (activityRootViewHeight > activityRootView.getHeight())
                        pageIndicatorBar.setVisibility(View.GONE);
                    else if (!isSignature)
                        pageIndicatorBar.setVisibility(View.VISIBLE);
                }
            });
            aileronIM = (AileronIM) this.findViewById(R.id.aileronim);

            // Clears only the strokes on the pad; nothing is stored until the pad is exited or
            // saveSignature runs.
            Button clearButton = (Button) this.findViewById(R.id.clearButton);
            clearButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    aileronIM.setStrokes(null);
                }
            });
            // Starts with the pad hidden; signatureHeight is still 0 here, so only the pad is
            // dismissed.
            hideSignature();

            aileronIM.setOnExitClickListener(this);
        } catch (Exception e) {
            // Any failure during setup lands here and leaves the remaining setup steps undone.
            buildAlertMessagePopup(e.getMessage());
        }
    }

    /**
     * Sets gettingCurrentLocation, then asks LocationUtil for a position. The callback stores the
     * coordinates, or 0.0 for both when the location is null, and then clears the flag. Called
     * from onCreate and from the page through getLocation.
     */
    public void getCurrentLocation() {
        gettingCurrentLocation = true;
        LocationResult locationResult = new LocationResult() {
            @Override
            public void gotLocation(Location location) {
                if (location != null) {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                } else {
                    currentLatitude = 0.0;
                    currentLongitude = 0.0;
                }
                gettingCurrentLocation = false;
            }
        };
        LocationUtil myLocation = new LocationUtil();
        myLocation.getLocation(this, locationResult);
    }

    /**
     * Stops loading page layouts, destroys the web view, closes the printer dialog if it is
     * showing, calls checkOpenDocument(null) on the background request object, and deletes the PDF
     * at the path that SharePdfTask shares for this document name.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        NFXTemplate.stopLoadPageLayout();
        if (nfWebViewBase != null) {
            nfWebViewBase.destroy();
        }
        if (selectPrinterDialogue != null && selectPrinterDialogue.isShowing()) {
            selectPrinterDialogue.dismiss();
        }
        NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(webViewActivity, "background");
        if (nfRequestBackground != null) {
            nfRequestBackground.checkOpenDocument(null);
        }

        File file = new File(FileUtil.getEmailPdfPath() + "/" + documentName + ".pdf");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Cancels the page toast and commits or hides the pad before pausing; a keyboard that was
     * forced open is toggled shut.
     */
    @Override
    protected void onPause() {
        if (toast != null) {
            toast.cancel();
        }
        saveOrDismissSignature();
        if (isKeyPadForced && inputMethodManager != null && inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
            isKeyPadForced = false;
        }
        super.onPause();
    }

    /**
     * Toggles the help overlay after hiding the keyboard. Showing it records
     * preference_help_guide_display_form as "true", which keeps displayGuide from showing it by
     * itself again.
     */
    @Override
    protected void showGuideDisplay() {
        RelativeLayout rel_help_guide = (RelativeLayout) this.findViewById(R.id.relative_form_helpguide);
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(rel_help_guide.getWindowToken(), 0);

        if (rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE) {
            rel_help_guide.setVisibility(View.GONE);

        } else {
            rel_help_guide.setVisibility(View.VISIBLE);
            SharedPreferenceManager.setPreference(R.string.preference_help_guide_display_form, "true");
        }

    }


    /**
     * Tells the page script the new orientation, 'true' for portrait and 'false' for landscape,
     * and then commits or hides any open pad.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        activityRootViewHeight = 0; // as the observer is not unregistered, we have to recompute its value
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = "LANDSCAPE";
            nfWebViewBase.loadUrl(null,
                    "javascript:onOrientationChange(\'false\')");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = "PORTRAIT";
            nfWebViewBase.loadUrl(null,
                    "javascript:onOrientationChange(\'true\')");
        }
        saveOrDismissSignature();
    }

    /**
     * Rebuilds the menu so onPrepareOptionsMenu recomputes the check and attachment icons after
     * other screens, and starts with the pad closed.
     */
    @Override
    public void onResume() {
        super.onResume();
        invalidateOptionsMenu();
        hideSignature();
        isSignature = false;
    }

    /**
     * Blurs the focused page element before leaving, and hides the help overlay if it was showing.
     */
    @Override
    public void onBackPressed() {
        nfWebViewBase.loadUrl(null, "javascript:document.activeElement.blur();");
        super.onBackPressed();
        RelativeLayout rel_help_guide = (RelativeLayout) this.findViewById(R.id.relative_form_helpguide);
        if (rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE) {
            rel_help_guide.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless the template has attachments or a Photo or Location supplemental flag,
     * the same test that greys out the attachment icon in onCreateOptionsMenu. Otherwise opens
     * AttachmentsActivity for this template and document.
     */
    protected void showAttachments() {
        if (!currentTemplate.hasAttachments() && !currentTemplate.getSupplementalFlag("Photo") && !currentTemplate.getSupplementalFlag("Location"))
            return;

        RelativeLayout rel_help_guide = (RelativeLayout) this.findViewById(R.id.relative_form_helpguide);
        if (rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE) {
            rel_help_guide.setVisibility(View.GONE);
        }

        Intent intent = new Intent(getApplicationContext(), AttachmentsActivity.class);
        intent.putExtra(TEMPLATE_ID, templateId);
        intent.putExtra(DOCUMENT_ID, documentId);
        startActivity(intent);
    }

    /**
     * Collects JavaScript calls and sends them in one loadUrl at the end. When a field is
     * selected, the first call clears that field's highlight.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> js = new ArrayList<String>();
        if (currentSelectedIdFormFieldId != 0)
            js.add("javascript:document.getElementById('" + currentSelectedIdFormFieldId
                    + "').style.background='' ");
        if (requestCode == ANNOTATE_REQUEST) {
            // Both changed and unchanged annotation results redraw the field from the base PNG
            // kept in preference_basepng; only a change (RESULT_FIRST_USER) triggers the
            // location-aware check. The strokes move from the static ParcelableStrokes holder into
            // the strokes map, and the holder is cleared.
            if (resultCode == RESULT_FIRST_USER || resultCode == AnnotationActivity.RESULT_UNCHANGED) {
                SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
                if (currentSelectedIdFormFieldId != 0) {
                    String currentSelectedIdFormFieldName = getModelValue(currentSelectedIdFormFieldId, "name");
                    strokes.put(currentSelectedIdFormFieldName, ParcelableStrokes.getStrokes());
                    ParcelableStrokes.setStrokes(null);
                    String basePng = SharedPreferenceManager.getPreference(R.string.preference_basepng);
                    // Newlines are removed because the image data is placed inside a single-quoted
                    // JavaScript string.
                    js.add("javascript:annotate('" + currentSelectedIdFormFieldId + "','"
                            + basePng.replaceAll("\n", "") + "')");

                    if (resultCode == RESULT_FIRST_USER)
                        js.add("javascript:checkSetLocationAware('graphics_" + currentSelectedIdFormFieldId + "', '');");
                }
                hideSignature();
                currentSelectedIdFormFieldId = 0;
            }
        } else if (requestCode == OPTIONLIST_REQUEST) {
            if (resultCode == RESULT_OK) {
                SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
                String fieldName = data.getStringExtra("fieldName");
                String optionValue = data.getStringExtra(FIELD_VALUE);
                // The picked option goes to the control found through fieldIds. Single quotes
                // become &#39; so a value such as Rock 'n' Roll cannot end the JavaScript string
                // early.
                js.add("javascript:populateOptionListValue('" + String.valueOf(fieldIds.get(fieldName)) + "','" + optionValue.replaceAll("'", "&#39;") + "')");
            }
        }
        if (js.size() > 0)
            nfWebViewBase.loadUrl(js, null);
    }

    /**
     * Rebuilds the menu on each start so the check icon is recomputed.
     */
    @Override
    protected void onStart() {
        super.onStart();
        invalidateOptionsMenu();
    }

    /**
     * Serializes the document's copied-field map to Copiedfields.txt in the copied-fields cache
     * folder, replacing any earlier copy; pasteAll reads the same file. Failures are only printed.
     */
    protected void copyAll() {
        try {
            HashMap<String, String> fieldList = currentDocument.getCopiedFields();
            FileOutputStream fileOutputStream = new FileOutputStream(FileUtil.getCopiedFieldsCacheDataPath() + "/Copiedfields.txt");
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(fieldList);
            objectOutputStream.close();
            fileOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the map that copyAll wrote and, inside one database transaction, writes the copied
     * values for the field names this template has, skipping the others, then reruns pageLoading
     * to repaint the page. A missing file or failed read ends in the catch with nothing written.
     * Submit stays disabled until the page script enables it again.
     */
    @SuppressWarnings("unchecked")
    protected void pasteAll() {
        try {
            isSubmitEnabled = false;
            FileInputStream fileInputStream = new FileInputStream(FileUtil.getCopiedFieldsCacheDataPath() + "/Copiedfields.txt");
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            HashMap<String, String> copiedFieldMap = (HashMap<String, String>) objectInputStream.readObject();
            objectInputStream.close();
            fileInputStream.close();

            if (copiedFieldMap.size() > 0) {
                // all values are written in a single transaction
                SQLiteDatabase db = NaturalFormsApplication.getHelper().getWritableDatabase();
                db.beginTransaction();
                for (String fieldName : currentTemplate.getFieldNames()) {
                    if (copiedFieldMap.containsKey(fieldName)) {
                        String value = copiedFieldMap.get(fieldName);
                        NFXValue.createValue(documentId, fieldName, value);
                    }
                }
                db.setTransactionSuccessful();
                db.endTransaction();
                new pageLoading().execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the help overlay by itself until it has been shown once; showGuideDisplay records that
     * through the preference.
     */
    protected void displayGuide() {
        String helpGuide = SharedPreferenceManager.getPreference(R.string.preference_help_guide_display_form);
        if (!(helpGuide != null && helpGuide.equals("true")))
            showGuideDisplay();
    }

    /**
     * Needs a connection; SharePdfTask writes and shares the PDF.
     */
    protected void sendMail() {
        if (!NetworkUtil.isOnline(getApplicationContext())) {
            showNetworkError();
        } else {
            new SharePdfTask().execute(documentId);
        }
    }

    /**
     * Prints through SelectPrinterTask when a stored auth token exists. Otherwise it lists the
     * device's com.google accounts; the one picked goes to gotAccount, which fetches a token and
     * calls print again.
     */
    protected void print() {
        if (!NetworkUtil.isOnline(getApplicationContext())) {
            showNetworkError();
        } else {
            String authToken = SharedPreferenceManager.getPreference(R.string.preference_auth_token);
            if (authToken != null && !SharedPreferenceManager.getPreference(R.string.preference_auth_token).equals("")) {
                new SelectPrinterTask().execute(documentId);
            } else {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(getResources().getString(R.string.print_dialog_accounts_title_google));
                dialogBuilder.setCancelable(true);

                final AccountManager manager = AccountManager.get(this);
                final Account[] accounts = manager.getAccountsByType("com.google");
                final int accountSize = accounts.length;

                String[] names = new String[accountSize];
                for (int i = 0; i < accountSize; i++) {
                    names[i] = accounts[i].name;
                }

                dialogBuilder.setItems(names, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        gotAccount(manager, accounts[which]);
                    }
                });

                dialogBuilder.setNegativeButton(getResources().getString(R.string.action_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {

                    }
                });
                final AlertDialog alert = dialogBuilder.create();
                alert.show();
            }
        }
    }

    /**
     * Records the page size in formPageWidth and formPageHeight, registers each control's type and
     * field name by field id, and gives fieldIds the first unlinked control seen for each name;
     * linked controls and later duplicates keep the earlier id. Returns the page's layout JSON for
     * setPageData.
     */
    private JsonNode loadPage(int pageId) {
        NFXTemplate.Page page = NFXTemplate.getPage(pageId);
        formPageWidth = page.getWidth();
        formPageHeight = page.getHeight();
        ArrayList<NFXTemplate.Control> pageControlList = page.getControls();
        for (int index = 0; index < page.getControls().size(); index++) {
            NFXTemplate.Control control = pageControlList.get(index);
            NFXTemplatePage.PageControlLayout pageControlLayout = control.getPageControlLayout();
            fieldType.put(control.getFieldId(), pageControlLayout.getType());
            fieldNames.put(control.getFieldId(), pageControlLayout.getFieldName());
            if (!pageControlLayout.getIsLinked() && !fieldIds.containsKey(pageControlLayout.getFieldName()))
                fieldIds.put(pageControlLayout.getFieldName(), control.getFieldId());
        }
        return page.getLoadedPageLayoutJO();
    }

    /**
     * Changes an attribute only for a field the model already has; an unknown id does nothing.
     */
    private void putModelValue(int fieldId, String key, String value) {
        String field = fieldNames.get(fieldId);
        if (modelFields.containsKey(field))
            modelFields.get(field).put(key, value);
    }

    /**
     * Resolves the id to a field name through fieldNames first, so an id that loadPage has not
     * registered gives "".
     */
    private String getModelValue(int fieldId, String key) {
        return getModelValue(fieldNames.get(fieldId), key);
    }

    /**
     * Returns "" for a field not in the model, and null for a known field that lacks the key.
     */
    private String getModelValue(String fieldName, String key) {
        if (modelFields.containsKey(fieldName))
            return modelFields.get(fieldName).get(key);
        else
            return "";
    }

    /**
     * Builds the argument for setValueData: a one-element JSON array holding an object of field
     * name to value. Newlines become <br /> and empty values are left out; the same values are
     * cached in fieldValues. Example: a value a\nb for field notes gives [{"notes":"a<br />b"}].
     * Any exception returns null, and pageLoading then sends no value data.
     */
    private String getJsonFieldValueData() {
        try {
            ObjectNode jsonFieldValueList = NaturalFormsApplication.objectMapper.createObjectNode();
            ForeignCollection<NFXValue> valueList = currentDocument.getValues();
            if (valueList != null) {
                for (NFXValue value : valueList) {
                    if (value.getValue() != null) {
                        String field_value = value.getValue().replaceAll("\n", "<br />");
                        if (field_value != null && field_value.length() > 0) {
                            jsonFieldValueList.put(value.getFieldName(), field_value);
                            fieldValues.put(value.getFieldName(), field_value);
                        }
                    }
                }
            }

            ArrayNode jsonParent = NaturalFormsApplication.objectMapper.createArrayNode();
            jsonParent.add(jsonFieldValueList);
            return jsonParent.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Hands this single document to the foreground NFRequestBackground submit and shows the
     * submitting progress message; offline, only the network error appears.
     */
    protected void submitAndReviewTask() {
        try {
            if (!NetworkUtil.isOnline(getApplicationContext())) {
                showNetworkError();
            } else {
                ArrayList<Integer> documentIdList = new ArrayList<Integer>();
                documentIdList.add(documentId);
                NFRequestBackground.getNfRequestBackground(webViewActivity, "foreground").submit(thisActivity, documentIdList);
                progressDialogMessage = getResources().getString(R.string.server_submittingdocs_msg);
                showProgressDialog(progressDialogMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the pad for a Signature field picked from the messages dialog or the field list and
     * loads its stored strokes. The name must be in fieldIds, as its Integer is unboxed. On the UI
     * thread the pad background is drawn at display width by density squared times 140 pixels,
     * e.g. density 2 gives 560; signatureHeight then takes the pad's measured height and the web
     * view shrinks by it.
     */
    private void captureSignatureFromFormFields(final String currentSelectedFieldName, final int width, final int height) {
        currentSelectedIdFormFieldId = fieldIds.get(currentSelectedFieldName);
        currentFieldWidth = width;
        currentFieldHeight = height;
        runOnUiThread(new Runnable() {
            public void run() {
                pageIndicatorBar.setVisibility(View.GONE);
                aileronIM.setVisibility(View.VISIBLE);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                float densityDpi = metrics.density * metrics.density;
                signatureHeight = (int) (densityDpi * 140.0);
                aileronIM.setBackgroundImage(ImageUtil.getDrawableBackground(metrics.widthPixels, signatureHeight));
                signatureHeight = aileronIM.getHeight();
                int newWebViewHeight = nfWebViewBaseHeight - signatureHeight;
                ViewGroup.LayoutParams lp = nfWebViewBase.getLayoutParams();
                lp.height = newWebViewHeight;
                nfWebViewBase.setLayoutParams(lp);
                aileronIM.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                aileronIM.show();
                isSignature = true;
                List<VOStroke> currentSelectedSignatureStrokes = new ArrayList<VOStroke>();
                if (documentId != null && currentSelectedFieldName != null) {
                    currentSelectedSignatureStrokes = NFXValue.getValueStrokesList(documentId, currentSelectedFieldName);
                }
                aileronIM.setStrokes(currentSelectedSignatureStrokes);
            }
        });
    }

    /**
     * Restores the web view only when a pad was opened (signatureHeight not 0): it reapplies the
     * recorded height, then MATCH_PARENT, clears signatureHeight and shows the page bar. The pad
     * itself is dismissed whenever it exists.
     */
    private void hideSignature() {
        if (signatureHeight != 0) {
            ViewGroup.LayoutParams lp = nfWebViewBase.getLayoutParams();
            lp.height = nfWebViewBaseHeight;
            nfWebViewBase.setLayoutParams(lp);
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            nfWebViewBase.setLayoutParams(lp);
            signatureHeight = 0;
            pageIndicatorBar.setVisibility(View.VISIBLE);
        }

        if (aileronIM != null)
            aileronIM.dismiss();
    }

    /**
     * Adds one message for a field unless that exact text is already stored for it, so repeated
     * reports give no duplicate rows. It writes the field name and text into the given row map,
     * which becomes the stored row. A null or empty message stores nothing. Synchronized because
     * the page script calls in from the bridge thread while the dialog code reads the maps.
     */
    private synchronized void storeMessage(String currentSelectedFieldName, String validationMessage, HashMap<String, String> map,
                              boolean isErrorType) {
        HashMap<String, HashMap<String, String>> message = new HashMap<String, HashMap<String, String>>();
        if (validationMessage != null && validationMessage.length() != 0) {
            map.put(FIELD_NAME, currentSelectedFieldName);
            map.put(FIELD_VALIDATION_MESSAGE, validationMessage);
            if (isErrorType) {
                if (isMandatoryFieldsErrorsMap.containsKey(currentSelectedFieldName))
                    message = isMandatoryFieldsErrorsMap.get(currentSelectedFieldName);
                if (!message.containsKey(validationMessage)) {
                    message.put(validationMessage, map);
                    isMandatoryFieldsErrorsMap.put(currentSelectedFieldName, message);
                }
            } else {
                if (isMandatoryFieldsWarningsMap.containsKey(currentSelectedFieldName))
                    message = isMandatoryFieldsWarningsMap.get(currentSelectedFieldName);
                if (!message.containsKey(validationMessage)) {
                    message.put(validationMessage, map);
                    isMandatoryFieldsWarningsMap.put(currentSelectedFieldName, message);
                }
            }
        }
    }

    /**
     * Clears messages for one field, or all of them. With a usable name and message text, only
     * that message goes, and the field's entry goes once it holds none; with no usable text, all
     * of the field's messages go. A null, empty or "undefined" field name replaces both maps with
     * empty ones.
     */
    public synchronized void resetErrorMessage(String currentSelectedFieldName,
                                  String currentSelectedValidationMessage) {
        if (currentSelectedFieldName != null
                && currentSelectedFieldName.length() > 0
                && !currentSelectedFieldName.equals("undefined")) {
            if (isMandatoryFieldsErrorsMap.containsKey(currentSelectedFieldName)) {
                if (currentSelectedValidationMessage != null
                        && currentSelectedValidationMessage.length() > 0 && !currentSelectedValidationMessage.equals("undefined")) {// remove a particular type of validation message
                    String currentSelectedDatatype = fieldType
                            .get(fieldIds.get(currentSelectedFieldName));
                    // Error entries are keyed by localized text, so the id ValueMandatoryMessage
                    // is turned into the same cannot-be-blank string that
                    // validateMandatoryFieldsFromBE stores. The warnings branch further down uses
                    // the text as given.
                    if (currentSelectedValidationMessage.equalsIgnoreCase("ValueMandatoryMessage"))
                        currentSelectedValidationMessage = NaturalFormsApplication.GetInstance().getResources().getString(R.string.value_cannotbeblank_msg);
                    if (isMandatoryFieldsErrorsMap.get(currentSelectedFieldName).containsKey(currentSelectedValidationMessage))
                        isMandatoryFieldsErrorsMap.get(currentSelectedFieldName).remove(currentSelectedValidationMessage);
                    if (isMandatoryFieldsErrorsMap.get(currentSelectedFieldName).size() == 0)
                        isMandatoryFieldsErrorsMap.remove(currentSelectedFieldName);
                } else
                    isMandatoryFieldsErrorsMap.remove(currentSelectedFieldName);
            }
            if (isMandatoryFieldsWarningsMap.containsKey(currentSelectedFieldName)) {
                if (currentSelectedValidationMessage != null
                        && currentSelectedValidationMessage.length() > 0 && !currentSelectedValidationMessage.equals("undefined")) {// remove a particular type of validation message
                    if (isMandatoryFieldsWarningsMap.get(currentSelectedFieldName).containsKey(currentSelectedValidationMessage))
                        isMandatoryFieldsWarningsMap.get(currentSelectedFieldName).remove(currentSelectedValidationMessage);
                    if (isMandatoryFieldsWarningsMap.get(currentSelectedFieldName).size() == 0)
                        isMandatoryFieldsWarningsMap.remove(currentSelectedFieldName);
                } else
                    isMandatoryFieldsWarningsMap.remove(currentSelectedFieldName);
            }

        } else {
            isMandatoryFieldsErrorsMap = new TreeMap<String, HashMap<String, HashMap<String, String>>>();
            isMandatoryFieldsWarningsMap = new TreeMap<String, HashMap<String, HashMap<String, String>>>();
        }
    }

    /**
     * Greys the attachment icon when the template offers no attachments, Photo or Location, then
     * shows or hides share and print items by the DENY_PDF_EMAIL and DENY_PDF_PRINT flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.enterprise_document_menu, menu);
        if (currentTemplate != null) {
            if (!currentTemplate.hasAttachments() && !currentTemplate.getSupplementalFlag("Photo") && !currentTemplate.getSupplementalFlag("Location")) {
                menu.findItem(R.id.attachment_menu).setIcon(R.drawable.ic_attach_disabled);
            }

            // If the template denies both PDF print and PDF email, the share option is hidden on the document menu.
            if (currentTemplate.getFlag("DENY_PDF_EMAIL")
                    && currentTemplate.getFlag("DENY_PDF_PRINT")) {
                menu.findItem(R.id.share_sub_menu).setVisible(false);
            } else {
                // If printing is denied, hide the Print menu option.
                if (currentTemplate.getFlag("DENY_PDF_PRINT")) {
                    menu.findItem(R.id.print).setVisible(false);
                }
                // If emailing is denied, hide the Email menu option.
                if (currentTemplate.getFlag("DENY_PDF_EMAIL")) {
                    menu.findItem(R.id.share).setVisible(false);
                }
            }
        }
        return true;
    }

    /**
     * Runs after each invalidateOptionsMenu. Colours the check icon from validatingFields, which
     * also refreshes attachment messages, and enables it only while the page script has enabled
     * submit.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem reviewIcon = menu.findItem(R.id.review_and_submit);
        if (reviewIcon != null) {
            int msgType = validatingFields();
            switch (msgType) {
                case WARNING_MESSAGES:
                    reviewIcon.setIcon(R.drawable.ic_check_yellow);
                    break;
                case ERROR_MESSAGES:
                    reviewIcon.setIcon(R.drawable.ic_check_red);
                    break;
                default:
                    reviewIcon.setIcon(R.drawable.ic_check_green);
                    break;
            }
        }

        if (isSubmitEnabled)
            reviewIcon.setEnabled(true);
        else
            reviewIcon.setEnabled(false);

        // Picks the attachment icon from mandatory Photo attachments: one without a reference URL
        // gives ic_attach_mandatory, and no later attachment can change that; if each has a URL,
        // ic_attach_mandatory_green. Example: photo A found, then photo B absent, ends with
        // ic_attach_mandatory. Without mandatory photos the icon stays as set at creation. An
        // entry that throws is skipped by the empty catch.
        ArrayNode attachments = currentTemplate.getAttachmentsJA();
        // Refreshes the document once when its attachment collection is not loaded.
        if (currentDocument.getDocumentAttachments() == null) {
            NFXDocument.refresh(currentDocument);
        }
        int attachmentIconId = 0;
        for (int index = 0; index < attachments.size(); index++) {
            try {
                JsonNode attachmentJson = attachments.get(index);
                String name = attachmentJson.get("name").textValue();
                String type = attachmentJson.get("type").textValue();
                boolean isMandatory = attachmentJson.get("isMandatory").booleanValue();
                if (isMandatory == true && type.equalsIgnoreCase("Photo")) {
                    boolean isFoundAttachment = false;
                    if (currentDocument.getDocumentAttachments() != null) {
                        for (NFXDocumentAttachment attachment : currentDocument.getDocumentAttachments()) {
                            if (attachment.getName().equalsIgnoreCase(name)) {
                                if (attachment.getReferenceURL() != null && attachment.getReferenceURL().length() > 0){
                                    isFoundAttachment = true;
                                }
                            }
                        }
                    }
                    if (isFoundAttachment == false) {
                        attachmentIconId = R.drawable.ic_attach_mandatory;
                    } else {
                        if (attachmentIconId == 0)
                            attachmentIconId = R.drawable.ic_attach_mandatory_green;
                    }
                }
            } catch (Exception e) {
            }
        }
        if (attachmentIconId != 0) {
            MenuItem attachmentIcon = menu.findItem(R.id.attachment_menu);
            if (attachmentIcon != null)
                attachmentIcon.setIcon(attachmentIconId);
        }
        return true;
    }

    /**
     * Renames through the base class popup, passing the stored name, the id and this screen's tag.
     */
    protected void buildDocumentRenamePopup() {
        super.buildDocumentRenamePopup(NFXDocument.getDocumentName(documentId), documentId, "FormActivity");
    }

    // if there is any error message display them in red else if there is warning message in yellow else green
    private int validatingFields() {
        // Recomputes attachment messages first so the result includes the current attachment
        // state.
        getAttachmentMessages();
        int errorsSize = 0, warningsSize = 0;
        if (isMandatoryFieldsErrorsMap != null)
            errorsSize = isMandatoryFieldsErrorsMap.size();
        if (isMandatoryFieldsWarningsMap != null)
            warningsSize = isMandatoryFieldsWarningsMap.size();
        if (errorsSize > 0)
            return ERROR_MESSAGES;
        else if (warningsSize > 0)
            return WARNING_MESSAGES;
        else
            return NO_WARNING_ERROR_MESSAGES;
    }

    /**
     * Counts mandatory Photo attachments with no reference URL and mandatory Location attachments
     * with no metadata, then replaces two synthetic entries: photo gaps become one error under
     * RequiredPhotoAttachmentsError, location gaps one warning under WarningGPSAttachmentsError,
     * each text formatted with its count. Example: two photos absent gives one error row formatted
     * with 2.
     */
    private void getAttachmentMessages() {
        try {
            ArrayNode attachments = currentTemplate.getAttachmentsJA();
            NFXDocumentAttachment attachment;
            int requiredPhotoAttachmentsError = 0;
            int warningGPSAttachmentsError = 0;
            for (int index = 0; index < attachments.size(); index++) {
                JsonNode attachmentJson = attachments.get(index);
                String name = attachmentJson.get("name").textValue();
                attachment = currentDocument.getNamedAttachment(name);
                if (attachmentJson.hasNonNull("isMandatory") && attachmentJson.get("isMandatory").booleanValue()) {
                    if (attachment == null || attachment.getReferenceURL() == null || attachment.getReferenceURL().length() == 0) {
                        if (attachmentJson.get("type").textValue().equalsIgnoreCase("Photo")) {
                            requiredPhotoAttachmentsError++;
                        }
                    }
                    if (attachmentJson.get("type").textValue().equalsIgnoreCase("Location")) {
                        if (attachment != null) {
                            ObjectNode objectNode = attachment.getMetadata();
                            if (objectNode == null || objectNode.size() == 0) {
                                warningGPSAttachmentsError++;
                            }
                        } else {
                            warningGPSAttachmentsError++;
                        }
                    }
                }
            }
            // Removing the old entry first lets a count that drops to 0 clear its message.
            resetErrorMessage("RequiredPhotoAttachmentsError", null);
            if (requiredPhotoAttachmentsError > 0) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(FIELD_DISPLAY_NAME, getResources().getString(R.string.value_elementname_documentattachments_title));
                map.put(FIELD_DATA_TYPE, "Photo");
                map.put(FIELD_VALUE, null);
                storeMessage("RequiredPhotoAttachmentsError", getResources().getString(R.string.value_missingphotoattachments_format,
                                requiredPhotoAttachmentsError), map, true);
            }

            resetErrorMessage("WarningGPSAttachmentsError", null);
            if (warningGPSAttachmentsError > 0) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put(FIELD_DISPLAY_NAME, getResources().getString(R.string.value_elementname_documentattachments_title));
                map.put(FIELD_DATA_TYPE, "GPS");
                map.put(FIELD_VALUE, null);
                storeMessage("WarningGPSAttachmentsError", getResources().getString(R.string.value_missinglocationattachments_format,
                                warningGPSAttachmentsError), map, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isMandatoryFieldsErrorsMap != null && isMandatoryFieldsErrorsMap.size() > 0) {
             // Document already submitted, update submitted validation issue
            if (currentDocument.getSubmittedDate() != null)
                NFXDocument.update(currentDocument);
        }
    }

    /**
     * Entry point of the check item: blurs the page field and rebuilds the menu on the UI thread,
     * hides the help overlay, then shows the messages dialog without a proceed button when errors
     * exist, or else the options menu.
     */
    private void handleErrorWarningSubmit() {
        runOnUiThread(new Runnable() {
            public void run() {
                nfWebViewBase.loadUrl(null, "javascript:document.activeElement.blur();");
                invalidateOptionsMenu();
            }
        });

        RelativeLayout rel_help_guide = (RelativeLayout) this.findViewById(R.id.relative_form_helpguide);
        if (rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE) {
            rel_help_guide.setVisibility(View.GONE);
        }

        if (validatingFields() == ERROR_MESSAGES)
            displayErrorWarningDialog(NO_PROCEED_BUTTON);
        else {
            // display the warnings alone
            displayWarningSubmitMenu();
        }
    }

    // display a menu of options if only warnings exist
    private void displayWarningSubmitMenu() {
        // Builds the menu items in order: results (only with warnings), close, then submit (only
        // in enterprise mode). Example: warnings in enterprise mode give size 3, results at 0,
        // close at 1, submit at 2; no warnings outside enterprise mode give close alone at 0.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(FormActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialog.setCancelable(true);
        final String[] items;
        int size = 1;
        if (validatingFields() == WARNING_MESSAGES)
            size = size + 1;
        if (strInEnterprise.equals("true"))
            size = size + 1;
        items = new String[size];

        int index = 0;
        if (validatingFields() == WARNING_MESSAGES) {
            items[0] = getResources().getString(R.string.reviewresultsview_title);
            index = 1;
        }

        index = index + 1;
        items[index - 1] = getResources().getString(R.string.action_closedoc);

        if (strInEnterprise.equals("true"))
            items[index] = getResources().getString(R.string.action_submitdoc);

        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            // Items are matched by text, not position. Close and submit each validate again:
            // errors show the messages dialog without a proceed button, warnings show it with a
            // close or submit button, and a clean document proceeds at once; submit in demo mode
            // only shows an alert. The results item opens the dialog without a proceed button.
            public void onClick(DialogInterface dialog, int which) {
                if (items[which].equals(getResources().getString(R.string.action_closedoc))) {
                    if (validatingFields() == ERROR_MESSAGES)
                        displayErrorWarningDialog(NO_PROCEED_BUTTON);
                    else if (validatingFields() == WARNING_MESSAGES)
                        displayErrorWarningDialog(CLOSE_PROCEED_BUTTON);
                    else
                        handleProceedOption(CLOSE_PROCEED_BUTTON);
                } else if (items[which].equals(getResources().getString(R.string.action_submitdoc))) {
                    if (SharedPreferenceManager.getPreference(R.string.preference_demo) != null && SharedPreferenceManager.getPreference(R.string.preference_demo).equals("true")) {
                        buildAlertMessagePopup(getResources().getString(R.string.submit_error_on_demo));
                    } else if (validatingFields() == ERROR_MESSAGES)
                        displayErrorWarningDialog(NO_PROCEED_BUTTON);
                    else if (validatingFields() == WARNING_MESSAGES)
                        displayErrorWarningDialog(SUBMIT_PROCEED_BUTTON);
                    else
                        handleProceedOption(SUBMIT_PROCEED_BUTTON);
                } else
                    displayErrorWarningDialog(NO_PROCEED_BUTTON);
                reviewAndSubmitMenuDialog.dismiss();
                reviewAndSubmitMenuDialog = null;
            }
        });
        reviewAndSubmitMenuDialog = alertDialog.create();
        // dialog display at right top corner
        WindowManager.LayoutParams wmlp = reviewAndSubmitMenuDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
        wmlp.y = 50;  // set the menu dialog y position
        reviewAndSubmitMenuDialog.getWindow().setAttributes(wmlp);
        reviewAndSubmitMenuDialog.show();
    }

    /**
     * The messages dialog currently built; its row listeners and buttons dismiss it, and the
     * return button also sets it to null.
     */
    private AlertDialog reviewWarningAndErrorDialog;

    /**
     * Rebuilds the messages dialog from the current maps after refreshing attachment messages.
     * Each section lists every message of every field, with rows numbered from 0 and looked up in
     * displayedErrorsList or displayedWarningsList when tapped. With no messages at all it opens
     * the options menu instead.
     */
    private synchronized void displayErrorWarningDialog(int proceedOption) {
        boolean isMessagesExist = false;
        LayoutInflater inflater = LayoutInflater.from(this);
        View errorMessagesDialog = inflater.inflate(R.layout.alert_submit_messages, null);
        getAttachmentMessages();

        if (isMandatoryFieldsErrorsMap.size() > 0) {
            LinearLayout errorLayout = (LinearLayout) errorMessagesDialog.findViewById(R.id.errorLayout);
            errorLayout.setVisibility(View.VISIBLE);
            LinearLayout fieldsLayout = (LinearLayout) errorMessagesDialog.findViewById(R.id.errorFields);
            displayedErrorsList = new HashMap<Integer, HashMap<String, String>>();
            Object[] errorKeys = isMandatoryFieldsErrorsMap.keySet().toArray();
            int id = 0;
            for (int i = 0; i < isMandatoryFieldsErrorsMap.size(); i++) {
                HashMap<String, HashMap<String, String>> errors = isMandatoryFieldsErrorsMap.get(errorKeys[i]);
                Object[] errorMsgKeys = errors.keySet().toArray();

                for (int j = 0; j < errors.size(); j++) {
                    HashMap<String, String> error = errors.get(errorMsgKeys[j]);
                    View errorRow = inflater.inflate(R.layout.error_submit_messages, null);
                    MessageViewHolder messageViewHolder = new MessageViewHolder();
                    messageViewHolder.fieldName = (TextView) errorRow.findViewById(R.id.errorFieldName);
                    messageViewHolder.fieldValue = (TextView) errorRow.findViewById(R.id.errorFieldValue);
                    messageViewHolder.fieldValidation = (TextView) errorRow.findViewById(R.id.errorFieldValidation);
                    errorRow.setTag(messageViewHolder);

                    // Model fields give the display name; synthetic attachment entries are not in
                    // the model, get "" and fall back to FIELD_DISPLAY_NAME.
                    String displayName = getModelValue(error.get(FIELD_NAME), "displayName");
                    if (displayName.length() == 0)
                        displayName = error.get(FIELD_DISPLAY_NAME);
                    if (displayName != null && displayName.length() > 0)
                        messageViewHolder.fieldName.setText(displayName + ":");
                    messageViewHolder.fieldValue.setText(error.get(FIELD_VALUE));
                    messageViewHolder.fieldValidation.setText(error.get(FIELD_VALIDATION_MESSAGE));
                    errorRow.setId(id);
                    displayedErrorsList.put(id, error);
                    id++;
                    errorRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            HashMap<String, String> map = displayedErrorsList.get(view.getId());
                            // Attachment rows, with data type Photo or GPS, open the attachments
                            // screen; other rows, including a null data type, go to the field.
                            if (map.get(FIELD_DATA_TYPE) == null ||
                                    (!map.get(FIELD_DATA_TYPE).equalsIgnoreCase("Photo") &&
                                            !map.get(FIELD_DATA_TYPE).equalsIgnoreCase("GPS")
                                    )) {
                                onClickErrorsFromReviewIcon(map);
                            } else
                                showAttachments();

                            if (reviewWarningAndErrorDialog != null)
                                reviewWarningAndErrorDialog.dismiss();
                        }
                    });
                    fieldsLayout.addView(errorRow);
                    isMessagesExist = true;
                }
            }
        }
        if (isMandatoryFieldsWarningsMap.size() > 0) {
            LinearLayout warningLayout = (LinearLayout) errorMessagesDialog.findViewById(R.id.warningLayout);
            warningLayout.setVisibility(View.VISIBLE);
            LinearLayout fieldsLayout = (LinearLayout) errorMessagesDialog.findViewById(R.id.warningFields);
            displayedWarningsList = new HashMap<Integer, HashMap<String, String>>();
            Object[] warningKeys = isMandatoryFieldsWarningsMap.keySet().toArray();

            int id = 0;
            for (int i = 0; i < isMandatoryFieldsWarningsMap.size(); i++) {
                HashMap<String, HashMap<String, String>> errors = isMandatoryFieldsWarningsMap.get(warningKeys[i]);
                Object[] errorMsgKeys = errors.keySet().toArray();

                for (int j = 0; j < errors.size(); j++) {
                    HashMap<String, String> warning = errors.get(errorMsgKeys[j]);
                    View warningRow = inflater.inflate(R.layout.error_submit_messages, null);
                    MessageViewHolder messageViewHolder = new MessageViewHolder();
                    messageViewHolder.fieldName = (TextView) warningRow.findViewById(R.id.errorFieldName);
                    messageViewHolder.fieldValue = (TextView) warningRow.findViewById(R.id.errorFieldValue);
                    messageViewHolder.fieldValidation = (TextView) warningRow.findViewById(R.id.errorFieldValidation);
                    warningRow.setTag(messageViewHolder);
                    String displayName = getModelValue(warning.get(FIELD_NAME), "displayName");
                    if (displayName.length() == 0)
                        displayName = warning.get(FIELD_DISPLAY_NAME);
                    if (displayName != null && displayName.length() > 0)
                        messageViewHolder.fieldName.setText(displayName + ":");
                    messageViewHolder.fieldValue.setText(warning.get(FIELD_VALUE));
                    messageViewHolder.fieldValidation.setText(warning.get(FIELD_VALIDATION_MESSAGE));
                    warningRow.setId(id);
                    displayedWarningsList.put(id, warning);
                    id++;

                    warningRow.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            HashMap<String, String> map = displayedWarningsList.get(view.getId());
                            if (map.get(FIELD_DATA_TYPE) == null ||
                                    (!map.get(FIELD_DATA_TYPE).equalsIgnoreCase("Photo") &&
                                            !map.get(FIELD_DATA_TYPE).equalsIgnoreCase("GPS")
                                    )) {
                                onClickErrorsFromReviewIcon(map);
                            } else
                                showAttachments();

                            if (reviewWarningAndErrorDialog != null)
                                reviewWarningAndErrorDialog.dismiss();
                        }
                    });

                    fieldsLayout.addView(warningRow);
                }
                isMessagesExist = true;
            }
        }
        if (isMessagesExist == false) {
            displayWarningSubmitMenu();
        } else {
            // With NO_PROCEED_BUTTON the dialog only offers return; otherwise a second button
            // passes the close or submit mode to handleProceedOption. Back and outside touches
            // cannot cancel it.
            if (proceedOption == NO_PROCEED_BUTTON) {
                reviewWarningAndErrorDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false).setView(errorMessagesDialog)
                        .setNegativeButton(getResources().getString(R.string.reviewresults_returntodocbutton_title), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (reviewWarningAndErrorDialog != null) {
                                    reviewWarningAndErrorDialog.dismiss();
                                    reviewWarningAndErrorDialog = null;
                                }
                            }
                        }).create();
            } else {
                reviewWarningAndErrorDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT).setCancelable(false).setView(errorMessagesDialog)
                        .setNegativeButton(getResources().getString(R.string.reviewresults_returntodocbutton_title), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (reviewWarningAndErrorDialog != null) {
                                    reviewWarningAndErrorDialog.dismiss();
                                    reviewWarningAndErrorDialog = null;
                                }
                            }
                        }).setPositiveButton(getResources().getString(R.string.reviewresults_submitbutton_title), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handleProceedOption(proceedOption);
                            }
                        }).create();
            }
            reviewWarningAndErrorDialog.setCanceledOnTouchOutside(false);
            reviewWarningAndErrorDialog.show();
        }
    }

    /**
     * Closes or submits the document; a SubmitRequest for it reports through getModified whether
     * there is something to send. Closing calls NFXDocument.updateClosed when modified or without
     * a runtime id, unless background submit is on, then finishes. Submitting with nothing
     * modified and a runtime id only shows the no-data message; with background submit on, the
     * document is marked closed and the screen finishes; otherwise, when online, the login popup
     * opens in submit mode.
     */
    private void handleProceedOption(int proceedOption) {
        List<Integer> documentIdList = new ArrayList<Integer>();
        documentIdList.add(documentId);
        SubmitRequest submitRequest = new SubmitRequest(null, documentIdList);

        if (proceedOption == CLOSE_PROCEED_BUTTON) {
            if ((submitRequest.getModified() || currentDocument.getRuntimeId() == null) && !SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on))
                NFXDocument.updateClosed(currentDocument);
            SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
            finish();
        } else {
            if (!submitRequest.getModified() && currentDocument.getRuntimeId() != null)
                buildAlertMessagePopup(getResources().getString(R.string.server_submitdocnodatasubmit_msg));
            else {
                if (SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on)) {
                    NFXDocument.updateClosed(currentDocument);
                    SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
                    finish();
                } else {
                    if (!NetworkUtil.isOnline(getApplicationContext())) {
                        showNetworkError();
                    } else
                        new LoginDialog(thisActivity).buildLoginPopup(LoginDialog.SUBMIT_MODE);
                }
            }
        }
    }

    /**
     * Takes the user to the field of a tapped message. It scans every page for unlinked controls
     * whose name matches ignoring case and keeps the last match's type, size and page. Graphics
     * fields open AnnotationActivity, Signature fields open the pad or ask the page to show the
     * field, other fields are focused through goToField. The field needs an unlinked control,
     * since the type is read without a null check.
     */
    protected void onClickErrorsFromReviewIcon(HashMap<String, String> map) {
        try {
            String currentSelectedFieldName = map.get(FIELD_NAME);
            int width = 0, height = 0;
            String currentSelectedDatatype = null;
            int pageId = 0;
            int pages = currentTemplate.getTemplatePages().size();
            for (int index = 0; index < pages; index++) {
                for (int m = 0; m < NFXTemplate.getPage(index).getControls().size(); m++) {
                    NFXTemplate.Control control = NFXTemplate.getPage(index).getControls().get(m);
                    if (currentSelectedFieldName.equalsIgnoreCase(control.getPageControlLayout().getFieldName())) {
                        if (!control.getPageControlLayout().getIsLinked()) {
                            currentSelectedDatatype = control.getPageControlLayout().getType();
                            width = control.getPageControlLayout().getWidth();
                            height = control.getPageControlLayout().getHeight();
                            pageId = index;
                        }
                    }
                }
            }
            // On another page the script switches page first; any strokes kept for the field go to
            // AnnotationActivity through ParcelableStrokes.
            if (currentSelectedDatatype.equals("Graphics")) {
                if (previousSelectedPageIndicator != pageId)
                    nfWebViewBase.loadUrl(null, "javascript:displayPage('" + pageId + "')");
                currentSelectedIdFormFieldId = fieldIds.get(currentSelectedFieldName);
                // for field in form screen
                Intent intent = new Intent(getApplicationContext(), AnnotationActivity.class);
                intent.putExtra("width", width);
                intent.putExtra("height", height);
                intent.putExtra(DOCUMENT_ID, documentId);
                intent.putExtra("pageId", pageId);
                intent.putExtra("fieldName", currentSelectedFieldName);
                if (strokes.get(currentSelectedFieldName) != null)
                    ParcelableStrokes.setStrokes(strokes.get(currentSelectedFieldName));
                else
                    ParcelableStrokes.setStrokes(null);
                startActivityForResult(intent, ANNOTATE_REQUEST);
            } else if (currentSelectedDatatype.equals("Signature")) {
                String attr = getModelValue(map.get(FIELD_NAME), "isLocationAware");
                boolean isLocationAware = attr.equals("true");
                currentSelectedIdFormFieldId = fieldIds.get(currentSelectedFieldName);
                // On another page the script is asked to show the signature field; on the current
                // page it scrolls to it, highlights the sign_ element, with a GPS badge when
                // location aware, and opens the pad.
                if (previousSelectedPageIndicator != pageId)
                    nfWebViewBase.loadUrl(null, "javascript:showSignatureField('" + pageId + "', '"
                                    + currentSelectedIdFormFieldId + "', '" + width + "','" + height
                                    + "')");
                else {
                    ArrayList<String> js = new ArrayList<String>();
                    js.add("javascript:document.getElementById('"
                                    + String.valueOf(fieldIds.get(currentSelectedFieldName)) + "').scrollIntoView()");
                    if (isLocationAware)
                        js.add("javascript:document.getElementById('sign_"
                                + String.valueOf(fieldIds.get(currentSelectedFieldName)) + "').style.background='#f4eb5c url(ic_input_gps.png) top right no-repeat' ");
                    else
                        js.add("javascript:document.getElementById('sign_"
                                + String.valueOf(fieldIds.get(currentSelectedFieldName)) + "').style.backgroundColor='#f4eb5c' ");
                    nfWebViewBase.loadUrl(js, null);
                    currentFieldWidth = width;
                    currentFieldHeight = height;
                    captureSignatureFromFormFields(currentSelectedFieldName, currentFieldWidth, currentFieldHeight);
                }
            } else {
                ArrayList<String> javaScriptEvents = new ArrayList<String>();
                if (previousSelectedPageIndicator != pageId)
                    javaScriptEvents.add("javascript:displayPage(\'" + pageId + "\')");
                javaScriptEvents.add("javascript:goToField(\'"
                        + String.valueOf(fieldIds.get(currentSelectedFieldName)) + "\',\'"
                        + currentSelectedDatatype + "\')");
                javaScriptEvents.add("javascript:document.getElementById('"
                        + String.valueOf(fieldIds.get(currentSelectedFieldName)) + "').scrollIntoView()");
                nfWebViewBase.loadUrl(javaScriptEvents, null);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the page list dialog at the top right unless it is already showing. The String array
     * only supplies the page count; PageListAdapter makes labels from positions.
     */
    protected void buildTableOfContents() {
        RelativeLayout rel_help_guide = (RelativeLayout) this.findViewById(R.id.relative_form_helpguide);
        if (rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE) {
            rel_help_guide.setVisibility(View.GONE);
        }
        saveOrDismissSignature();
        String[] pageName = new String[noOfPages];
        String title = getResources().getString(R.string.navigation_pagestable_title);

        if (tableOfContentsDialog != null && tableOfContentsDialog.isShowing()) {
        } else {
            pageListAdapter = new PageListAdapter(this, pageName);
            ListView listView = new ListView(this);
            listView.setAdapter(pageListAdapter);

            tableOfContentsDialog = new AlertDialog.Builder(FormActivity.this, AlertDialog.THEME_HOLO_LIGHT).create();

            // dialog display at right top corner
            WindowManager.LayoutParams wmlp = tableOfContentsDialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
            wmlp.y = 50;  // set the menu dialog y position

            tableOfContentsDialog.setCanceledOnTouchOutside(true);
            tableOfContentsDialog.setView(listView);
            tableOfContentsDialog.setTitle(title);

            tableOfContentsDialog.getWindow().setAttributes(wmlp);
            tableOfContentsDialog.getWindow().setLayout(50, 100);
            tableOfContentsDialog.show();
        }
    }

    /**
     * Lists the fields of page pageId in a dialog at the top right. A pick closes this and the
     * page list dialog, then opens the annotator, opens the signature pad or focuses the field,
     * depending on the control type.
     */
    protected void buildFormfields() {
        saveOrDismissSignature();

        // A single-page form has no page list to set pageId, so it is forced to the first page.
        if (noOfPages == 1)
            pageId = 0;
        String[] formField = getFormFields();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(FormActivity.this, AlertDialog.THEME_HOLO_LIGHT);
        alertDialog.setCancelable(true);
        alertDialog.setTitle(getResources().getString(R.string.data_defaultpagename_format, Integer.toString(pageId + 1)));

        alertDialog.setItems(formField, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int item) {
                progressDialogMessage = getResources().getString(R.string.loading_please_wait);
                showProgressDialog(progressDialogMessage);
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (tableOfContentsDialog != null)
                            tableOfContentsDialog.cancel();
                        if (formFieldsDialog != null)
                            formFieldsDialog.cancel();
                        try {
                            // The tapped position indexes the page's controls directly, which
                            // lines up because getFormFields builds its labels in control order.
                            NFXTemplate.Control control = NFXTemplate.getPage(pageId).getControls().get(item);
                            selectedFormFieldName = control.getPageControlLayout().getFieldName();
                            int width = control.getPageControlLayout().getWidth();
                            int height = control.getPageControlLayout().getHeight();
                            String currentSelectedDatatype = control.getPageControlLayout().getType();

                            if (currentSelectedDatatype.equals("Graphics")) {
                                if (previousSelectedPageIndicator != pageId)
                                    nfWebViewBase.loadUrl(null,
                                            "javascript:displayPage('"
                                                    + String.valueOf(pageId) + "')");
                                currentSelectedIdFormFieldId = fieldIds.get(selectedFormFieldName);
                                // Create the intent and add some extras
                                Intent intent = new Intent(getApplicationContext(), AnnotationActivity.class);
                                intent.putExtra("width", width);
                                intent.putExtra("height", height);
                                intent.putExtra(DOCUMENT_ID, documentId);
                                intent.putExtra("pageId", pageId);
                                intent.putExtra("fieldName", selectedFormFieldName);
                                if (strokes.get(selectedFormFieldName) != null)
                                    ParcelableStrokes.setStrokes(strokes.get(selectedFormFieldName));
                                else
                                    ParcelableStrokes.setStrokes(null);
                                startActivityForResult(intent, ANNOTATE_REQUEST);
                            } else if (currentSelectedDatatype.equals("Signature")) {
                                String attr = getModelValue(control.getFieldId(), "isLocationAware");
                                boolean isLocationAware = attr.equals("true");
                                currentSelectedIdFormFieldId = fieldIds.get(selectedFormFieldName);

                                if (previousSelectedPageIndicator != pageId) {
                                    nfWebViewBase.loadUrl(null,
                                            "javascript:showSignatureField('"
                                                    + String.valueOf(pageId) + "', '"
                                                    + currentSelectedIdFormFieldId + "', '" + width
                                                    + "','" + height + "')");
                                } else {
                                    ArrayList<String> js = new ArrayList<String>();
                                    js.add("javascript:document.getElementById('"
                                            + String.valueOf(fieldIds.get(selectedFormFieldName))
                                            + "').scrollIntoView()");

                                    if (isLocationAware)
                                        js.add("javascript:document.getElementById('sign_"
                                                + String.valueOf(fieldIds.get(selectedFormFieldName))
                                                + "').style.background='#f4eb5c url(ic_input_gps.png) top right no-repeat' ");
                                    else
                                        js.add("javascript:document.getElementById('sign_"
                                                + String.valueOf(fieldIds.get(selectedFormFieldName))
                                                + "').style.backgroundColor='#f4eb5c' ");
                                    nfWebViewBase.loadUrl(js, null);

                                    currentFieldWidth = width;
                                    currentFieldHeight = height;
                                    captureSignatureFromFormFields(selectedFormFieldName,
                                            currentFieldWidth, currentFieldHeight);
                                }
                            } else {
                                ArrayList<String> js = new ArrayList<String>();

                                if (previousSelectedPageIndicator != pageId)
                                    js.add("javascript:displayPage('"
                                            + String.valueOf(pageId) + "')");

                                js.add("javascript:goToField(\'"
                                        + String.valueOf(fieldIds.get(selectedFormFieldName)) + "\',\'"
                                        + currentSelectedDatatype + "\')");
                                String valueType = "";
                                try {
                                    valueType = control.getValueType();
                                } catch (Exception e) {

                                }
                                // Only text controls whose value type is neither Number nor
                                // DateTime get an extra scrollIntoView; valueType stays "" when
                                // getValueType throws.
                                if (currentSelectedDatatype.endsWith("Text") && !valueType.equals("Number") && !valueType.equals("DateTime"))
                                    js.add("javascript:document.getElementById('"
                                            + String.valueOf(fieldIds.get(selectedFormFieldName))
                                            + "').scrollIntoView()");
                                nfWebViewBase.loadUrl(js, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                dismissProgressDialog();
            }
        });

        formFieldsDialog = alertDialog.create();
        // dialog display at right top corner
        WindowManager.LayoutParams wmlp = formFieldsDialog.getWindow().getAttributes();
        wmlp.gravity = Gravity.RIGHT | Gravity.TOP;
        wmlp.y = 50;  // set the menu dialog y position
        formFieldsDialog.setCanceledOnTouchOutside(true);
        formFieldsDialog.getWindow().setAttributes(wmlp);
        formFieldsDialog.getWindow().setLayout(50, 100);
        formFieldsDialog.show();
    }

    /**
     * Labels each control of page pageId by its model displayName, else by its field name with
     * underscores turned into spaces, so first_name becomes first name. Returns null when the page
     * cannot be read.
     */
    private String[] getFormFields() {
        try {
            ArrayList<NFXTemplate.Control> controlList = NFXTemplate.getPage(pageId).getControls();
            String[] formFields = new String[controlList.size()];
            for (int index = 0; index < controlList.size(); index++) {
                NFXTemplate.Control control = controlList.get(index);
                String name = getModelValue(control.getFieldId(), "displayName");
                if (name != null && name.length() > 0)
                    formFields[index] = name;
                else
                    formFields[index] = control.getPageControlLayout().getFieldName().replaceAll("_", " ");
            }
            return formFields;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Listener onExitButton click.
    @Override
    public void onExitClick(AileronIM v) {
        // Closes the pad and, when a field is selected, stores the strokes only if they differ
        // from the saved ones, draws them into the sign_ element scaled by formPageWidth /
        // currentFieldWidth (612 / 204 gives 3), clears the highlight, and runs the location-aware
        // check after a real change. The strokes map is emptied afterwards.
        hideSignature();
        String fieldName;

        if (currentSelectedIdFormFieldId != 0) {
            fieldName = getModelValue(currentSelectedIdFormFieldId, "name");
            isSignature = false;
            boolean valueUpdated = Boolean.FALSE;
            List<VOStroke> vos = aileronIM.getStrokes();
            if (vos != null) {
                if (!NFXValue.sameValueStrokes(documentId, fieldName, vos)) {
                    NFXValue.storeValueStrokes(documentId, vos, fieldName);
                    valueUpdated = Boolean.TRUE;
                }
            }
            strokes.put(fieldName, aileronIM.getStrokes());
            ArrayList<String> js = new ArrayList<String>();

            float widthFactor = formPageWidth / currentFieldWidth;
            js.add("javascript:annotate('sign_" + currentSelectedIdFormFieldId + "','"
                    + ImageUtil.convertSignatureStrokesToPng(
                    aileronIM.getStrokes(), currentFieldWidth, currentFieldHeight, widthFactor).replaceAll("\n", "")
                    + "')");
            strokes.clear();
            js.add("javascript:document.getElementById('sign_" + currentSelectedIdFormFieldId
                    + "').style.backgroundColor='' ");
            js.add("javascript:document.getElementById('sign_" + currentSelectedIdFormFieldId
                    + "').style.background='' ");
            if (valueUpdated)
                js.add("javascript:checkSetLocationAware('sign_" + currentSelectedIdFormFieldId + "', '');");
            nfWebViewBase.loadUrl(js, null);
        }
        invalidateOptionsMenu();
        currentSelectedIdFormFieldId = 0;
    }

    /**
     * Commits an open pad like onExitClick, but draws only when the field size is known, refreshes
     * the document after storing new strokes, and keeps the strokes map. Nothing happens unless
     * the pad is open.
     */
    public void saveSignature() {
        if (aileronIM != null && isSignature) {
            hideSignature();
            String fieldName;

            if (currentSelectedIdFormFieldId != 0 && currentFieldWidth != 0 && currentFieldHeight != 0) {
                fieldName = getModelValue(currentSelectedIdFormFieldId, "name");
                boolean valueUpdated = Boolean.FALSE;
                List<VOStroke> vos = aileronIM.getStrokes();
                if (vos != null) {
                    if (!NFXValue.sameValueStrokes(documentId, fieldName, vos)) {
                        NFXValue.storeValueStrokes(documentId, vos, fieldName);
                        NFXDocument.refresh(currentDocument);
                        valueUpdated = Boolean.TRUE;
                    }
                }
                strokes.put(fieldName, aileronIM.getStrokes());
                ArrayList<String> js = new ArrayList<String>();

                float widthFactor = formPageWidth / currentFieldWidth;
                js.add("javascript:annotate('sign_" + currentSelectedIdFormFieldId + "','"
                        + ImageUtil.convertSignatureStrokesToPng(aileronIM.getStrokes(),
                        currentFieldWidth, currentFieldHeight, widthFactor).replaceAll("\n", "")
                        + "')");
                js.add("javascript:document.getElementById('sign_"
                        + currentSelectedIdFormFieldId + "').style.backgroundColor='' ");
                js.add("javascript:document.getElementById('sign_"
                        + currentSelectedIdFormFieldId + "').style.background='' ");

                if (valueUpdated)
                    js.add("javascript:checkSetLocationAware('sign_" + currentSelectedIdFormFieldId
                            + "', '');");
                nfWebViewBase.loadUrl(js, null);
            }
            invalidateOptionsMenu();
            currentSelectedIdFormFieldId = 0;
            isSignature = false;
        }
    }

    /**
     * Commits the strokes through onExitClick when the pad is open, otherwise just makes sure it
     * is hidden.
     */
    private void saveOrDismissSignature() {
        if (aileronIM != null) {
            if (isSignature)
                onExitClick(aileronIM);
            else
                hideSignature();
        }
    }

    /**
     * Fetches the print token on a new thread, because getResult blocks until AccountManager
     * answers. An answer needing user consent carries an intent, launched for a result with
     * FLAG_ACTIVITY_NEW_TASK removed, since a new-task launch gives no result back to this
     * activity. A token is saved and print runs again, now reaching SelectPrinterTask.
     */
    void gotAccount(final AccountManager manager, final Account account) {
        new Thread() {
            @Override
            public void run() {
                try {
                    final Bundle bundle = manager.getAuthToken(account, AUTH_TOKEN_TYPE, true, null, null).getResult();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                if (bundle.containsKey("intent")) {
                                    Intent intent = bundle.getParcelable("intent");
                                    intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivityForResult(intent, 2000);
                                } else if (bundle.containsKey("authtoken")) {
                                    SharedPreferenceManager.setPreference(R.string.preference_auth_token, bundle.getString("authtoken"));
                                    print();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Hides the help overlay, then handles the form's menu items; print and share are refused with
     * a message unless preference_offline is "OFF" or unset. Items not handled here go to the base
     * class.
     */
    @Override
    public void optionsItemSelected(int itemId) {
        RelativeLayout rel_help_guide = (RelativeLayout) this.findViewById(R.id.relative_form_helpguide);
        if (rel_help_guide != null && rel_help_guide.getVisibility() == View.VISIBLE) {
            rel_help_guide.setVisibility(View.GONE);
        }
        String offlineMode = "OFF";

        if (SharedPreferenceManager.getPreference(R.string.preference_offline) != null) {
            offlineMode = SharedPreferenceManager.getPreference(R.string.preference_offline);
        }
        switch (itemId) {
            case R.id.print:
                if (offlineMode.equals("OFF"))
                    print();
                else
                    buildAlertMessagePopup(getResources().getString(R.string.server_forcedoffline_msg));
                break;
            case R.id.share:
                if (offlineMode.equals("OFF"))
                    sendMail();
                else
                    buildAlertMessagePopup(getResources().getString(R.string.server_forcedoffline_msg));
                break;
            case R.id.rename:
                buildDocumentRenamePopup();
                break;
            case R.id.tableOfContents:
                // A one-page form goes straight to its field list instead of the page list.
                if (noOfPages == 1)
                    buildFormfields();
                else
                    buildTableOfContents();
                break;
            case R.id.copy:
                copyAll();
                break;
            case R.id.paste:
                pasteAll();
                break;
            case R.id.attachment_menu:
                showAttachments();
                break;
            case R.id.review_and_submit:
                // Commits an open signature before the messages are checked.
                saveSignature();
                handleErrorWarningSubmit();
                break;
            default:
                super.optionsItemSelected(itemId);
                break;
        }
    }

    /**
     * Rows for the page list dialog; only the array length is used, and each row shows the
     * localized page name for its position.
     */
    class PageListAdapter extends BaseAdapter {
        Activity activity;
        public String[] list;

        public PageListAdapter(Activity activity, String[] list) {
            this.activity = activity;
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.length;
        }

        @Override
        public synchronized void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = activity.getLayoutInflater();
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.page_list_item, null);
                holder = new ViewHolder();
                holder.instanceName = (TextView) convertView.findViewById(R.id.pageName);
                holder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                holder.instanceName.setTextColor(Color.BLACK);
                holder.instanceName.setTextSize(20);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The arrow, which opens the field list for the page, is hidden on pages without
            // controls. Tapping the name goes to the page; tapping the arrow sets pageId and lists
            // that page's fields.
            if (NFXTemplate.getPage(position).getControls().size() == 0)
                holder.arrow.setVisibility(View.INVISIBLE);
            else
                holder.arrow.setVisibility(View.VISIBLE);
            holder.instanceName.setText(getResources().getString(R.string.data_defaultpagename_format,
                    Integer.toString(position + 1)));
            holder.instanceName.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (tableOfContentsDialog != null)
                        tableOfContentsDialog.cancel();
                    new pageLoadingIndicator().execute(position);
                }
            });
            holder.arrow.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    pageId = position;
                    buildFormfields();
                }
            });
            return convertView;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            ImageView arrow;
            TextView instanceName;
        }
    }

    /**
     * Holds the three text views of one message row while the dialog fills it.
     */
    private class MessageViewHolder {
        TextView fieldName;
        TextView fieldValue;
        TextView fieldValidation;
    }

    /**
     * Confirms each JavaScript alert at once and returns true, so the WebView shows no alert
     * dialog.
     */
    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            result.confirm();
            return true;
        }
    }

    /**
     * Methods the page script calls through documentContextInterface. WebView runs them on its own
     * bridge thread, so those that touch views post work to the UI thread through runOnUiThread or
     * mHandler.
     */
    final class DocumentContextInterface {
        /**
         * Returns the stored script of the named NFXApi package, or "" when the package or its
         * script is absent.
         */
        @android.webkit.JavascriptInterface
        public String loadApiJavaScript(String apiPackage) {
            NFXApi nfXApi = NFXApi.queryForId(apiPackage);
            if (nfXApi != null && nfXApi.getScript() != null) {
                return nfXApi.getScript();
            }
            return "";
        }

        @android.webkit.JavascriptInterface
        // saves the form page html to a file
        public void saveHTMLOfFormPage(final String value) throws IOException {
            FileUtil.writeHTMLToFile("FormPageHTML.txt", value);
        }

        /**
         * True when the trimmed text parses with DateUtil.TIME_FORMAT_HMS_12HR or is blank, false
         * when parsing throws.
         */
        @android.webkit.JavascriptInterface
        public boolean isTime12HoursFormat(String timeInString) {
            if (timeInString.trim().length() > 0) {
                try {
                    SimpleDateFormat timeFormatter = DateUtil.TIME_FORMAT_HMS_12HR;
                    Date date = timeFormatter.parse(timeInString.trim());
                    return true;
                } catch (Exception e) {
                    return false;
                }
            } else {
                // field is empty so return true (not a validation error)
                return true;
            }
        }

        @android.webkit.JavascriptInterface
        public String getCurrentDate() {
            return DateUtil.getCurrentDate();
        }

        /**
         * Parses a 12-hour time and prints it with the given pattern in English; blank input, a
         * blank pattern or any failure returns the input unchanged.
         */
        @android.webkit.JavascriptInterface
        public String formatTime(String timeString, String format) {
            if (timeString.trim().length() > 0 && format.trim().length() > 0) {
                try {
                    SimpleDateFormat sdfInput = DateUtil.TIME_FORMAT_HMS_12HR;
                    Date date = sdfInput.parse(timeString);
                    DateFormat sdfFormat = new SimpleDateFormat(format, Locale.ENGLISH);
                    return sdfFormat.format(date);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return timeString;
        }

        /**
         * Milliseconds since the epoch for a date in DateUtil.DATE_FORMAT_DMY_LONG_GMT form, or 0
         * when parsing fails.
         */
        @android.webkit.JavascriptInterface
        public long convertDatetoMS(String date) {
            long convertToMillisecs = 0;
            try {
                Date dateInMillisecs = DateUtil.DATE_FORMAT_DMY_LONG_GMT.parse(date);
                convertToMillisecs = dateInMillisecs.getTime();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertToMillisecs;
        }

        /**
         * The two long-date patterns, matched ignoring case, are mapped to DateUtil's
         * DATE_FORMAT_LONG_WITH_DOW and DATE_FORMAT_LONG_WITH_DIM; any other pattern goes to
         * DateUtil.formatDate as given.
         */
        @android.webkit.JavascriptInterface
        public String formatDate(String dateStringInMs, String pattern) {
            String formattedString;

            if (pattern.equalsIgnoreCase("EEEE, MMMM d, yyyy")) {
                formattedString = DateUtil.formatDate(dateStringInMs, DateUtil.DATE_FORMAT_LONG_WITH_DOW);
            } else if (pattern.equalsIgnoreCase("dddd, MMMM d, yyyy"))
                formattedString = DateUtil.formatDate(dateStringInMs, DateUtil.DATE_FORMAT_LONG_WITH_DIM);
            else
                // apply regular
                formattedString = DateUtil.formatDate(dateStringInMs, pattern);

            return formattedString;
        }

        @android.webkit.JavascriptInterface
        public boolean isValidDate(String inputString) {
            return DateUtil.isValidDate(inputString);
        }

        /**
         * True when the field has at least one error or warning stored.
         */
        @android.webkit.JavascriptInterface
        public boolean getFieldErrorList(String fieldName) {
            if (isMandatoryFieldsErrorsMap.get(fieldName) != null && isMandatoryFieldsErrorsMap.get(fieldName).size() > 0)
                return true;
            else if (isMandatoryFieldsWarningsMap.get(fieldName) != null && isMandatoryFieldsWarningsMap.get(fieldName).size() > 0)
                return true;
            return false;
        }

        /**
         * Lets the script clear messages; a null, empty or "undefined" name clears every field, as
         * in resetErrorMessage.
         */
        @android.webkit.JavascriptInterface
        public void resetErrors(String currentSelectedFieldName, String currentSelectedValidationMessage) {
            resetErrorMessage(currentSelectedFieldName, currentSelectedValidationMessage);
        }

        /**
         * Stores one message the page script reports. Known ids are replaced by localized text,
         * max and min length filled from the field's model. ValidNfapiError, ValueNfapiError and
         * the Value ids make the map non-empty and store an error; otherwise only
         * ValidNfapiWarning stores a warning, and any other id stores nothing.
         */
        @android.webkit.JavascriptInterface
        public void validateMandatoryFieldsFromBE(int currentSelectedIdFormFieldId, String currentSelectedValidationMessageId,
                                                  String currentSelectedValidationMessage, String currentSelectedFieldValue) {
            String currentSelectedFieldName = getModelValue(currentSelectedIdFormFieldId, "name");
            String datatype = fieldType.get(currentSelectedIdFormFieldId);
            if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueMandatoryMessage"))
                currentSelectedValidationMessage = getResources().getString(R.string.value_cannotbeblank_msg);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueUnparseableBooleanMessage"))
                currentSelectedValidationMessage = getResources().getString(R.string.value_unparseableboolean_msg);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueUnparseableNumberMessage"))
                currentSelectedValidationMessage = getResources().getString(R.string.value_unparseablenumber_msg);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueMaxLengthMessage"))
                currentSelectedValidationMessage = getResources().getString(R.string.value_maximumlength_format, Integer.valueOf(getModelValue(currentSelectedIdFormFieldId, "maxLength")));
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueMinLengthMessage"))
                currentSelectedValidationMessage = getResources().getString(R.string.value_minimumlength_format, Integer.valueOf(getModelValue(currentSelectedIdFormFieldId, "minLength")));
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueUnparseableDateTimeMessage"))
                currentSelectedValidationMessage = getResources().getString(R.string.value_unparseabledatetime_msg);
            HashMap<String, String> map = new HashMap<String, String>();
            if (currentSelectedValidationMessageId.equalsIgnoreCase("ValidNfapiError"))
                map.put(FIELD_DATA_TYPE, null);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueMandatoryMessage")) {
                map.put(FIELD_DATA_TYPE, datatype);
                // A blank mandatory value shows in its row as the localized blank-value text.
                currentSelectedFieldValue = getResources().getString(R.string.value_blankvalue_msg);
            } else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueUnparseableBooleanMessage"))
                map.put(FIELD_DATA_TYPE, datatype);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueUnparseableNumberMessage"))
                map.put(FIELD_DATA_TYPE, datatype);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueMaxLengthMessage"))
                map.put(FIELD_DATA_TYPE, datatype);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueMinLengthMessage"))
                map.put(FIELD_DATA_TYPE, datatype);
            else if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueUnparseableDateTimeMessage"))
                map.put(FIELD_DATA_TYPE, datatype);
            // error
            if (currentSelectedValidationMessageId.equalsIgnoreCase("ValueNfapiError")) {
                map.put(FIELD_DATA_TYPE, null);
                if (currentSelectedFieldValue.equals(""))
                    currentSelectedFieldValue = getResources().getString(R.string.value_blankvalue_msg);
            }
            // A key stored with a null value still counts toward size, so error ids with a null
            // data type are stored as errors too.
            if (map.size() > 0) {
                map.put(FIELD_VALUE, currentSelectedFieldValue);
                storeMessage(currentSelectedFieldName, currentSelectedValidationMessage, map, true);
            }
            // warning
            else {
                if (currentSelectedValidationMessageId.equalsIgnoreCase("ValidNfapiWarning"))
                    map.put(FIELD_DATA_TYPE, null);
                if (map.size() > 0) {
                    map.put(FIELD_VALUE, currentSelectedFieldValue);
                    storeMessage(currentSelectedFieldName, currentSelectedValidationMessage, map, false);
                }
            }
        }

        /**
         * Lets the script flip a field's isMandatory model attribute; fields not in the model are
         * ignored.
         */
        @android.webkit.JavascriptInterface
        public void setFieldMandatoryById(int currentSelectedIdFormFieldId, boolean isMandatory) {
            putModelValue(currentSelectedIdFormFieldId, "isMandatory",
                    isMandatory ? "true" : "false");
        }

        /**
         * Forces the soft keyboard open through toggleSoftInput.
         */
        @android.webkit.JavascriptInterface
        public void showKeyboard() {
            InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        @android.webkit.JavascriptInterface
        public void getLocation() {
            getCurrentLocation();
        }

        /**
         * Saves the current position as metadata of the field's value: it rewrites the cached
         * value, then attaches Latitude, Longitude and a GMT time stamp. When the wait ends with
         * the lookup still running, coordinates from an earlier lookup are used; nothing is
         * written while both are null.
         */
        @android.webkit.JavascriptInterface
        public void setLocation(int currentSelectedIdFormFieldId) {
            FormActivity.this.currentSelectedIdFormFieldId = currentSelectedIdFormFieldId;
            try {
                // wait up to 5 seconds for a pending location request
                int count = 0;
                while (count < 200 && gettingCurrentLocation) {
                    try {
                        count++;
                        Thread.sleep(25);
                    } catch (Exception e) {
                    }
                }

                if (currentLatitude != null && currentLongitude != null) {
                    ObjectNode json = NaturalFormsApplication.objectMapper.createObjectNode();
                    json.put("Latitude", currentLatitude.toString());
                    json.put("Longitude", currentLongitude.toString());
                    json.put("TimeStamp", new Date().toGMTString());
                    // The cached value has <br /> for newlines, and that form is what gets written
                    // back.
                    String date = getFieldValueById(currentSelectedIdFormFieldId);
                    NFXValue.createValue(documentId, getModelValue(currentSelectedIdFormFieldId, "name"), date);
                    NFXValue.updateValueMetadata(documentId, getModelValue(currentSelectedIdFormFieldId, "name"), json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Opens AnnotationActivity for a Graphics field tapped in the page, passing its size, the
         * current page and any strokes kept for it through ParcelableStrokes; the result returns
         * in onActivityResult under ANNOTATE_REQUEST.
         */
        @android.webkit.JavascriptInterface
        public void annotateImage(int currentSelectedIdFormFieldId, int width, int height) {
            FormActivity.this.currentSelectedIdFormFieldId = currentSelectedIdFormFieldId;
            Intent intent = new Intent(getApplicationContext(), AnnotationActivity.class);
            intent.putExtra("width", width);
            intent.putExtra("height", height);
            intent.putExtra(DOCUMENT_ID, documentId);
            intent.putExtra("pageId", pageId);
            String currentSelectedFieldName = getModelValue(currentSelectedIdFormFieldId, "name");
            intent.putExtra("fieldName", currentSelectedFieldName);
            if (strokes.get(currentSelectedFieldName) != null)
                ParcelableStrokes.setStrokes(strokes.get(currentSelectedFieldName));
            else
                ParcelableStrokes.setStrokes(null);
            startActivityForResult(intent, ANNOTATE_REQUEST);
        }

        /**
         * Replaces an earlier toast so page toasts do not stack. position is zero-based, so
         * position 2 with 5 pages formats as page 3 and 3 of 5.
         */
        @android.webkit.JavascriptInterface
        public void displayPageNoMsg(int position, int noOfPages) {
            if (toast != null)
                toast.cancel();
            toast = Toast
                    .makeText(
                            FormActivity.this,
                            getResources().getString(
                                    R.string.data_defaultpagename_format,
                                    Integer.toString(position + 1))
                                    + "                                                   ("
                                    + getResources().getString(R.string.navigation_pageofpages_format,
                                    (position + 1), noOfPages)
                                    + " )", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, 50);
            toast.show();
        }

        /**
         * Called by the script when it shows a page: stores the page in pageId, then on the UI
         * thread shows the page toast, returns the previous indicator to a plain circle and marks
         * the new one with its 1-based number. The string must parse as an int.
         */
        @android.webkit.JavascriptInterface
        public void changePageIndicator(String currentPosition) {
            final int position = Integer.parseInt(currentPosition);
            pageId = position;

            runOnUiThread(new Runnable() {
                public void run() {
                    displayPageNoMsg(position, noOfPages);
                    Button previousPageButton = (Button) findViewById(previousSelectedPageIndicator);
                    if (previousPageButton != null) {
                        previousPageButton.setBackgroundResource(R.drawable.pagination_circle);
                        if (previousPageButton.getText() != "") {
                            previousPageButton.setText("");
                        }
                    }
                    Button currentPageButton = (Button) findViewById(position);
                    currentPageButton.setBackgroundResource(R.drawable.pagination_number);
                    currentPageButton.setText(position + 1 + "");
                    currentPageButton.setPadding(0, 0, 0, 2);
                    currentPageButton.setTextColor(Color.BLACK);
                    previousSelectedPageIndicator = position;
                }
            });
        }

        /**
         * Opens the pad for a Signature field tapped in the page, as
         * captureSignatureFromFormFields does, but first scrolls the sign_ element into view and
         * finds the field name from the id.
         */
        @android.webkit.JavascriptInterface
        public void captureSignature(int currentSelectedIdFormFieldId, final int width, final int height) {
            FormActivity.this.currentSelectedIdFormFieldId = currentSelectedIdFormFieldId;
            currentFieldWidth = width;
            currentFieldHeight = height;
            runOnUiThread(new Runnable() {
                public void run() {
                    nfWebViewBase.loadUrl(null, "javascript:document.getElementById('sign_"
                            + FormActivity.this.currentSelectedIdFormFieldId + "').scrollIntoView(); ");

                    pageIndicatorBar.setVisibility(View.GONE);
                    aileronIM.setVisibility(View.VISIBLE);

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    float densityDpi = metrics.density * metrics.density;
                    signatureHeight = (int) (densityDpi * 140.0);
                    aileronIM.setBackgroundImage(ImageUtil.getDrawableBackground(metrics.widthPixels, signatureHeight));
                    signatureHeight = aileronIM.getHeight();
                    int newWebViewHeight = nfWebViewBaseHeight - signatureHeight;
                    ViewGroup.LayoutParams lp = nfWebViewBase.getLayoutParams();
                    lp.height = newWebViewHeight;
                    nfWebViewBase.setLayoutParams(lp);
                    aileronIM.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    isSignature = true;
                    List<VOStroke> currentSelectedSignatureStrokes = new ArrayList<VOStroke>();
                    if (documentId != null && FormActivity.this.currentSelectedIdFormFieldId != 0) {
                        currentSelectedSignatureStrokes = NFXValue.getValueStrokesList(documentId, getModelValue(FormActivity.this.currentSelectedIdFormFieldId, "name"));
                    }
                    aileronIM.setStrokes(currentSelectedSignatureStrokes);
                }
            });
        }

        /**
         * Returns the cached value, with <br /> for newlines, or "" when none is cached.
         */
        @android.webkit.JavascriptInterface
        public String getFieldValueById(int currentSelectedIdFormFieldId) {
            String currentSelectedFieldName = getModelValue(currentSelectedIdFormFieldId, "name");
            if (FormActivity.this.fieldValues.containsKey(currentSelectedFieldName))
                return FormActivity.this.fieldValues.get(currentSelectedFieldName);
            return "";
        }

        /**
         * True when the named field is a Signature or Graphics control and the document holds a
         * non-empty stroke list for it.
         */
        @android.webkit.JavascriptInterface
        public boolean getFieldStrokesByName(String currentSelectedFieldName) {
            if (FormActivity.this.fieldIds.containsKey(currentSelectedFieldName)) {
                int currentSelectedFieldId = FormActivity.this.fieldIds.get(currentSelectedFieldName);
                String currentSelectedDatatype = FormActivity.this.fieldType.get(currentSelectedFieldId);
                if (currentSelectedDatatype.equals("Signature") || currentSelectedDatatype.equals("Graphics")) {
                    ForeignCollection<NFXValue> valueList = currentDocument.getValues();
                    if (valueList != null) {
                        // iterate over a copied list instead of the ormlite collection
                        List<NFXValue> listOfValues = new ArrayList<NFXValue>(valueList);
                        for (NFXValue value : listOfValues) {
                            if (value.getFieldName().equals(currentSelectedFieldName)) {
                                List<VOStroke> strokes = value.getValueStrokesList();
                                if (strokes != null && strokes.size() > 0) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * The page calls this to start pageLoading, which pushes all the form data.
         */
        @android.webkit.JavascriptInterface
        public void initPages() {
            new pageLoading().execute();
        }

        /**
         * Redraws saved strokes on page pageId: for each Graphics or Signature control with
         * strokes it renders a PNG scaled by page width / field width and sends it to annotate,
         * signatures into their sign_ element with the highlight cleared. A failure is printed and
         * stops the remaining controls from being drawn.
         */
        @android.webkit.JavascriptInterface
        public void displayGraphicsImage() throws SQLException {
            try {
                NFXTemplate.Page page = NFXTemplate.getPage(pageId);
                float formPageWidth = page.getWidth();
                float formPageHeight = page.getHeight();
                for (NFXTemplate.Control control : page.getControls()) {
                    NFXTemplatePage.PageControlLayout pageControlLayout = control.getPageControlLayout();
                    String attributeType = pageControlLayout.getType();
                    if (attributeType.equalsIgnoreCase("Graphics")
                            || attributeType.equalsIgnoreCase("Signature")) {
                        String fieldName = pageControlLayout.getFieldName();
                        int width = pageControlLayout.getWidth();
                        int height = pageControlLayout.getHeight();
                        List<VOStroke> strokes = NFXValue.getValueStrokesList(documentId, fieldName);
                        if (strokes != null && strokes.size() > 0) {
                            ArrayList<String> javaScriptEvents = new ArrayList<String>();
                            float widthFactor = formPageWidth / width;
                            if (attributeType.equalsIgnoreCase("Signature")) {
                                javaScriptEvents.add("javascript:annotate('sign_" + fieldIds.get(fieldName)
                                        + "','" + ImageUtil.convertSignatureStrokesToPng(strokes, width,
                                        height, widthFactor).replaceAll("\n", "") + "')");
                                javaScriptEvents.add("javascript:document.getElementById('sign_"
                                        + control.getFieldId() + "').style.backgroundColor='' ");
                                javaScriptEvents.add("javascript:document.getElementById('sign_"
                                        + control.getFieldId() + "').style.background='' ");
                            } else {
                                javaScriptEvents.add("javascript:annotate('" + fieldIds.get(fieldName)
                                        + "','" + ImageUtil.convertStrokesToPng(strokes, width,
                                        height, widthFactor).replaceAll("\n", "") + "')");
                            }
                            nfWebViewBase.loadUrl(javaScriptEvents, null);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Persists a value edited in the page, caches it with newlines as <br />, and rebuilds the
         * menu on the UI thread so the icons are recomputed.
         */
        @android.webkit.JavascriptInterface
        public void saveFields(int currentSelectedIdFormFieldId, String currentSelectedIdFormFieldValue) {
            FormActivity.this.currentSelectedIdFormFieldId = currentSelectedIdFormFieldId;
            FormActivity.this.currentSelectedIdFormFieldValue = currentSelectedIdFormFieldValue;
            String currentSelectedFieldName = getModelValue(currentSelectedIdFormFieldId, "name");
            NFXValue.createValue(documentId, currentSelectedFieldName, FormActivity.this.currentSelectedIdFormFieldValue);
            FormActivity.this.fieldValues.put(currentSelectedFieldName, currentSelectedIdFormFieldValue.replaceAll("\n", "<br />"));
            runOnUiThread(new Runnable() {
                public void run() {
                    invalidateOptionsMenu();
                }
            });
        }

        /**
         * Lets the page script avoid opening a second picker: true while a time picker is open or
         * the option-list dialog flag is set; the date variant checks the date picker the same
         * way.
         */
        @android.webkit.JavascriptInterface
        public boolean isTimePickerAndDialogActivityOn() {
            if (timepickerDialog != null || SharedPreferenceManager.getBooleanPreference(R.string.preference_dialog_activity_active))
                return true;
            return false;
        }

        @android.webkit.JavascriptInterface
        public boolean isDatePickerAndDialogActivityOn() {
            if (datepickerDialog != null || SharedPreferenceManager.getBooleanPreference(R.string.preference_dialog_activity_active))
                return true;
            return false;
        }

        /**
         * True while either picker dialog field is non-null; both dismiss paths set them back to
         * null.
         */
        @android.webkit.JavascriptInterface
        public boolean isTimePickerAndDatePickerOn() {
            if (timepickerDialog != null || datepickerDialog != null)
                return true;
            return false;
        }

        /**
         * Records the field and mask, then on the UI thread opens a date picker seeded from the
         * field's cached value, or today when the value is blank or cannot be read. An open dialog
         * is reused rather than replaced.
         */
        @android.webkit.JavascriptInterface
        public void datePicker(String currentSelectedMask, int currentSelectedIdFormFieldId, String currentSelectedIdformFieldValue) {
            FormActivity.this.currentSelectedIdFormFieldId = currentSelectedIdFormFieldId;
            FormActivity.this.currentSelectedIdFormFieldValue = currentSelectedIdformFieldValue;
            FormActivity.this.currentSelectedMask = currentSelectedMask;

            //handler to run datepicker on the UI thread
            mHandler.post(new Runnable() {
                public void run() {
                    Calendar cal = Calendar.getInstance();
                    int currentYear;
                    int currentMonth;
                    int currentDayOfMonth;
                    String fieldValue = getFieldValueById(FormActivity.this.currentSelectedIdFormFieldId);

                    try {
                        // if the current value is not null or empty, apply it to date picker
                        if (!fieldValue.trim().equalsIgnoreCase("")) {
                            Date date = DateUtil.formatPickerDate(fieldValue);
                            cal.setTime(date);
                            currentYear = cal.get(Calendar.YEAR);
                            currentMonth = cal.get(Calendar.MONTH);
                            currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                        } else { // value is empty, take from the calendar instead.
                            currentYear = cal.get(Calendar.YEAR);
                            currentMonth = cal.get(Calendar.MONTH);
                            currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                        }
                    } catch (NullPointerException e) {
                        // value is not valid, default to system date
                        currentYear = cal.get(Calendar.YEAR);
                        currentMonth = cal.get(Calendar.MONTH);
                        currentDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                    }

                    if (datepickerDialog == null) {
                        // Built with no date-set callback; all three buttons share the listener
                        // below.
                        datepickerDialog = new DatePickerDialog(FormActivity.this,
                                null, currentYear, currentMonth, currentDayOfMonth);
                        // Clear sends an empty value; Done sends the picked day and month from the
                        // dd-MMM formatter plus the picker year, such as 05-Mar-2024 in an English
                        // locale, with the field's mask; Cancel only closes. Each path cancels the
                        // dialog and sets the field to null so the next call builds a new one.
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (FormActivity.this.currentSelectedIdFormFieldId != 0) {
                                    ArrayList<String> js = new ArrayList<String>();
                                    DatePicker picker = datepickerDialog.getDatePicker();
                                    if (which == DialogInterface.BUTTON_NEUTRAL) {
                                        js.add("javascript:showData('"
                                                + FormActivity.this.currentSelectedIdFormFieldId + "', '', '')");
                                        js.add("javascript:document.getElementById('"
                                                + FormActivity.this.currentSelectedIdFormFieldId
                                                + "').style.backgroundColor='' ");
                                        js.add("javascript:document.getElementById('"
                                                + FormActivity.this.currentSelectedIdFormFieldId
                                                + "').style.background='' ");
                                        nfWebViewBase.loadUrl(js, null);
                                    } else if (which == DialogInterface.BUTTON_POSITIVE) {
                                        SimpleDateFormat formatter = new SimpleDateFormat("dd-MMM");
                                        Date date = new Date(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
                                        String convertedDate = formatter.format(date);
                                        js.add("javascript:showData('"
                                                + FormActivity.this.currentSelectedIdFormFieldId + "','" + convertedDate + "-"
                                                + picker.getYear() + "', '" + FormActivity.this.currentSelectedMask + "')");
                                        js.add("javascript:document.getElementById('"
                                                + FormActivity.this.currentSelectedIdFormFieldId
                                                + "').style.backgroundColor='' ");
                                        js.add("javascript:document.getElementById('"
                                                + FormActivity.this.currentSelectedIdFormFieldId
                                                + "').style.background='' ");
                                        nfWebViewBase.loadUrl(js, null);
                                    }
                                }
                                datepickerDialog.cancel();
                                datepickerDialog = null;
                            }
                        };

                        datepickerDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.action_done), listener);
                        datepickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.action_clear), listener);
                        datepickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), listener);
                        datepickerDialog.show();
                        datepickerDialog.setCanceledOnTouchOutside(false);

                    }
                    // Also clears the field when the dialog closes another way, so the open checks
                    // report it as closed.
                    datepickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (datepickerDialog != null) {
                                datepickerDialog.cancel();
                                datepickerDialog = null;
                            }
                        }
                    });
                }
            });
        }

        /**
         * Works like datePicker, seeded from the cached value or the current time. A new dialog
         * starts with timePickerSelectedButton at BUTTON_POSITIVE, so Done reaches
         * mTimeSetListener with writing allowed; Clear and Cancel go through the listener below,
         * which records the button first.
         */
        @android.webkit.JavascriptInterface
        public void timePicker(String currentSelectedMask, int currentSelectedIdFormFieldId, String currentSelectedIdFormFieldValue) {
            FormActivity.this.currentSelectedIdFormFieldId = currentSelectedIdFormFieldId;
            FormActivity.this.currentSelectedIdFormFieldValue = currentSelectedIdFormFieldValue;
            FormActivity.this.currentSelectedMask = currentSelectedMask;

            //handler to run timepicker on the UI thread
            mHandler.post(new Runnable() {
                public void run() {
                    Calendar cal = Calendar.getInstance();
                    int currentHour;
                    int currentMinute;

                    String fieldValue = getFieldValueById(FormActivity.this.currentSelectedIdFormFieldId);

                    try {
                        // if the current value is not null or empty, apply it to time picker
                        if (!fieldValue.trim().equalsIgnoreCase("")) {
                            Date date = DateUtil.formatTimeString(fieldValue);
                            cal.setTime(date);
                            currentHour = cal.get(Calendar.HOUR_OF_DAY);
                            currentMinute = cal.get(Calendar.MINUTE);
                        } else { // value is empty, take from the calendar instead.
                            currentHour = cal.get(Calendar.HOUR_OF_DAY);
                            currentMinute = cal.get(Calendar.MINUTE);
                        }
                    } catch (NullPointerException e) {
                        // value is not valid, default to system date
                        currentHour = cal.get(Calendar.HOUR_OF_DAY);
                        currentMinute = cal.get(Calendar.MINUTE);
                    }

                    if (timepickerDialog == null) {
                        timePickerSelectedButton = DialogInterface.BUTTON_POSITIVE;
                        // false asks for a 12-hour clock face.
                        timepickerDialog = new TimePickerDialog(FormActivity.this,
                                mTimeSetListener, currentHour, currentMinute, false);

                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                timePickerSelectedButton = which;
                                if (FormActivity.this.currentSelectedIdFormFieldId != 0 && timePickerSelectedButton == DialogInterface.BUTTON_NEUTRAL) {
                                    ArrayList<String> js = new ArrayList<String>();
                                    js.add("javascript:showData('"
                                            + FormActivity.this.currentSelectedIdFormFieldId + "', '', '')");
                                    js.add("javascript:document.getElementById('"
                                            + FormActivity.this.currentSelectedIdFormFieldId
                                            + "').style.backgroundColor='' ");
                                    js.add("javascript:document.getElementById('"
                                            + FormActivity.this.currentSelectedIdFormFieldId
                                            + "').style.background='' ");
                                    nfWebViewBase.loadUrl(js, null);
                                }
                                timepickerDialog.cancel();
                                timepickerDialog = null;
                            }
                        };

                        timepickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.action_clear), listener);
                        timepickerDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.action_cancel), listener);
                        timepickerDialog.show();
                        timepickerDialog.setCanceledOnTouchOutside(false);
                    }

                    timepickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if (timepickerDialog != null) {
                                timepickerDialog.cancel();
                                timepickerDialog = null;
                            }
                        }
                    });
                }
            });
        }

        /**
         * Writes the picked time only while a field is selected and the last button is
         * BUTTON_POSITIVE, then sets BUTTON_NEGATIVE so a repeated onTimeSet for the same dialog
         * writes nothing. The time is milliseconds after midnight printed by a GMT formatter, so
         * no zone shift applies: 14:30 gives (14*3600 + 30*60) * 1000 = 52,200,000; the largest,
         * 23:59, gives 86,340,000, within int.
         */
        private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (currentSelectedIdFormFieldId != 0 && timePickerSelectedButton == DialogInterface.BUTTON_POSITIVE) {
                    ArrayList<String> js = new ArrayList<String>();
                    String time = DateUtil.TIME_FORMAT_HMS_12HR_GMT.format((hourOfDay * 60 * 60 + minute * 60) * 1000);
                    js.add("javascript:showData('" + currentSelectedIdFormFieldId + "','" + time + "', '" + currentSelectedMask + "')");
                    js.add("javascript:document.getElementById('" + currentSelectedIdFormFieldId + "').style.backgroundColor='' ");
                    js.add("javascript:document.getElementById('" + currentSelectedIdFormFieldId + "').style.background='' ");
                    nfWebViewBase.loadUrl(js, null);
                    timePickerSelectedButton = DialogInterface.BUTTON_NEGATIVE;
                }
                timepickerDialog.cancel();
                timepickerDialog = null;
            }
        };

        /**
         * Set on the UI thread, then the menu is rebuilt so the check item's enabled state
         * follows; enableSubmit does the same with true.
         */
        @android.webkit.JavascriptInterface
        public void disableSubmit() {
            runOnUiThread(new Runnable() {
                public void run() {
                    isSubmitEnabled = false;
                    invalidateOptionsMenu();
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void enableSubmit() {
            runOnUiThread(new Runnable() {
                public void run() {
                    isSubmitEnabled = true;
                    invalidateOptionsMenu();
                }
            });
        }

        /**
         * Opens DialogActivity to pick an option for a list field unless the dialog-activity flag
         * is set. It sets that flag before starting, so calls while it stays true are ignored, and
         * onCreate clears it. The choice returns under OPTIONLIST_REQUEST.
         */
        @android.webkit.JavascriptInterface
        public void customSelectMenu(int currentSelectedIdFormFieldId, String currentSelectedIdFormFieldValue) { // for optionlist
            if (!SharedPreferenceManager.getBooleanPreference(R.string.preference_dialog_activity_active)) {
                FormActivity.this.currentSelectedIdFormFieldId = currentSelectedIdFormFieldId;
                String optionListName = getModelValue(currentSelectedIdFormFieldId, "displayName");
                Intent dialogActivity = new Intent(FormActivity.this, DialogActivity.class);
                dialogActivity.putExtra("fieldName", getModelValue(currentSelectedIdFormFieldId, "name"));
                dialogActivity.putExtra("templateId", templateId);
                dialogActivity.putExtra("optionListName", optionListName);
                dialogActivity.putExtra("selectedItem", currentSelectedIdFormFieldValue);
                SharedPreferenceManager.setPreference(R.string.preference_dialog_activity_active, true);
                startActivityForResult(dialogActivity, OPTIONLIST_REQUEST);
            }
        }

        /**
         * Formats a typed number with a pattern in the default locale. The currency symbol is
         * removed, locale-formatted input is turned into plain '.' form, and a numeric value is
         * formatted with the pattern and RoundingMode.UP. Non-numeric input gives "Error".
         * Example, US locale: "1,234.5" with "#,##0.00" becomes "1234.50", is formatted as
         * "1,234.50", then loses the grouping comma and the trailing zero, giving "1234.5".
         */
        @android.webkit.JavascriptInterface
        public String numberFormatter(String tempPattern, String inputValue, String isRawValue, String flag) {

            String currencySymbol = getSymbolsByLocale(Locale.getDefault())[2];
            if (!inputValue.trim().isEmpty()) {
                inputValue = inputValue.replace(currencySymbol, "").trim();
                // if the inputValue matches the numeric string pattern we are expecting, pre-format it for handling.
                if (inputValue.matches(buildRegexStringForLocale(Locale.getDefault()))) {
                    inputValue = convertToEnglishFormat(inputValue, tempPattern);
                }
                try {
                    Locale locale = Locale.getDefault();
                    if (isNumeric(inputValue)) {
                        NumberFormat numberFormatter = NumberFormat.getInstance(locale);
                        if (numberFormatter instanceof DecimalFormat) {
                            ((DecimalFormat) numberFormatter).applyPattern(tempPattern);
                            numberFormatter.setRoundingMode(RoundingMode.UP);
                        }

                        if (tempPattern.contains("."))
                            inputValue = numberFormatter.format(Double.parseDouble(inputValue));
                        else {
                            if (numberFormatter != null) {
                                numberFormatter.setRoundingMode(RoundingMode.UP);
                            }
                            // Truncation happens before formatting, so rounding up never applies
                            // here: 12.9 with "#,##0" gives 12.
                            inputValue = numberFormatter.format((int) Double.parseDouble(inputValue));
                        }
                    } else {
                        inputValue = "Error";
                    }
                } catch (Exception e) {
                    // applying the pattern can fail for some locales; fall back to the plain locale format

                    if (e.getClass() == IllegalArgumentException.class) {
                        // Only IllegalArgumentException, which applyPattern throws for a pattern
                        // it rejects, takes this fallback: the value is truncated to int and
                        // formatted in the plain locale style. Other exceptions give "Error".
                        Locale locale = Locale.getDefault();
                        if (isNumeric(inputValue)) {
                            NumberFormat numberFormatter = NumberFormat
                                    .getInstance(locale);
                            if (numberFormatter != null) {
                                numberFormatter.setRoundingMode(RoundingMode.UP);
                            }
                            inputValue = numberFormatter.format((int) Double.parseDouble(inputValue));
                        } else {
                            inputValue = "Error";
                        }
                    } else {
                        inputValue = "Error";
                    }
                }
            }

            // flag "false" strips spaces and the currency symbol from the result; isRawValue
            // "true" returns it here, otherwise the grouping separator is removed and zeros
            // trimmed.
            if (flag.equals("false"))
                inputValue = inputValue.replace(" ", "").replace(currencySymbol, "").trim();


            // get rid of trailing and starting zeroes, just in case...
            if (isRawValue.equals("true"))
                return inputValue;
            else
                return trimZeros(inputValue.replace(getSymbolsByLocale(Locale.getDefault())[1], ""));
        }

        /**
         * Turns parenthesized negatives into a minus sign, strips trailing zeros and then a
         * trailing separator only when a decimal separator is present, then drops leading zeros
         * unless one sits right before the separator. With '.': "(12.50)" gives "-12.5", "0.00"
         * gives "0", "007" gives "7", and "100" stays "100".
         */
        private String trimZeros(String inputValue) {
            String decimalSeparator = getSymbolsByLocale(Locale.getDefault())[0];
            if (inputValue != null && inputValue.startsWith("(") && inputValue.endsWith(")")) {
                inputValue = "-" + inputValue.substring(1, inputValue.length() - 1);
            }

            while (inputValue != null && inputValue.length() > 0 && inputValue.contains(decimalSeparator)
                    && (inputValue.endsWith("0") || inputValue.endsWith(decimalSeparator))) {
                inputValue = inputValue.substring(0, inputValue.length() - 1);
            }
            while (inputValue != null && inputValue.length() > 1 && inputValue.startsWith("0")
                    && !inputValue.startsWith("0" + decimalSeparator)) {
                inputValue = inputValue.substring(1, inputValue.length());
            }
            return inputValue;
        }

        private String[] getSymbolsByLocale(Locale locale) {
            String[] results = new String[3]; // decimal separator, thousands separator, currency symbol
            DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance(locale);
            results[0] = String.valueOf(decimalFormatSymbols.getDecimalSeparator());
            results[1] = String.valueOf(decimalFormatSymbols.getGroupingSeparator());
            results[2] = decimalFormatSymbols.getCurrencySymbol();
            return results;
        }

        @android.webkit.JavascriptInterface
        /**
         *  Converts a locale formatted number into a plain number string with '.' as decimal separator.
         */
        public String convertToEnglishFormat(String inputValue, String tempPattern) {
            String currencySymbol = getSymbolsByLocale(Locale.getDefault())[2];
            try {
                // Only input matching the locale regex is parsed. Patterns containing '.' give two
                // decimals through "#.00" without grouping, others the integer part. Example,
                // German locale: "1.234,5" becomes "1234.50" for "#,##0.00" and "1234" for
                // "#,##0". A ParseException leaves the stripped input as it is.
                inputValue = inputValue.replace(currencySymbol, "").trim();
                // if the inputValue matches the numeric string pattern we are expecting, process it numerically
                if (inputValue.matches(buildRegexStringForLocale(Locale.getDefault()))) {
                    Double outputValue = NumberFormat.getNumberInstance(Locale.getDefault()).parse(inputValue).doubleValue();
                    if (tempPattern.contains(".")) {
                        DecimalFormat commaFormat = new DecimalFormat("#.00");
                        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                        symbols.setDecimalSeparator('.');
                        commaFormat.setDecimalFormatSymbols(symbols);
                        commaFormat.setGroupingUsed(false);
                        inputValue = commaFormat.format(outputValue);
                    } else {
                        inputValue = Integer.valueOf(outputValue.intValue()).toString();
                    }
                }
            } catch (ParseException e) {
                // value is not numeric
            }
            return inputValue;
        }

        /**
         * Normalizes a plain '.' number. With a '.' in the format it prints two decimals through
         * "#.00", whose optional integer digit means 0.5 gives .50 while 3 gives 3.00; otherwise
         * it truncates to an int, so 12.9 gives 12. Input not matching the plain pattern comes
         * back unchanged.
         */
        @android.webkit.JavascriptInterface
        public String formatNumberWithDecimals(String input, String aIleronFormat) {
            if (input.matches("^\\-?([1-9]{1}[0-9]*(\\.[0-9]*)?|0(\\.[0-9]*)?|(\\.[0-9]*)?$)")) {
                Double outputValue = Double.parseDouble(input);
                if (aIleronFormat.contains(".")) {
                    DecimalFormat commaFormat = new DecimalFormat("#.00");
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator('.');
                    commaFormat.setDecimalFormatSymbols(symbols);
                    commaFormat.setGroupingUsed(false);
                    input = commaFormat.format(outputValue);
                } else {
                    input = Integer.valueOf((int) Double.parseDouble(input)).toString();
                }
            }
            return input;
        }

        /**
         * Builds a number string based on the current locale.
         *
         * @param locale
         * @return regex the locale number string.
         */
        private String buildRegexStringForLocale(Locale locale) {
            // Get the separators used by the locale
            DecimalFormatSymbols locDFS = DecimalFormatSymbols.getInstance(locale);
            // Accepts an optional minus and dollar sign, then grouped digits with an optional
            // fraction, ungrouped digits, a leading 0, or a bare fraction; the all-optional last
            // branch also matches "". Separators are escaped with a backslash. In a US locale the
            // grouped branch reads [1-9]{1}[0-9]{0,2}(\,[0-9]{3})*(\.[0-9]*)?, which accepts
            // 1,234.5.
            Character decimal = locDFS.getDecimalSeparator();
            Character thousand = locDFS.getGroupingSeparator();
            String dec = decimal.toString();
            dec = dec.trim();
            String regex = "^\\-?\\$?([1-9]{1}[0-9]{0,2}(\\";
            // A no-break space grouping separator is written as \x20, a plain space, so input
            // typed with ordinary spaces matches.
            if (thousand.charValue() == '\u00a0') {
                regex = regex + "x20";
            } else {
                regex = regex + thousand.toString().trim();
            }
            regex = regex + "[0-9]{3})*(\\";
            regex = regex + dec + "[0-9]*)?|[1-9]{1}[0-9]*(\\";
            regex = regex + dec + "[0-9]*)?|0(\\";
            regex = regex + dec + "[0-9]*)?|(\\";
            regex = regex + dec + "[0-9]*)?)$";
            return regex;
        }

        /**
         * After removing the currency symbol, accepts plain '.' numbers first, then the locale's
         * grouped form. Blank input counts as numeric, because both patterns match the empty
         * string.
         */
        @android.webkit.JavascriptInterface
        public boolean isNumeric(String input) {
            String currencySymbol = getSymbolsByLocale(Locale.getDefault())[2];
            input = input.replace(currencySymbol, "").trim();
            if (input.matches("^\\-?([1-9]{1}[0-9]*(\\.[0-9]*)?|0(\\.[0-9]*)?|(\\.[0-9]*)?$)"))
                return true;
            // otherwise, check against the locale specific format
            else
                return input.matches(buildRegexStringForLocale(Locale.getDefault()));
        }


        @android.webkit.JavascriptInterface
        public void dumpTextToFileOnSDCard(String path, String content) {
            return;
        }
    }

    /**
     * Writes the document as a PDF named after it and offers it through a share chooser, with a
     * FileProvider content URI and read permission granted. When writing fails, the
     * unable-to-share message goes to buildAlertMessagePopup and nothing is shared; when
     * FileProvider rejects the file, the intent is sent with a null stream.
     */
    private class SharePdfTask extends AsyncTask<Integer, Void, Void> {
        @Override
        protected Void doInBackground(Integer... params) {
            StandardFontTF.mAssetMgr = getAssets();
            String name = currentDocument.getName();
            if (!PdfWriter.writeToPdf(params[0], name + ".pdf")) {
                buildAlertMessagePopup(getResources().getString(R.string.output_unabletoshare_msg));
                return null;
            }
            Uri uri = null;
            try {
                File file = new File(FileUtil.getEmailPdfPath() + "/" + name + ".pdf");
                uri = FileProvider.getUriForFile(FormActivity.this, "net.qualavik.naturalforms.fileprovider", file);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            Intent si = new Intent(Intent.ACTION_SEND);
            si.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            si.setType("application/pdf");
            si.putExtra(Intent.EXTRA_SUBJECT, name);
            si.putExtra(Intent.EXTRA_STREAM, uri);
            si.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.output_defaultemailbody_format) + " " + name);

            FormActivity.this.startActivity(Intent.createChooser(si, getResources().getString(R.string.action_share)));
            SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
            return null;
        }
    }

    /**
     * Shows the loading dialog, asks the page script to display the given page, and dismisses the
     * dialog afterwards.
     */
    private class pageLoadingIndicator extends AsyncTask<Integer, Void, Void> {

        @Override
        protected void onPreExecute() {
            progressDialogMessage = getResources().getString(R.string.loading_please_wait);
            showProgressDialog(progressDialogMessage);
        }

        @Override
        protected Void doInBackground(Integer... params) {
            NFXTemplate.Page page = NFXTemplate.getPage(params[0]);
            nfWebViewBase.loadUrl(null, "javascript:displayPage(\'" + params[0] + "\')");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissProgressDialog();
        }
    }

    /**
     * Pushes what the page needs in one batch of javascript: calls: page count, personalization,
     * values, model data, page layouts or lastPageLoaded, image paths and orientation. It also
     * renders page images from the PDF when any is absent, and records the web view height the pad
     * later subtracts from.
     */
    private class pageLoading extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            progressDialogMessage = getResources().getString(R.string.loading_please_wait);
            showProgressDialog(progressDialogMessage);
        }

        @Override
        protected Void doInBackground(Void... params) {
            ArrayList<String> js = new ArrayList<String>();
            int numberOfPages = currentTemplate.getTemplatePages().size();
            // Replaces modelFields with the template's, so getModelValue sees model attributes
            // only after this runs.
            modelFields = currentTemplate.getModelFields();
            ObjectNode jsonModelFields = NaturalFormsApplication.objectMapper.createObjectNode();

            Object[] keys = modelFields.keySet().toArray();
            for (int i = 0; i < modelFields.size(); i++) {
                ObjectNode jsonModelField = NaturalFormsApplication.objectMapper.createObjectNode();
                HashMap<String, String> modelField = modelFields.get(keys[i]);
                String currentSelectedFieldName = modelField.get("name");

                String fieldAllowTime = modelField.get("allowTime");
                // An absent or "true" allowTime is sent as "false", any other value as "true".
                String allowTime = (fieldAllowTime == null || fieldAllowTime.equals("true")) ? "false"
                        : "true";

                String valueType = modelField.get("valueType");
                String datatype = "";
                String currentSelectedIdFormFieldId = "";
                // Finds the first unlinked control for the field across pages; a non-empty control
                // valueType overrides the model's, and setting n to numberOfPages ends the outer
                // loop after a match. A field without such a control is sent with empty type and
                // fieldId.
                for (int n = 0; n < numberOfPages && datatype == ""; n++) {
                    ArrayList<NFXTemplate.Control> list = NFXTemplate.getPage(n).getControls();
                    int pageControlLength = list.size();
                    for (int p = 0; p < pageControlLength; p++) {
                        NFXTemplate.Control control = list.get(p);
                        NFXTemplatePage.PageControlLayout pageControlLayout = control.getPageControlLayout();
                        if (currentSelectedFieldName.equals(pageControlLayout.getFieldName())
                                && !pageControlLayout.getIsLinked()) {
                            if (control.getValueType().length() > 0)
                                valueType = control.getValueType();
                            datatype = pageControlLayout.getType();
                            currentSelectedIdFormFieldId = control.getFieldId().toString();
                            n = numberOfPages;
                            break;
                        }
                    }
                }
                // An empty isMandatory becomes "false"; isLocationAware becomes "false" unless it
                // is exactly "true".
                String isMandatory = modelField.get("isMandatory");
                if (isMandatory.length() == 0)
                    isMandatory = "false";
                String isLocationAware = modelField.get("isLocationAware");
                if (!isLocationAware.equals("true"))
                    isLocationAware = "false";
                String defaultValue = modelField.get("defaultValue");
                String maxLength = modelField.get("maxLength");
                String minLength = modelField.get("minLength");

                try {
                    jsonModelField.put("allowTime", allowTime);
                    jsonModelField.put("valueType", valueType);
                    jsonModelField.put("isMandatory", isMandatory);
                    jsonModelField.put("isLocationAware", isLocationAware);
                    jsonModelField.put("defaultValue", defaultValue);
                    jsonModelField.put("maxLength", maxLength);
                    jsonModelField.put("minLength", minLength);
                    jsonModelField.put("type", datatype);
                    jsonModelField.put("fieldId", currentSelectedIdFormFieldId);
                    jsonModelFields.set(currentSelectedFieldName, jsonModelField);
                } catch (Exception e) {
                }
            }
            js.add("javascript:setTotalPages(" + numberOfPages + ")");
            // Paths are rebuilt as folder + templateId + "/" + index + ".png"; template 17 with
            // two pages gives .../17/0.png and .../17/1.png.
            imagesJA.removeAll();
            for (int i = 0; i < numberOfPages; i++) {
                String pageImageId = String.valueOf(templateId);
                imagesJA.add(FileUtil.getFormImageFolderPath() + pageImageId + "/" + i + ".png");
            }
            String jsonFieldValueData = getJsonFieldValueData();
            try {
                NFXPersonalization personalization = NFXPersonalization.getPersonalizationValues();
                if (personalization != null) {
                    String personalizationData = personalization.toJson().toString();
                    if (personalizationData != null)
                        js.add("javascript:setPersonalizationData(" + personalizationData
                                + ")");
                }
                if (jsonFieldValueData != null) {
                    js.add("javascript:setValueData(" + jsonFieldValueData + ")");
                }
                if (jsonModelFields.size() != 0)
                    js.add("javascript:setModelData(" + jsonModelFields.toString() + ");");

                // Layouts are sent only while formPageWidth is 0. Each loadPage sets it, so a
                // later run, such as the one after pasteAll, sends lastPageLoaded instead.
                if (formPageWidth == 0) {
                    for (int i = 0; i < numberOfPages; i++)
                        js.add("javascript:setPageData(" + i + ", " + loadPage(i).toString() + ")");
                } else {
                    js.add("javascript:lastPageLoaded()");
                }
                if (imagesJA.size() != 0)
                    js.add("javascript:setPageImages(" + imagesJA.toString() + ",'"
                            + formPageWidth + "','" + formPageHeight + "')");
                WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                int angle = windowManager.getDefaultDisplay().getRotation();
                // Each rotation except ROTATION_180 sends onOrientationChange('true').
                if (angle == Surface.ROTATION_0 || angle == Surface.ROTATION_90 || angle == Surface.ROTATION_270 )
                    js.add("javascript:onOrientationChange(\'true\')");
                // When any page image is absent, the template's image folder is emptied and
                // PdfReader renders the pages again.
                if (!pdfCheck()) {
                    FileUtil.deleteDirectoryContent(FileUtil.getFormImageFolderPath()
                            + currentTemplate.getTemplateId());
                    PdfReader pdfReader = new PdfReader();
                    pdfReader.setTemplateId(templateId);
                    pdfReader.render();
                }
                nfWebViewBase.loadUrl(js, null);
                // Taken after the batch is handed to the web view; opening the pad subtracts the
                // pad height from this value.
                nfWebViewBaseHeight = nfWebViewBase.getHeight();
                runOnUiThread(new Runnable() {
                    public void run() {
                        displayGuide();
                        dismissProgressDialog();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * True only when an image file exists for each page index from 0 to pages - 1; the first
         * absent one returns false.
         */
        public Boolean pdfCheck() {
            int numberOfPages = currentTemplate.getTemplatePages().size();
            for (int i = 0; i < numberOfPages; i++) {
                String imageSdcardPath = FileUtil.getFormImageFolderPath() + currentTemplate.getTemplateId() + "/" + i + ".png";
                File file = new File(imageSdcardPath);
                if (!file.exists())
                    return false;
            }
            return true;
        }
    }
}
