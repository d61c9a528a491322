/*
 * Runs a single looper thread that serialises document submits, background submits of closed
 * documents, attachment preparation and shutdown, each posted as a Bundle message keyed by
 * COMMAND. Callers obtain the thread through getNfRequestBackground and post work through
 * getBackgroundHandler, which waits until run has created the handler. submitLock guards the
 * shared submit state: the documents being submitted, the document the user has open, the pause
 * flag and backgroundRan, so a document being edited is not submitted in the background.
 * processSubmit either sends a modifyAttachments script call to a hidden NFWebViewBase or, when
 * the server's getTemplate version is 1, calls SubmitContext.submitRequest directly;
 * submitCompleted counts finished submits down, and shutdown and background passes wait on that
 * count.
 */
package net.qualavik.naturalforms.nfRequest;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXLog;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.nfWebView.NFWebViewBase;
import net.qualavik.naturalforms.nfWebView.SubmitContext;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.DocumentActivity;
import net.qualavik.naturalforms.ui.LoginDialog;
import net.qualavik.naturalforms.ui.NaturalFormsActivity;
import net.qualavik.naturalforms.util.NetworkUtil;

public class NFRequestBackground extends Thread {
    //Incoming data keys
    private static final String DOCUMENT_LIST = "documentList";
    /**
     * Bundle key holding the command string of each message.
     */
    private static final String COMMAND       = "command";

    //Commands
    private static final String COMMAND_SUBMIT           = "submit";
    public  static final String COMMAND_PREPARE_ATTACHMENT = "prepareAttachment";
    /**
     * Ends in a capital "Submit", so the handler's endsWith check on "submit" does not catch it
     * and it reaches the processBackgroundSubmit branch.
     */
    private static final String COMMAND_BACKGROUND_SUBMIT  = "backgroundSubmit";
    private static final String COMMAND_SHUTDOWN           = "shutdown";

    //Modes
    public static final String MODE_FOREGROUND = "foreground";
    public static final String MODE_BACKGROUND = "background";

    /**
     * Replaced by the factory when the previous thread is gone, and cleared by the shutdown branch
     * so the next call starts a new thread.
     */
    private static NFRequestBackground      instance;
    /**
     * Created inside run on this thread; null until the thread has started.
     */
    private Handler                         backgroundHandler;
    /**
     * Activity passed to submit, handed to submitContext once by processSubmit and then cleared.
     */
    private NaturalFormsActivity            naturalFormsActivity;
             SubmitContext                  submitContext;
             /**
              * Created on the UI thread by init, and only when getTemplate's version is not 1.
              */
             NFWebViewBase                  nfWebViewBase;
    /**
     * Documents currently being submitted; emptied by submitCompleted.
     */
    private ArrayList<Integer>              submitDocumentList = new ArrayList<Integer>();
    private final Object                    submitLock = new Object();//Lock for submit state
    /**
     * Incremented once per counted submit and decremented by submitCompleted; read without the
     * lock by the wait loops.
     */
    private int                             submitDocumentCnt = 0;
    private NaturalFormsActivity            uiActivity = null;
    /**
     * Document the user has open; background submits refuse any list that contains it.
     */
    private Integer                         openDocumentId;
    /**
     * Set when processSubmit counts a submit and reset before each background document, so the
     * menu is refreshed only when that document was actually sent.
     */
    private boolean                         submittedDocuments = false;
    /**
     * Checked before each document of a background pass; set by pauseBackground and cleared by
     * restartBackground.
     */
    private boolean                         pauseBackground = false;
    /**
     * Reset to false at the end of each background pass, so it covers one pass only.
     */
    private boolean                         usePassword = false;
    private boolean                         backgroundRan = false;//Set true after a background submit

    public NFRequestBackground() {
        // Any construction registers the new object as the shared instance.
        instance = this;
    }

    /*
     * Start the background thread if needed and return it while it is alive.
     */

    public static synchronized NFRequestBackground getNfRequestBackground(Activity activity, String mode) {
        // No thread is started without a password; foreground mode starts one regardless of the
        // background-submit preference, background mode only when it is on. Example: background
        // mode, preference off and no live thread gives null.
        String password = NaturalFormsApplication.getPassword();
        if (password != null && password.length() > 0
                && (mode.equals(MODE_FOREGROUND) || SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on))
                && (instance == null || !instance.isAlive())) {
            instance = new NFRequestBackground();
            instance.init(activity);
            instance.setName(NFRequestBackground.class.getName());
            instance.start();
        }
        // the document list takes over a sender that another screen started
        if (activity instanceof DocumentActivity && instance != null && instance.isAlive() && instance.uiActivity != activity) {
            instance.setUiActivity((DocumentActivity) activity);
        }

        // Callers get null whenever no live thread exists.
        return (instance != null && instance.isAlive()) ? instance : null;
    }

    private void init(final Activity activity) {
        submitContext = new SubmitContext();
        // With getTemplate at version 1 no web view is built, and processSubmit takes the direct
        // submitContext path.
        if (NFRequest.getCommandVersion(NFRequest.CommandType.getTemplate) == 1) {return;}

        // The web view is built on the UI thread as Android requires, and asynchronously, so init
        // returns before nfWebViewBase is assigned.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nfWebViewBase = new NFWebViewBase(NaturalFormsApplication.GetInstance().getApplicationContext());
                nfWebViewBase.setWebViewActivity(activity);
                // Exposes submitContext to the page's JavaScript under the name
                // "submitContextInterface".
                nfWebViewBase.addJavascriptInterface(submitContext, "submitContextInterface");
                ObjectNode data = NaturalFormsApplication.objectMapper.createObjectNode();
                try {
                    // The init data marks this web view as running in the submit context.
                    data.put(NFWebViewBase.CONTEXT_NAME, NFWebViewBase.CONTEXT_SUBMIT);
                } catch (Exception e) {}
                nfWebViewBase.init(data);
            }
        });
    }

    /*
     * Activity whose options menu is refreshed when the submit state changes.
     */

    public void setUiActivity(final NaturalFormsActivity uiActivity) {
        this.uiActivity = uiActivity;
        // invalidateOptionsMenu makes the activity rebuild its menu so it reflects the current
        // submit state.
        if (uiActivity != null) {
            uiActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(25);
                    } catch (Exception ignored) {
                    }
                    uiActivity.invalidateOptionsMenu();
                }
            });
        }
    }

    /*
     * Refuses the list if it contains the open document, otherwise makes it the current submit list.
     */

    private boolean checkAllowSubmitDocument(ArrayList<Integer> newSubmitDocumentList) {
        synchronized (submitLock) {
            // Example: with document 7 open, [7] is refused and [8] becomes the submit list; an
            // empty list is always accepted, which submitCompleted relies on.
            if (openDocumentId != null && newSubmitDocumentList.contains(openDocumentId)) {
                return false;
            }
            submitDocumentList = newSubmitDocumentList;
            return true;
        }
    }

    /*
     * User opening a document to work on it.
     */

    public boolean checkOpenDocument(Integer documentId) {
        synchronized (submitLock) {
            // Null, meaning no document is open, is always accepted; opening a document in the
            // current submit list is refused and leaves openDocumentId unchanged. Example: while
            // [5] is submitting, 5 is refused and 6 is accepted.
            if (documentId == null || !submitDocumentList.contains(documentId)) {
                openDocumentId = documentId;
                return true;
            }
            return false;
        }
    }

    /*
     * Pause background submits and return the documents currently being submitted.
     */

    public ArrayList<Integer> pauseBackground() {
        synchronized (submitLock) {
            pauseBackground = true;
            // Returns the field's list object itself, not a copy.
            return submitDocumentList;
        }
    }

    /*
     * Get list (if any) of documents currently being submitted. Array of document ids is returned.
     */

    public ArrayList<Integer> getSubmitDocumentList() {
        // Read without the lock.
        return submitDocumentList;
    }

    public void restartBackground() {
        synchronized (submitLock) {
            pauseBackground = false;
            // Queues a background pass, or a shutdown if no password is set, while still holding
            // the lock.
            backgroundSubmit();
        }
    }

    /*
     * Wait for handler to be created before sending messages.
     */

    private Handler getBackgroundHandler() {
        // Polls every 25 ms with no timeout until run has created the handler.
        while (backgroundHandler == null) {
            try {
                Thread.sleep(25);
            } catch (Exception ignored) {}
        }
        return backgroundHandler;
    }

    /*
     * Whether a background submit pass has run.
     */

    public boolean getBackgroundRan() {
        synchronized (submitLock) {
            return backgroundRan;
        }
    }

    public void setBackgroundRan(boolean backgroundRan) {
        synchronized (submitLock) {
            this.backgroundRan = backgroundRan;
        }
    }

    public void submitCompleted() {
        // An empty list always passes the open-document check, so this clears the submit list.
        checkAllowSubmitDocument(new ArrayList<Integer>());
        submitDocumentCnt--;
        // The clamp keeps extra completion calls from driving the count negative.
        if (submitDocumentCnt < 0) {
            submitDocumentCnt = 0;
        }
    }

    /*
     * Queue a background submit, or shut down when no password is available.
     */

    public void backgroundSubmit() {
        String password = NaturalFormsApplication.getPassword();
        if (password == null || password.length() == 0) {
            // Without a password the thread is shut down rather than given more work.
            shutdown();
        } else {
            Message message = new Message();
            Bundle data = new Bundle();
            data.putString(COMMAND, COMMAND_BACKGROUND_SUBMIT);
            message.setData(data);
            getBackgroundHandler().sendMessage(message);
        }
    }

    /*
     * Queue a submit of the given documents.
     */

    public void submit(NaturalFormsActivity naturalFormsActivity, ArrayList<Integer> documentList) {
        // Stored on the field and consumed by processSubmit on the background thread.
        this.naturalFormsActivity = naturalFormsActivity;
        Message message = new Message();
        Bundle data = new Bundle();
        data.putString(COMMAND, COMMAND_SUBMIT);
        data.putIntegerArrayList(DOCUMENT_LIST, documentList);
        message.setData(data);
        getBackgroundHandler().sendMessage(message);
    }

    public void prepareAttachment(Integer documentId) {
        ArrayList<Integer> documentList = new ArrayList<Integer>();
        documentList.add(documentId);
        Message message = new Message();
        Bundle data = new Bundle();
        data.putString(COMMAND, COMMAND_PREPARE_ATTACHMENT);
        data.putIntegerArrayList(DOCUMENT_LIST, documentList);
        message.setData(data);
        getBackgroundHandler().sendMessage(message);

    }

    /*
     * Shutdown this background thread which is used to perform all background submits and attachment processing.
     */

    public void shutdown() {
        // Messages are handled in order, so a shutdown runs after the work queued before it.
        Message message = new Message();
        Bundle data = new Bundle();
        data.putString(COMMAND, COMMAND_SHUTDOWN);
        message.setData(data);
        getBackgroundHandler().sendMessage(message);
    }

    /*
     * Allows a background submit to run without asking for the password.
     */

    public void setUsePassword(boolean usePassword) {
        this.usePassword = usePassword;
    }

    /*
     * Background handler for submit, attachment preparation and shutdown messages.
     */

    @Override
    public void run() {
        // The thread needs a looper before a Handler can be created on it; the no-argument Handler
        // binds to this thread's looper.
        Looper.prepare();

        backgroundHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                Bundle data = message.getData();
                // Messages without a command are ignored.
                if (data == null || !data.containsKey(COMMAND)) {
                    return;
                }
                String command = data.getString(COMMAND);

                // Attachment preparation and foreground submits go to processSubmit;
                // "backgroundSubmit" falls through to the branches below.
                if (command.equals(COMMAND_PREPARE_ATTACHMENT) || command.endsWith(COMMAND_SUBMIT)) {
                    ArrayList<Integer> documentList = data.getIntegerArrayList(DOCUMENT_LIST);
                    processSubmit(command, documentList);
                } else if (command.equals(COMMAND_SHUTDOWN) || !SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on)) {
                    // Waits up to 600 × 25 ms = 15 seconds for counted submits to finish before
                    // stopping.
                    for (int i = 0; i < 600; i++) {
                        if (submitDocumentCnt <= 0) {
                            break;
                        }
                        try {
                            Thread.sleep(25);
                        } catch (Exception ignored) {}
                    }

                    // Clearing the shared reference lets getNfRequestBackground start a fresh
                    // thread later.
                    instance = null;
                    if (uiActivity != null) {
                        uiActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uiActivity.invalidateOptionsMenu();
                            }
                        });
                    }
                    // Quitting the looper ends Looper.loop, so run returns and isAlive becomes
                    // false.
                    Looper.myLooper().quit();
                } else if (command.equals(COMMAND_BACKGROUND_SUBMIT)) {
                    processBackgroundSubmit();
                }
            }
        };

        Looper.loop();
        super.run();
    }

    /*
     * Get icon and if there is an error or warning, return red or yellow respectively.
     */

    public Drawable getDisplaySubmitResults() {
        // Error outranks Warning, which outranks no problem. Example: log levels Warning, Error,
        // Warning give the red icon.
        String submitStatus = "NoError";

        List<NFXLog> logList = NFXLog.queryForAll();
        for (NFXLog logItem : logList) {
            // Each entry is re-read by its id before its level is checked.
            NFXLog nfxLog = NFXLog.queryForId(logItem.getLogId());
            if (!submitStatus.equalsIgnoreCase("Error") && nfxLog.getLevel().equalsIgnoreCase("Warning")) {
                submitStatus = "Warning";
            }
            if (nfxLog.getLevel().equalsIgnoreCase("Error")) {
                submitStatus = "Error";
            }
        }

        if (submitStatus.equalsIgnoreCase("Error")) {
            // Needs uiActivity to have been set through setUiActivity.
            return uiActivity.getApplicationContext().getResources().getDrawable(R.drawable.ic_check_red);
        } else if (submitStatus.equalsIgnoreCase("Warning")) {
            return uiActivity.getApplicationContext().getResources().getDrawable(R.drawable.ic_check_yellow);
        } else {
            return uiActivity.getApplicationContext().getResources().getDrawable(R.drawable.ic_check_green);
        }
    }

    /*
     * Run a background submit.
     */

    private void processBackgroundSubmit() {
        try {
            boolean isOnline = NetworkUtil.isOnline(NaturalFormsApplication.GetInstance().getApplicationContext());

            // Returning here also skips the usePassword reset and spinner update at the end.
            if (!isOnline) {
                return;
            }

            // Closed documents are submitted one at a time, in the order returned.
            List<NFXDocument> nfxDocumentList = NFXDocument.getClosedDocumentList();
            for (final NFXDocument nfxDocument : nfxDocumentList) {
                // Without a supplied password and without a one-pass allowance, the pass stops
                // after asking for login; an empty document list never prompts.
                if (!NaturalFormsApplication.getSupplyPassword() && !usePassword) {
                    // a sender started by another screen has no document list: ask on the screen in front
                    final NaturalFormsActivity loginActivity = uiActivity != null ? uiActivity : NaturalFormsActivity.thisActivity;
                    loginActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginDialog loginDialog = new LoginDialog(loginActivity);
                            loginDialog.buildLoginPopup(LoginDialog.SUBMIT_BACKGROUND_MODE);
                        }
                    });
                    return;
                }

                // Refreshes the menu and hides the progress spinner before each document.
                if (uiActivity != null) {
                    uiActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            uiActivity.invalidateOptionsMenu();
                            uiActivity.setProgressBarIndeterminateVisibility(false);
                        }
                    });
                }
                submittedDocuments = false;
                // A pause or a disabled preference ends the pass before the next document; the
                // cleanup after the loop still runs.
                if (pauseBackground || !SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on)) {
                    break;
                }

                // One document per call, so each is checked against the open document on its own.
                ArrayList<Integer> submitDocumentList = new ArrayList<Integer>();
                submitDocumentList.add(nfxDocument.getDocumentId());

                // If the document is open, processSubmit returns without counting, so the wait
                // below ends at once.
                processSubmit(COMMAND_BACKGROUND_SUBMIT, submitDocumentList);

                // Waits up to 15 seconds for submitCompleted before moving to the next document.
                for (int i = 0; i < 600; i++) {
                    if (submitDocumentCnt <= 0) {
                        break;
                    }
                    try {
                        Thread.sleep(25);
                    } catch (Exception ignored) {}
                }

                String password = NaturalFormsApplication.getPassword();
                // A password cleared during the submit ends the pass and queues a shutdown.
                if (password == null || password.length() == 0) {
                    shutdown();
                    return;
                }

                if (uiActivity != null) {
                    uiActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runs later on the UI thread and reads the flag's value at that time.
                            if (submittedDocuments) {
                                uiActivity.invalidateOptionsMenu();
                            }
                        }
                    });
                }
                setBackgroundRan(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The password allowance lasts for one pass only.
        usePassword = false;
        if (uiActivity != null) {
            uiActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    uiActivity.setProgressBarIndeterminateVisibility(false);
                }
            });
        }
    }

    /*
     * Prepare attachments and submit documents through the submit web view, or directly through submitContext
     * when the template command version is 1.
     */

    private void processSubmit(final String command, final ArrayList<Integer> submitDocumentList) {
//Note: openDocumentId is set to the document the user is about to open. When getting ready to perform a submit, we check
// if the document is open. If the document is NOT open, then the document id gets set in submitDocumentList and
// the document is submitted. The document id is held in submitDocumentList until the submit is completed.
// Once the document is completed, submitDocumentList is cleared.

        if (!command.equals(COMMAND_PREPARE_ATTACHMENT) && !command.equals(COMMAND_SUBMIT) && !checkAllowSubmitDocument(submitDocumentList)) {
            // Only background submits get the open-document check; a refused list is neither
            // counted nor recorded.
            return;
        }

        // Attachment preparation neither counts as a submit nor changes the submit list.
        if (!command.equals(COMMAND_PREPARE_ATTACHMENT)) {
            submitDocumentCnt++; // one submit request, which submitCompleted() counts down once
            synchronized (submitLock) {
                // Foreground submits replace the list here without the open-document check.
                this.submitDocumentList = submitDocumentList;
            }
            submittedDocuments = true;
        }

        // Any version other than 1 uses the web view path.
        if (NFRequest.getCommandVersion(NFRequest.CommandType.getTemplate) != 1) {
            try {
                //Wait for the submit web view to finish loading.
                while (true) {
                    // Waits with no timeout for the page to report that it has loaded.
                    if (nfWebViewBase.webViewLoaded) {
                        break;
                    }
                    try {
                        Thread.sleep(25);
                    } catch (Exception ignored) {}
                }

                // Starts a flow log named "prepareattachments" for this run.
                SubmitContext.openLogFlow("prepareattachments");
                SubmitContext.logFlow("NFRequestBackground.processSubmit Start", null);
                submitContext.setNaturalFormsActivity(naturalFormsActivity);
                naturalFormsActivity = null;//This insures the activity gets cleared.
                submitContext.setDocumentList(submitDocumentList);

                //Build list of documents to be correlated with templates
                ArrayNode documentListArrayNode = NaturalFormsApplication.objectMapper.createArrayNode();
                for (Integer currentDocumentId : submitDocumentList) {
                    documentListArrayNode.add(currentDocumentId);
                }

                //Build map of attachments by template
                HashMap<Long, List<Integer>> templateAttachmentsMap = new HashMap<Long, List<Integer>>();
                for (int i = 0; i < documentListArrayNode.size(); i++) {
                    NFXDocument nfxDocument = NFXDocument.queryForId(documentListArrayNode.get(i).intValue());
                    SubmitContext.logFlow("NFRequestBackground.processSubmit documentName=" + nfxDocument.getName(), null);

                    // Documents without attachments add nothing, so a template is sent only if one
                    // of its documents has attachments. Example: document 1 (template 10,
                    // attachments 100, 101) and document 2 (template 10, attachment 102) give {10:
                    // [100, 101, 102]}.
                    if (nfxDocument.getDocumentAttachments() != null) {
                        for (NFXDocumentAttachment nfxDocumentAttachment : nfxDocument.getDocumentAttachments()) {
                            //Build map of attachments to template
                            Long templateId = nfxDocument.getTemplateId();
                            // A new list is stored only for a template's first attachment; later
                            // ones are added to the stored list.
                            List<Integer> attachmentsList = new ArrayList<Integer>();
                            if (templateAttachmentsMap.get(templateId) != null) {
                                attachmentsList = templateAttachmentsMap.get(templateId);
                            }
                            attachmentsList.add(nfxDocumentAttachment.getAttachmentId());
                            templateAttachmentsMap.put(templateId, attachmentsList);
                        }
                    }
                }
                // HashMap key order is unspecified, so templates are sent in no fixed order.
                Object templateList[] = templateAttachmentsMap.keySet().toArray();

                ArrayNode templatesArrayNode = NaturalFormsApplication.objectMapper.createArrayNode();
                HashMap<String, Integer> attachmentIdMap = new HashMap<String, Integer>();
                for (int i = 0; i < templateAttachmentsMap.size(); i++) {
                    try {
                        // A lookup or build failure drops only that template; the others are still
                        // sent.
                        NFXTemplate nfxTemplate = NFXTemplate.queryForId(Long.valueOf(templateList[i].toString()));

                        List<Integer> attachmentIdList = templateAttachmentsMap.get(Long.valueOf(templateList[i].toString()));
                        ObjectNode templateObjectNode = NaturalFormsApplication.objectMapper.createObjectNode();
                        templateObjectNode.set("definition", nfxTemplate.getAttachmentsDefsJO());

                        ArrayNode attachmentsArrayNode = NaturalFormsApplication.objectMapper.createArrayNode();
                        for (Integer attachmentId : attachmentIdList) {
                            NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.queryForId(attachmentId);
                            // Attachment ids whose records are gone are skipped.
                            if (nfxDocumentAttachment == null) continue;
                            try {
                                JsonNode instanceDataJN = nfxDocumentAttachment.getInstanceData();
                                // Only instance data carrying an "instanceId" is sent;
                                // attachmentIdMap maps that instance id to the local attachment id
                                // and is handed to submitContext below.
                                if (instanceDataJN.has("instanceId")) {
                                    attachmentsArrayNode.add(instanceDataJN);
                                    attachmentIdMap.put(nfxDocumentAttachment.getInstanceId(), attachmentId);
                                }
                            } catch (Exception e) {
                                //Attachments whose instance data can't be read are skipped.
                            }
                        }
                        // The "attachments" key is left out when nothing qualified, but the
                        // template entry is still added with its definition.
                        if (attachmentsArrayNode.size() != 0) {
                            templateObjectNode.set("attachments", attachmentsArrayNode);
                        }
                        templatesArrayNode.add(templateObjectNode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                SubmitContext.logFlow("NFRequestBackground.processSubmit attachments array built", null);

                submitContext.setAttachmentIdMap(attachmentIdMap);

                final ArrayList<String> modifyUrlList = new ArrayList<String>();
                // One script call carrying the command in quotes and the template array as a JSON
                // literal, e.g. javascript:modifyAttachments('submit', [{"definition":...}]);.
                modifyUrlList.add("javascript:" + "modifyAttachments" + "(" + "'" + command + "', " + templatesArrayNode.toString() + ");");

                //Log each url before loading them.
                for (int i = 0; i < modifyUrlList.size(); i++) {
                    SubmitContext.logFlow("NFRequestBackground.processSubmit url " + i + "=" + modifyUrlList.get(i), null);
                }

                nfWebViewBase.loadUrl(modifyUrlList, null);
                SubmitContext.logFlow("NFRequestBackground.processSubmit End", null);
            } catch (Exception e) {e.printStackTrace();}
        } else {
            // On the version-1 path attachment preparation does nothing, and submits go straight
            // to submitContext.submitRequest.
            if (!command.equals(COMMAND_PREPARE_ATTACHMENT)) {
                submitContext.setNaturalFormsActivity(naturalFormsActivity);
                submitContext.setDocumentList(submitDocumentList);
                naturalFormsActivity = null;//This insures the activity gets cleared.
                submitContext.submitRequest();
            }
        }
    }
}
