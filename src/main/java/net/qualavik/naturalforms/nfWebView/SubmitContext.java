/*
 * Lets a web view run image edits on document attachments and then submit the documents.
 * modifyAttachments parses a JSON array of commands and runs the batch on a new thread under one
 * static lock. willModifyAttachment loads an attachment into an ImageService session, the modify
 * steps change its color, size and file format, and didModifyAttachment saves the result and
 * resets the state. These steps share per-attachment instance fields, so each will-to-did group
 * must arrive in that order. Unless the command is "prepareAttachment", submitRequest then runs an
 * NFSubmit to completion and reports back to the activity on the UI thread.
 */
package net.qualavik.naturalforms.nfWebView;

import android.webkit.JavascriptInterface;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXApi;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXLog;
import net.qualavik.naturalforms.imaging.ImageService;
import net.qualavik.naturalforms.nfRequest.NFRequestBackground;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.ui.NaturalFormsActivity;
import net.qualavik.naturalforms.util.LogUtil;

public class SubmitContext{
    /**
     * Shared by all instances: openLogFlow sets it and closeLogFlow clears it, and every
     * modifyAttachments worker calls closeLogFlow when its batch ends.
     */
    private static BufferedWriter logBufferedWriter = null;
    /**
     * Static, so batches started from any instance or call run one at a time, each holding the
     * lock for its whole command list and any submit.
     */
    private static final Object syncObject = new Object();
    /**
     * Keys and values read from each command's "settings" node.
     */
    private static final String JSON_WIDTH = "width";
    private static final String JSON_HEIGHT = "height";
    private static final String JSON_SIZE_TYPE = "sizeType";
    private static final String JSON_COLOR_FORMAT = "colorFormat";
    private static final String JSON_GRAYSCALE = "grayscale";
    private static final String JSON_MONOCHROME = "monochrome";
    private static final String JSON_FULL = "full";
    private static final String JSON_FIT = "fit";
    private static final String JSON_FIT_WIDTH = "fitWidth";
    private static final String JSON_FILL = "fill";
    private static final String JSON_STRETCH = "stretch";
    private static final String JSON_COMPRESSION = "compression";

    /**
     * Set by willModifyAttachment and read by the modify steps, which skip their work while this
     * is zero; didModifyAttachment sets it back to zero.
     */
    private Integer attachmentId = 0;
    private String filename = null;
    /**
     * Open image session for the current attachment; null when none was opened or loading failed,
     * which also makes the modify steps skip.
     */
    private ImageService imageService = null;
    /**
     * Starts as the reference file's extension and changes only when a format change succeeds;
     * didModifyAttachment writes it into the instance as "fileFormat".
     */
    private String fileType = null;
    /**
     * These three only feed the timing log line and are reset by each "willModifyAttachment"
     * command.
     */
    private String documentName = "";
    private long origFileSize = 0;
    private long newFileSize = 0;

    /**
     * Set through the setters before a submit: documentList goes to NFSubmit, a null activity
     * means background mode, and the map turns instanceId strings into attachment ids.
     */
    private List<Integer> documentList;
    private NaturalFormsActivity naturalFormsActivity;
    private HashMap<String,Integer> attachmentIdMap;

    public static void openLogFlow(String filename) {
        logBufferedWriter = LogUtil.openLog(filename);
    }

    public static void logFlow(String str, Exception e) {
        LogUtil.log(str, e, logBufferedWriter);
    }

    public static void closeLogFlow() {
        LogUtil.closeLog(logBufferedWriter);
        logBufferedWriter = null;
    }

    public void setDocumentList(List<Integer> list) {
        this.documentList = list;
    }

    public void setNaturalFormsActivity(NaturalFormsActivity activity) {
        this.naturalFormsActivity = activity;
    }

    public void setAttachmentIdMap(HashMap<String,Integer> map) {
        this.attachmentIdMap = map;
    }

    @JavascriptInterface
    public String loadApiJavaScript(String fullName) {
        // Returns the stored script for the named API, or an empty string when there is no record
        // or no script, so the JavaScript side always gets a string.
        logFlow("SubmitContext.loadApiJavaScript apiName="+ fullName,null);
        NFXApi nfxApi = NFXApi.queryForId(fullName);
        if (nfxApi != null && nfxApi.getScript() != null)
            return nfxApi.getScript();
        else
            return "";
    }

    @JavascriptInterface
    public void modifyAttachments(final String command, final String modifyCommands) {
        logFlow("SubmitContext.modifyAttachments start",null);
        // The JavaScript call returns at once; all parsing, image work and submitting happen on
        // this new thread.
        new Thread(new Runnable() { @Override public void run() {
            synchronized (syncObject) {
                logFlow("modifyAttachments.run start",null);
                try {
                    long startTime = 0;
                    long totalTime = 0;
                    long colorTime = 0;

                    long sizeTime = 0;
                    long formatTime = 0;
                    JsonNode definitionNode;
                    JsonNode commandNode;
                    JsonNode settingsNode;
                    ObjectNode instanceNode;
                    String name;

                    // modifyCommands must be a JSON array of objects with "command", "definition",
                    // "instance" and "settings"; a non-array or an element without "command"
                    // throws, is logged below, and skips the submit.
                    ArrayNode jsonModifyArray = (ArrayNode)NaturalFormsApplication.objectMapper.readTree(modifyCommands);
                    for (int j=0;j<jsonModifyArray.size();j++) {
                        commandNode = jsonModifyArray.get(j);
                        name = commandNode.get("command").textValue();
                        definitionNode = commandNode.get("definition");
                        instanceNode = (ObjectNode)commandNode.get("instance");
                        settingsNode = commandNode.get("settings");
                        switch (name) {
                            case "willModifyAttachment":
                                // Step timers are reset here, so a step that does not run in this
                                // group logs zero.
                                startTime = System.currentTimeMillis();
                                colorTime = 0;
                                sizeTime = 0;
                                formatTime = 0;
                                documentName = "";
                                origFileSize = 0;
                                newFileSize = 0;
                                willModifyAttachment(definitionNode,instanceNode,settingsNode);
                                break;

                            case "modifyColorFormat":
                                long startColorTime = System.currentTimeMillis();
                                modifyColorFormat(definitionNode,instanceNode,settingsNode);
                                // Each step time holds only the latest call of that kind within
                                // the current group.
                                colorTime = System.currentTimeMillis() - startColorTime;
                                break;

                            case "modifySize":
                                long startSizeTime = System.currentTimeMillis();
                                modifySize(definitionNode,instanceNode,settingsNode);
                                sizeTime = System.currentTimeMillis() - startSizeTime;
                                break;

                            case "modifyFileFormat":
                                long startFormatTime = System.currentTimeMillis();
                                modifyFileFormat(definitionNode,instanceNode,settingsNode);
                                formatTime = System.currentTimeMillis() - startFormatTime;
                                break;

                            case "didModifyAttachment":
                                didModifyAttachment(definitionNode,instanceNode,settingsNode);
                                totalTime = System.currentTimeMillis() - startTime;
                                // documentName is set only when the attachment record was found,
                                // so groups with no record log no timing line.
                                if (documentName != null && documentName.length() > 0) {
                                    logFlow("SubmitContext.submitRequest timing name=" + documentName +
                                            " format=" + formatTime +
                                            " size=" + sizeTime +
                                            " color=" + colorTime +
                                            " total=" + totalTime +
                                            " newFileSize=" + newFileSize +
                                            " origFileSize=" + origFileSize,null);
                                }
                                break;
                        }
                    }

                    // "prepareAttachment" only processes the images; any other command also
                    // submits, but only when no exception was thrown earlier in the batch.
                    if (!command.equals("prepareAttachment")) {
                        logFlow("SubmitContext.submitRequest start",null);
                        submitRequest();
                        logFlow("SubmitContext.submitRequest end",null);
                    }
                } catch (Exception e) {
                    logFlow("modifyAttachments.run error",e);
                }
                logFlow("modifyAttachments.run end",null);
                // Runs after each batch, errors included, so the next batch needs openLogFlow
                // again to get its own log.
                SubmitContext.closeLogFlow();
            }
        }}).start();
        // Runs on the calling thread, usually before the worker has finished.
        logFlow("SubmitContext.modifyAttachments end",null);
    }

    /**
     * Blocks its caller until the submit finishes, polling every 100 ms; modifyAttachments calls
     * it from the worker thread while still holding the lock.
     */
    public void submitRequest() {
        final NFSubmit nfSubmit = new NFSubmit(documentList);
        // With no activity to report to, the submit runs in background mode.
        if (naturalFormsActivity == null)
            nfSubmit.setBackgroundMode();
        nfSubmit.connect();

        // wait until done processing
        while (nfSubmit.isRunning()) {
            try {
                // An interrupt is ignored and polling goes on until isRunning turns false.
                Thread.sleep(100);
            } catch (Exception e) {
            }
        }

        // check if currently background mode
        NFRequestBackground nfRequestBackground = NFRequestBackground.getNfRequestBackground(null,
                "background");

        // A registered background request is told the submit finished, and it is shut down when
        // the background-submit preference is off.
        if (nfRequestBackground != null) {
            nfRequestBackground.submitCompleted();

            // deregister if background refresh off
            if (!SharedPreferenceManager.getBooleanPreference(R.string.preference_background_submit_on))
                nfRequestBackground.shutdown();
        }

        // Records the submit's error result under "submitProcess".
        NFXLog.update("submitProcess", null, nfSubmit.getError());

        if (naturalFormsActivity != null) {
            // postSubmitRequest runs on the UI thread; the activity reference is then cleared, so
            // a later submit without setNaturalFormsActivity runs in background mode.
            naturalFormsActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    naturalFormsActivity.postSubmitRequest(nfSubmit);
                    naturalFormsActivity = null;
                }
            });
        }
    }

    /**
     * Without an "instanceId", all state is left as it is. The file type is the text after the
     * last dot: "/x/scan.jpeg" gives "jpeg", and a name with no dot is used whole.
     */
    private void willModifyAttachment(JsonNode definitionNode,JsonNode instanceNode,JsonNode settingsNode) {
        logFlow("SubmitContext.willModifyAttachment start",null);
        try {
            String instanceId;
            if (instanceNode.hasNonNull("instanceId")) {
                instanceId = instanceNode.get("instanceId").textValue();
                attachmentId = attachmentIdMap.get(instanceId);
                NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.queryForId(attachmentId);

                filename = "";
                if (nfxDocumentAttachment != null) {
                    filename = nfxDocumentAttachment.getReferenceURL();
                    fileType = filename.substring(filename.lastIndexOf(".") + 1, filename.length());
                    logFlow("SubmitContext.willModifyAttachment id=" + attachmentId + " instanceId=" + instanceId + " fileType=" + fileType + " filename=" + filename + " name=" + nfxDocumentAttachment.getName(), null);
                    documentName = nfxDocumentAttachment.getName();
                    origFileSize = new File(filename).length();

                    try {
                        // Waits, polling every 50 ms, until no other image session is open before
                        // opening one.
                        while (ImageService.getSessionOpen()) {
                            Thread.sleep(50);
                        }
                    } catch (Exception e) {
                    }
                    try {
                        // openSession may return null; the modify steps then skip and
                        // didModifyAttachment saves nothing.
                        imageService = ImageService.openSession();
                        if (imageService != null)
                            imageService.loadImageFile(filename);
                    } catch (Exception e) {
                        logFlow("SubmitContext.willModifyAttachment error1", e);
                        if (imageService != null) {
                            try {
                                imageService.close();
                            } catch (Exception e2) {
                            }
                        }
                        imageService = null;
                        e.printStackTrace();
                    }
                }
                // When no file exists at filename, the id returns to zero so the modify steps and
                // the save are skipped for this attachment.
                if (!(new File(filename)).exists()) {
                    attachmentId = 0;
                    filename = null;
                }
            }
        } catch (Exception e) {
            logFlow("SubmitContext.willModifyAttachment error2",e);
            e.printStackTrace();
        }
        logFlow("SubmitContext.willModifyAttachment end",null);
    }

    private void modifyColorFormat(JsonNode definitionNode,JsonNode instanceNode,JsonNode settingsNode) {
        logFlow("SubmitContext.modifyColorFormat start",null);
        // Runs only when settings are present, an attachment was found and an image session is
        // open.
        if (settingsNode != null && attachmentId != 0 && imageService != null ) {
            try {
                Boolean modified = false;

                // "full", also the default, leaves the pixels alone but counts as modified; an
                // unknown value changes nothing.
                String colorFormat = JSON_FULL;
                if (settingsNode.hasNonNull(JSON_COLOR_FORMAT))
                    colorFormat = settingsNode.get(JSON_COLOR_FORMAT).textValue();
                logFlow("SubmitContext.modifyColorFormat colorFormat=" + colorFormat,null);
                switch (colorFormat) {
                    case JSON_GRAYSCALE:
                        modified = imageService.convertToGrayscale();
                        break;
                    case JSON_MONOCHROME:
                        modified = imageService.convertToMonochrome();
                        break;
                    case JSON_FULL:
                        modified = true;
                        break;
                    default:
                        logFlow("SubmitContext.modifyColorFormat unsupported colorFormat",null);
                        break;
                }

                if (modified)
                    logFlow("SubmitContext.modifyColorFormat image modified",null);
                else
                    logFlow("SubmitContext.modifyColorFormat image not modified",null);
            } catch (Exception e) {
                logFlow("SubmitContext.modifyColorFormat error1",e);
                e.printStackTrace();
            }
        }
        logFlow("SubmitContext.modifyColorFormat end",null);
    }

    private void modifyFileFormat(JsonNode definitionNode,JsonNode instanceNode,JsonNode settingsNode) {
        logFlow("SubmitContext.modifyFileFormat start",null);
        if (settingsNode != null && attachmentId != 0 && imageService != null) {
            try {
                Boolean modified = false;

                // JPEG is the target when no "fileFormat" is given.
                String fileFormat = "jpg";
                if (settingsNode.hasNonNull("fileFormat"))
                    fileFormat = settingsNode.get("fileFormat").textValue();

                Float compression = null;
                // JPEG quality defaults to 90 and is capped at 90: a request of 95 becomes 90,
                // while 70 stays 70. Other formats pass no compression.
                if (NFXDocumentAttachment.isJPEGFormat(fileFormat)) {
                    compression = 90f;
                    if (settingsNode.hasNonNull(JSON_COMPRESSION))
                        compression = settingsNode.get(JSON_COMPRESSION).floatValue();
                    if (compression > 90f)
                        compression = 90f;
                }

                String logString = "SubmitContext.modifyFileFormat fileFormat=" + fileFormat;
                if (compression != null)
                    logString = logString + " compression=" + compression;
                logFlow(logString, null);

                // fileType changes only on success, so the name and "fileFormat" written later
                // match the format actually set.
                if (NFXDocumentAttachment.isJPEGFormat(fileFormat)) {
                    modified = imageService.setFormatToJPEG(compression);
                    if (modified) fileType = "jpg";
                } else if (NFXDocumentAttachment.isPNGFormat(fileFormat)) {
                    modified = imageService.setFormatToPNG();
                    if (modified) fileType = "png";
                } else if (NFXDocumentAttachment.isTIFFFormat(fileFormat)) {
                    modified = imageService.setFormatToTiff();
                    if (modified) fileType = "tiff";
                } else {
                    logFlow("SubmitContext.modifyFileFormat unsupported fileFormat",null);
                }

                if (modified)
                    logFlow("SubmitContext.modifyFileFormat image modified",null);
                else
                    logFlow("SubmitContext.modifyFileFormat image not modified",null);
            } catch (Exception e) {
                logFlow("SubmitContext.modifyFileFormat error1",e);
                e.printStackTrace();
            }
        }
        logFlow("SubmitContext.modifyFileFormat end",null);
    }

    private void modifySize(JsonNode definitionNode,JsonNode instanceNode,JsonNode settingsNode) {
        logFlow("SubmitContext.modifySize start",null);
        if (settingsNode != null && attachmentId != 0 && imageService != null ) {
            try {
                Boolean modified = false;

                // "width" is required: if it is missing, get returns null, the exception is caught
                // and logged, and the image is not resized. Height defaults to 0.
                Integer width = settingsNode.get(JSON_WIDTH).intValue();
                Integer height = 0;
                if (settingsNode.hasNonNull(JSON_HEIGHT))
                    height = settingsNode.get(JSON_HEIGHT).intValue();

                // "fit" is the default; "fitWidth" uses only the width.
                String sizeType = JSON_FIT;
                if (settingsNode.hasNonNull(JSON_SIZE_TYPE))
                    sizeType = settingsNode.get(JSON_SIZE_TYPE).textValue();

                logFlow("SubmitContext.modifySize sizeType=" + sizeType + " width=" + width + " height=" + height,null);
                switch (sizeType) {
                    case JSON_FILL:
                        modified = imageService.
                                fillImage(width, height);
                        break;
                    case JSON_FIT:
                        modified = imageService.
                                fitImage(width, height);
                        break;
                    case JSON_FIT_WIDTH:
                        modified = imageService.
                                fitWidthImage(width);
                        break;
                    case JSON_STRETCH:
                        modified = imageService.
                                resizeImage(width, height);
                        break;
                    default:
                        logFlow("SubmitContext.modifySize unsupported sizeType",null);
                        break;
                }

                if (modified)
                    logFlow("SubmitContext.modifySize image modified",null);
                else
                    logFlow("SubmitContext.modifySize image not modified",null);
            } catch (Exception e) {
                logFlow("SubmitContext.modifySize error1",e);
                e.printStackTrace();
            }
        }
        logFlow("SubmitContext.modifySize end",null);
    }

    /**
     * Deletes the submit file named from the stored instance data and, if a session is open, saves
     * the image under a name built from the updated instance. It then stores that instance data on
     * the record. It always ends by closing the session and clearing the attachment state.
     */
    private void didModifyAttachment(JsonNode definitionNode,ObjectNode instanceNode,JsonNode settingsNode) {
        logFlow("SubmitContext.didModifyAttachment start",null);
        if (instanceNode != null) {
            try {
                if (attachmentId != 0) {
                    NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.queryForId(attachmentId);
                    if (nfxDocumentAttachment != null) {

                        // remove existing file
                        String submitFilename = NFXDocumentAttachment.getSubmitFileName(filename,nfxDocumentAttachment.getInstanceData());
                        // The old submit file is removed first because its name can differ from
                        // the new one once the file format changes.
                        if (submitFilename != null) {
                            File file = new File(submitFilename);
                            if (file.exists()) {
                                file.delete();
                            }
                        }

                        if (imageService != null) {
                            try {

                                // save new file
                                instanceNode.put("fileFormat", fileType);
                                submitFilename = NFXDocumentAttachment.getSubmitFileName(filename, instanceNode);
                                logFlow("SubmitContext.didModifyAttachment fileFormat=" + fileType + " submitFilename=" + submitFilename, null);
                                if (submitFilename != null) {
                                    imageService.saveImageFile(submitFilename);
                                    nfxDocumentAttachment.setInstanceData(instanceNode);
                                    NFXDocumentAttachment.updateInstance(nfxDocumentAttachment);
                                    newFileSize = new File(submitFilename).length();
                                }

                                // Reached only when saving does not throw; otherwise the session
                                // is closed by the cleanup below.
                                imageService.close();
                                imageService = null;
                            } catch (Exception e) {
                                logFlow("SubmitContext.didModifyAttachment error1", e);
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logFlow("SubmitContext.didModifyAttachment error2",e);
                e.printStackTrace();
            }
        }
        // Closes any session still open, including one left by a failed save or a missing
        // instance, so the next willModifyAttachment does not wait on it.
        if (imageService != null) {
            try {
                imageService.close();
            } catch (Exception e) {
            }
            imageService = null;
        }
        // Resetting here makes modify commands that arrive before the next "willModifyAttachment"
        // skip their work.
        attachmentId = 0;
        filename = null;
        logFlow("SubmitContext.didModifyAttachment end",null);
    }
}
