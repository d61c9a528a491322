/*
 * Supplies the behaviour every screen inherits: a static reference to the screen in front, dialogs
 * that can be raised from any thread through onUiThread, and two AsyncTasks. The lifecycle drives
 * the security time-out: onPause records a paused flag and a formatted timestamp, and onResume
 * asks LoginDialog to check them unless its dialog is already up, then starts a background submit
 * from the document list. Network work follows one pattern: show the progress dialog, run an
 * NFRequest or print call off the UI thread, poll until it stops, then dismiss and report the
 * error string or success through buildAlertMessagePopup.
 */
package net.qualavik.naturalforms.ui;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.solvalio.android.pdfViewer.fonts.StandardFontTF;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.qualavik.naturalforms.InvalidAuthTokenException;
import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.api.CloudPrintManager;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.nfRequest.nfChangePassword.NFChangePassword;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit;
import net.qualavik.naturalforms.nfRequest.nfSync.NFSync;
import net.qualavik.naturalforms.service.CsvImport;
import net.qualavik.naturalforms.service.PdfWriter;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.NetworkUtil;

/**
 * Base of every screen: progress and alert dialogs, the field checks of the personalization popup,
 * document rename, the menu items the screens share (submit list, change password, help, settings, sign out),
 * the security time-out (the time the app went to the background is kept for LoginDialog), the
 * sign-in/sync task and the printer chooser.
 */
public class NaturalFormsActivity extends Activity {

    /** The screen in front (or the last one created). */
    public static NaturalFormsActivity thisActivity;
    /** Set when a sync has just finished; the document list then clears its "sync due" mark. */
    public static boolean sync = false;

    /** Same format LoginDialog reads the stored date with. */
    static final String STORED_DATE_FORMAT = "E, dd MMM yyyy HH:mm:ss zzz";

    /**
     * Holds the dialog returned by LoginDialog.checkTimeOut, so onResume does not stack a second
     * time-out dialog over one still showing.
     */
    protected AlertDialog securityTimeOutDialog;
    /**
     * Set by SelectPrinterTask.onPostExecute to the printer chooser it shows.
     */
    protected AlertDialog selectPrinterDialogue;
    /**
     * The last message the shared flows passed to showProgressDialog.
     */
    protected String progressDialogMessage;
    /**
     * Created lazily and then reused, so repeated show calls only change the message of a single
     * dialog.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        thisActivity = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The static reference is set again on every return to the front, since another screen's
        // onCreate or onResume may have taken it while this one was paused.
        thisActivity = this;
        // A fresh time-out check runs only when no time-out dialog is visible; otherwise each
        // resume could open another one.
        if (securityTimeOutDialog == null || !securityTimeOutDialog.isShowing()) {
            securityTimeOutDialog = new LoginDialog(this).checkTimeOut();
        }
        // Back at the document list: with background submit on, closed documents go to the server.
        NFRequestBackground background = this instanceof DocumentActivity
                && SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on)
                ? NFRequestBackground.getNfRequestBackground(this, NFRequestBackground.MODE_BACKGROUND) : null;
        // getNfRequestBackground may return null, and then no background submit starts.
        if (background != null) {
            background.backgroundSubmit();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both values are kept for LoginDialog's check on the next resume. The date is formatted
        // with STORED_DATE_FORMAT in the device's default locale, so the reader must parse it the
        // same way.
        SharedPreferenceManager.setPreference(R.string.preference_is_paused, true);
        SharedPreferenceManager.setPreference(R.string.preference_stored_date,
                new SimpleDateFormat(STORED_DATE_FORMAT).format(new Date()));
    }

    @Override
    protected void onDestroy() {
        // Dismissed first so a progress dialog does not outlive its window.
        dismissProgressDialog();
        // Cleared only if the reference still points here. A newer screen may already have
        // replaced it, and clearing that one would leave no current activity.
        if (thisActivity == this) {
            thisActivity = null;
        }
        super.onDestroy();
    }

    /**
     * On the main thread the work runs at once, in order with the caller. From a worker thread it
     * is posted with runOnUiThread and runs later.
     */
    private void onUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            runOnUiThread(runnable);
        }
    }

    public void showProgressDialog(final String message) {
        onUiThread(new Runnable() {
            public void run() {
                // No dialog is shown for an activity that is finishing; the request is simply
                // dropped.
                if (isFinishing()) {
                    return;
                }
                // Built once, indeterminate and not cancelable, so only dismissProgressDialog
                // closes it.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(NaturalFormsActivity.this);
                    progressDialog.setIndeterminate(true);
                    progressDialog.setCancelable(false);
                }
                progressDialog.setMessage(message);
                progressDialog.show();
            }
        });
    }

    public void dismissProgressDialog() {
        onUiThread(new Runnable() {
            public void run() {
                // Does nothing when no dialog was ever made or it is already hidden, so callers
                // may dismiss more than once.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /** An alert with a Dismiss button; remembered in the prefs so a screen can show it again after a restore. */
    public void buildAlertMessagePopup(final String alertMessage) {
        onUiThread(new Runnable() {
            public void run() {
                if (isFinishing()) {
                    return;
                }
                // The flag and the message are written before the dialog is built. The Dismiss
                // handler resets only the flag, so the last message stays in the prefs.
                SharedPreferenceManager.setPreference(R.string.preference_showing_dialog, true);
                SharedPreferenceManager.setPreference(R.string.preference_alert_msg, alertMessage);
                AlertDialog dialog = new AlertDialog.Builder(NaturalFormsActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                        .setCancelable(false)
                        .setMessage(alertMessage)
                        .setPositiveButton(getResources().getString(R.string.action_dismiss), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferenceManager.setPreference(R.string.preference_showing_dialog, false);
                            }
                        })
                        .create();
                // With setCancelable(false) as well, neither Back nor a tap outside closes the
                // alert. Only the Dismiss button does, and its handler clears the showing-dialog
                // flag.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        });
    }

    public void showNetworkError() {
        buildAlertMessagePopup(getResources().getString(R.string.server_nonetwork_msg));
    }

    /** Shows the field's clear button while the field has text. */
    public void showDeleteButton(EditText editText, Button clearButton) {
        clearButton.setVisibility(editText.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Shows the field's "invalid" button when its trimmed text is longer than maxChars. */
    public void validateMaxChar(EditText editText, Button invalidButton, int maxChars) {
        // The trimmed length is what counts: with maxChars 50, "abc" followed by 60 spaces
        // measures 3 and is still valid.
        showInvalid(invalidButton, editText.getText().toString().trim().length() > maxChars);
    }

    public void validateEmail(EditText editText, Button invalidButton) {
        String text = editText.getText().toString().trim();
        showInvalid(invalidButton, text.length() > 0
                && (text.length() > 128 || !Patterns.EMAIL_ADDRESS.matcher(text).matches()));
    }

    public void validateWebsite(EditText editText, Button invalidButton) {
        String text = editText.getText().toString().trim();
        // Same rule with the platform web URL pattern: empty text passes, while text over 128
        // characters or text that is not a URL shows the button.
        showInvalid(invalidButton, text.length() > 0
                && (text.length() > 128 || !Patterns.WEB_URL.matcher(text).matches()));
    }

    private void showInvalid(Button invalidButton, boolean invalid) {
        invalidButton.setVisibility(invalid ? View.VISIBLE : View.GONE);
    }

    /** Shows or hides the screen's help overlay; the screens with one override it. */
    protected void showGuideDisplay() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always reports the item as handled, so the framework does no further dispatch, even for
        // items that no branch below matches.
        optionsItemSelected(item.getItemId());
        return true;
    }

    /** The menu items the screens share; each screen handles its own first and passes the rest here. */
    public void optionsItemSelected(int itemId) {
        if (itemId == R.id.submit) {
            // Background submits are paused before the submit list opens; when
            // getNfRequestBackground returns null, nothing is paused.
            NFRequestBackground background = NFRequestBackground.getNfRequestBackground(this, NFRequestBackground.MODE_BACKGROUND);
            if (background != null) {
                background.pauseBackground();
            }
            startActivity(new Intent(getApplicationContext(), DocumentReviewListActivity.class));
        } else if (itemId == R.id.change_password) {
            buildChangePasswordPopup();
        } else if (itemId == R.id.guide_display) {
            showGuideDisplay();
        } else if (itemId == R.id.settings) {
            startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
        } else if (itemId == R.id.sign_out) {
            signOut();
        }
    }

    /** Forgets the password, stops background submits and goes back to the sign-in screen. */
    protected void signOut() {
        // The background instance is fetched first. The password and the logged-in flag are then
        // cleared before that instance is shut down.
        NFRequestBackground background = NFRequestBackground.getNfRequestBackground(this, NFRequestBackground.MODE_BACKGROUND);
        NaturalFormsApplication.setPassword(null);
        NaturalFormsApplication.setIsUserLoggedIn(false);
        if (background != null) {
            background.shutdown();
        }
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so Back cannot
        // return to a signed-in screen; finish() ends this one as well.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Adds one masked text field to the popup's vertical layout and returns it so the Done handler
     * can read it.
     */
    private EditText passwordField(LinearLayout layout, int hintId) {
        EditText field = new EditText(this);
        field.setHint(hintId);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(field);
        return field;
    }

    protected void buildChangePasswordPopup() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText oldPassword = passwordField(layout, R.string.change_password_old_hint);
        final EditText newPassword = passwordField(layout, R.string.change_password_new_hint);
        final EditText confirmPassword = passwordField(layout, R.string.change_password_confirm_hint);
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.change_password_title)
                .setView(layout)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String newValue = newPassword.getText().toString();
                        // An empty new password, or one that differs from the confirmation, shows
                        // the mismatch alert and sends nothing. The old password is not checked
                        // here; the server request handles that.
                        if (newValue.length() == 0 || !newValue.equals(confirmPassword.getText().toString())) {
                            buildAlertMessagePopup(getResources().getString(R.string.change_password_mismatch_msg));
                        } else {
                            changePassword(oldPassword.getText().toString(), newValue);
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /** Runs NFChangePassword off the UI thread and reports its result. */
    protected void changePassword(final String oldPassword, final String newPassword) {
        // Checked first so no progress dialog appears when there is no network.
        if (!NetworkUtil.isOnline(getApplicationContext())) {
            showNetworkError();
            return;
        }
        progressDialogMessage = getResources().getString(R.string.loading_please_wait);
        showProgressDialog(progressDialogMessage);
        // The request runs on a plain thread. showProgressDialog, dismissProgressDialog and
        // buildAlertMessagePopup post back to the UI thread themselves, so they can be called from
        // here.
        new Thread(new Runnable() {
            public void run() {
                NFChangePassword request = new NFChangePassword();
                request.setOldPassword(oldPassword);
                request.setNewPassword(newPassword);
                String error;
                try {
                    request.changePassword();
                    // changePassword only starts the request. waitFor blocks this worker until the
                    // request stops running, so getError reads the final result.
                    waitFor(request);
                    error = request.getError();
                } catch (RuntimeException e) { // no server stored yet: the command can't be built
                    error = getResources().getString(R.string.server_verifysyncserverfailed_msg);
                }
                // A null or empty error counts as success, and only then is the stored password
                // replaced with the new one.
                if (error == null || error.length() == 0) {
                    NaturalFormsApplication.setPassword(newPassword);
                }
                dismissProgressDialog();
                // The progress dialog is dismissed before the alert, so only the result is left on
                // screen.
                buildAlertMessagePopup(error != null && error.length() > 0 ? error
                        : getResources().getString(R.string.change_password_success_msg));
            }
        }).start();
    }

    /**
     * Polls isRunning every 100 ms on the calling thread, which must not be the UI thread. An
     * interrupt ends the wait early, and the caller then reads whatever error the request holds at
     * that moment.
     */
    private static void waitFor(net.qualavik.naturalforms.nfRequest.NFRequest request) {
        while (request.isRunning()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Asks for a new name of a document and stores it; caller is "DocumentActivity" or "FormActivity". */
    public void buildDocumentRenamePopup(String name, final Integer documentId, final String caller) {
        final View textEntryView = LayoutInflater.from(this).inflate(R.layout.alert_dialog_text_entry, null);
        final EditText nameEdit = (EditText) textEntryView.findViewById(R.id.formname_edit);
        // The cursor moves to the end of the current name. This is skipped for null, where
        // length() would throw.
        nameEdit.setText(name);
        if (name != null) {
            nameEdit.setSelection(name.length());
        }
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.doc_nameprompt_label)
                .setView(textEntryView)
                .setPositiveButton(R.string.action_done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Leading and trailing spaces are removed. A name that is empty after
                        // trimming is refused with an alert and not stored, although the dialog
                        // still closes, so the user has to open it again.
                        String newName = nameEdit.getText().toString().trim();
                        if (newName.length() == 0) {
                            buildAlertMessagePopup(getResources().getString(R.string.doclist_namerequired_msg));
                            return;
                        }
                        NFXDocument.updateDocumentName(documentId, newName);
                        // The form screen shows the new name in its title, and the document list
                        // reloads to show it. Any other caller only stores the name.
                        if ("FormActivity".equals(caller)) {
                            setTitle(newName);
                        } else if (NaturalFormsActivity.this instanceof DocumentActivity) {
                            ((DocumentActivity) NaturalFormsActivity.this).reloadDocumentList();
                        }
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /** End of a foreground submit: shows the error or the result page, then leaves the document screens. */
    public void postSubmitRequest(NFSubmit nfSubmit) {
        // The options menu is rebuilt now that the submit is over.
        dismissProgressDialog();
        invalidateOptionsMenu();
        String error = nfSubmit.getError();
        if (error != null && error.length() > 0) {
            buildAlertMessagePopup(error);
            return;
        }
        View submitView = LayoutInflater.from(this).inflate(R.layout.submit, null);
        WebView webView = (WebView) submitView.findViewById(R.id.responseWebView);
        // The server's response page is read from response.html in the request cache, and the \\A
        // delimiter makes Scanner return the whole file as one token. If the file is missing or
        // empty the exception is printed, and the dialog still opens with a blank page.
        try (java.util.Scanner html = new java.util.Scanner(new File(FileUtil.getRequestCachePath(), "response.html"), "UTF-8")) {
            // the page's CSS takes its icons from the assets (images/…)
            webView.loadDataWithBaseURL("file:///android_asset/", html.useDelimiter("\\A").next(), "text/html", "UTF-8", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setCancelable(false)
                .setTitle(R.string.reviewresultsview_title)
                .setView(submitView)
                .setPositiveButton(R.string.action_dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The document list stays open; any other screen closes once the results
                        // are dismissed.
                        if (!(NaturalFormsActivity.this instanceof DocumentActivity)) {
                            finish();
                        }
                    }
                })
                .show();
    }

    /**
     * Sign-in and sync: runs NFSync off the UI thread. On success the user is signed in and the
     * document list opens (after a first sign-in or an upgrade); on failure the error is shown.
     */
    public class SyncProcess extends AsyncTask<Void, Void, Void> {
        /**
         * The caller sets these flags before execute(). Together they decide what onPostExecute
         * does after a successful sync.
         */
        private boolean isFirstLogin = false;
        private boolean isResync = false;
        private boolean isInUpgrade = false;
        /**
         * Cleared on failure so the password has to be typed again; it may be null, and then
         * nothing is cleared.
         */
        private EditText passwordEditText;
        private String error;

        public void setIsFirstLogin() {
            isFirstLogin = true;
        }

        public void setIsResync() {
            isResync = true;
        }

        public void setIsInUpgrade() {
            isInUpgrade = true;
        }

        public void setPasswordEditText(EditText passwordEditText) {
            this.passwordEditText = passwordEditText;
        }

        @Override
        protected void onPreExecute() {
            // The marker is stored as a string and set back to "false" in onPostExecute on both
            // the failure and the success path.
            SharedPreferenceManager.setPreference(R.string.preference_resync_in_progress, "true");
            progressDialogMessage = getResources().getString(R.string.loading_please_wait);
            showProgressDialog(progressDialogMessage);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // isFirstLogin is passed to NFSync's constructor. connect() starts the work, waitFor
            // blocks this background thread until it ends, and only the error string is kept.
            NFSync nfSync = new NFSync(isFirstLogin);
            nfSync.connect();
            waitFor(nfSync);
            error = nfSync.getError();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            SharedPreferenceManager.setPreference(R.string.preference_resync_in_progress, "false");
            dismissProgressDialog();
            if (error != null && error.length() > 0) {
                if (passwordEditText != null) {
                    passwordEditText.setText("");
                }
                // A failed resync leaves the signed-in state alone; a failed sign-in clears it.
                if (!isResync) {
                    NaturalFormsApplication.setIsUserLoggedIn(false);
                }
                buildAlertMessagePopup(error);
                return;
            }
            NaturalFormsApplication.setIsUserLoggedIn(true);
            sync = true;
            // A resync ends here: the current screen stays, and neither the upgrade flags nor the
            // CSV import apply.
            if (isResync) {
                return;
            }
            if (isInUpgrade) {
                // An upgrade sets the stored mode to enterprise and turns pro and demo off, all
                // stored as strings.
                SharedPreferenceManager.setPreference(R.string.preference_in_enterprise_mode, "true");
                SharedPreferenceManager.setPreference(R.string.preference_in_pro_mode, "false");
                SharedPreferenceManager.setPreference(R.string.preference_demo, "false");
                SharedPreferenceManager.setPreference(R.string.preference_is_demo_mode_active, "false");
            }
            Intent intent = new Intent(getApplicationContext(), DocumentActivity.class);
            // CLEAR_TOP reuses a document list already in the stack and closes the screens above
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String csvExists = SharedPreferenceManager.getPreference(R.string.preference_csv_exists);
            // A pending CSV import runs here on the UI thread. A positive document id is passed as
            // the documentId extra; null or a value of 0 or less is ignored.
            if (csvExists != null && csvExists.equals("true")) {
                Integer documentId = CsvImport.readCsvFile(NaturalFormsActivity.this);
                if (documentId != null && documentId > 0) {
                    intent.putExtra("documentId", documentId);
                }
            }
            startActivity(intent);
            // finish() removes this screen, so Back from the document list does not return to it.
            finish();
        }
    }

    /**
     * Printing through Cloud Print: makes the document's PDF (generated.pdf), lists the account's
     * printers, lets the user pick one and sends the PDF to it.
     */
    public class SelectPrinterTask extends AsyncTask<Integer, Void, ArrayList<HashMap<String, String>>> {
        /**
         * Written in doInBackground whenever it returns null, and shown by onPostExecute. token
         * and documentId are also kept for sendToPrinter.
         */
        private String error;
        private String token;
        private Integer documentId;

        @Override
        protected void onPreExecute() {
            progressDialogMessage = getResources().getString(R.string.loading_please_wait);
            showProgressDialog(progressDialogMessage);
        }

        @Override
        protected ArrayList<HashMap<String, String>> doInBackground(Integer... params) {
            // Only the first parameter is used, as in execute(documentId).
            documentId = params[0];
            token = SharedPreferenceManager.getPreference(R.string.preference_auth_token);
            try {
                // The asset manager is handed to StandardFontTF before writeToPdf runs.
                StandardFontTF.mAssetMgr = getAssets();
                // A false result is turned into an IOException, so it reaches the generic catch
                // and gives the unable-to-print message.
                if (!PdfWriter.writeToPdf(documentId, "generated.pdf"))
                    throw new IOException("The document's PDF was not written");
                return CloudPrintManager.getPrintersList(token);
            } catch (InvalidAuthTokenException e) {
                // Let print() ask for a fresh token next time.
                SharedPreferenceManager.setPreference(R.string.preference_auth_token, "");
                // The account manager's cached copy of the token is invalidated as well, and the
                // exception's own message becomes the alert text.
                AccountManager.get(getApplicationContext()).invalidateAuthToken("com.google", token);
                error = e.getMessage();
            } catch (Exception e) {
                // Any other failure, whether writing the PDF or listing printers, gives the same
                // generic message.
                error = getResources().getString(R.string.output_unabletoprint_msg);
            }
            return null;
        }

        @Override
        protected void onPostExecute(final ArrayList<HashMap<String, String>> printers) {
            dismissProgressDialog();
            // null means doInBackground failed and error is set. An empty list means no printers
            // were found, which has its own message.
            if (printers == null) {
                buildAlertMessagePopup(error);
                return;
            }
            if (printers.isEmpty()) {
                buildAlertMessagePopup(getResources().getString(R.string.print_noprinters_msg));
                return;
            }
            // The chooser lists each printer's "name"; the clicked index selects the matching map,
            // and its "id" goes to sendToPrinter.
            String[] names = new String[printers.size()];
            for (int i = 0; i < names.length; i++) {
                names[i] = printers.get(i).get("name");
            }
            selectPrinterDialogue = new AlertDialog.Builder(NaturalFormsActivity.this, AlertDialog.THEME_HOLO_LIGHT)
                    .setTitle(R.string.print_selectprinter_title)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendToPrinter(printers.get(which).get("id"));
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, null)
                    .create();
            selectPrinterDialogue.show();
        }

        private void sendToPrinter(final String printerId) {
            // The document name is looked up on the UI thread before the worker starts. Only a
            // false result from printFromFile shows an alert, and success shows nothing.
            final String documentName = NFXDocument.getDocumentName(documentId);
            new Thread(new Runnable() {
                public void run() {
                    if (!CloudPrintManager.printFromFile(printerId, documentName, token)) {
                        buildAlertMessagePopup(getResources().getString(R.string.output_unabletoprint_msg));
                    }
                }
            }).start();
        }
    }
}
