/*
 * Shows the photo and location attachments of one form document as a sectioned swipe list, and
 * lets the user capture, replace, annotate and remove them. onCreate reads the template and
 * document ids from the intent extras and starts AttachmentListTask. That task rebuilds the shared
 * attachmentList of string maps from the template's attachment definitions and the document's
 * stored NFXDocumentAttachment records. A row click sets selectedIndexId and isSupplemental, and
 * the dialogs, the camera or picker result in onActivityResult and the location callbacks then
 * read those fields to know which row and record to write. Most changes are saved through
 * NFXDocumentAttachment and followed by another AttachmentListTask run, so the list is rebuilt
 * from storage; a successful GPS capture instead edits the selected row in place and only notifies
 * the adapter.
 */
package net.qualavik.naturalforms.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import net.qualavik.naturalforms.AttachmentsComparator;
import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.DateUtil;
import net.qualavik.naturalforms.util.FileUtil;
import net.qualavik.naturalforms.util.ImageUtil;
import net.qualavik.naturalforms.util.LocationResult;
import net.qualavik.naturalforms.util.LocationUtil;

/**
 * State shared across callbacks lives in instance fields: attachmentList backs the adapter, while
 * selectedIndexId and isSupplemental identify the row that the open dialog, the pending activity
 * result or the location callback acts on. Only one capture can be in progress at a time, because
 * every photo goes through the single temporary file at tempPhotoPath.
 */
public class AttachmentsActivity extends NaturalFormsActivity {
    /**
     * Keys of the per-row string maps. Every value is stored as a String, so ids, drawable
     * resource ids and coordinates are converted with toString when stored and parsed again when
     * read.
     */
    public static final String PHOTOCAPTURED            = "photoCaptured";
    public static final String ANNOTATED_ICON           = "AnnotatedIcon";
    /**
     * A header row maps HEADER to the value "header" itself, and
     * AttachmentsSwipeListViewListener.onClick tests for exactly that to ignore taps on section
     * rows. HEADERTEXT holds the section title.
     */
    public static final String HEADER                   = "header";
    public static final String HEADERTEXT               = "headerText";

    public static final String DESCRIPTION              = "Description";
    public static final String ICON                     = "Icon";
    /**
     * TYPE holds PHOTO, GPS, SPHOTO or SGPS. Each supplemental kind starts with 'S' and ends with
     * its main kind, so endsWith(PHOTO) matches both photo kinds, and the first character alone
     * tells a supplemental row from a template-defined one.
     */
    public static final String TYPE                     = "type";
    public static final String DOCUMENTID               = "documentId";
    public static final String URL                      = "url";
    public static final String PHOTO                    = "PHOTO";
    public static final String GPS                      = "GPS";
    private static final String SGPS                     = "SGPS";
    private static final String SPHOTO                  = "SPHOTO";
    public static final String TEMPLATEID               = "templateId";
    /**
     * Request codes for startActivityForResult. onActivityResult sends both camera codes and
     * SELECT_PHOTO down one processing path, so the replace code changes nothing in how the result
     * is stored.
     */
    private static final int SELECT_PHOTO               = 100;
    private static final int CAMERA_PIC_REQUEST         = 1220;
    private static final int CAMERA_REPLACE_PIC_REQUEST = 1221;
    public static final String LATITUDE                 = "latitude";
    public static final String LONGITUDE                = "longitude";
    Context context;

    private final Handler handler = new Handler();
    /**
     * True when the row being worked on is a user-added supplemental attachment rather than one
     * defined by the template. It decides file naming in onActivityResult, whether a record is
     * created on first GPS capture, and whether a photo-less row is deleted on cancel or failure.
     */
    private boolean isSupplemental;
    private long templateId;
    private Integer documentId;
    private SwipeListView attachmentListView;
    private AttachmentListViewAdapter attachmentAdapter;
    /**
     * Backing list shared with the adapter, holding both header rows and attachment rows.
     * onPostExecute clears and refills this same list object, so any index saved in
     * selectedIndexId is valid only until the next rebuild.
     */
    private ArrayList<HashMap<String, String>> attachmentList = new ArrayList<HashMap<String, String>>();
    private RelativeLayout noResults;
    private AlertDialog photoFirstDialogue;
    private AlertDialog photoDialogue;
    private AlertDialog gpsDialogue;
    /**
     * Position in attachmentList, header rows included, of the row the current action applies to.
     * It is set by a row click or by onPostExecute when a new supplemental row is found.
     */
    private int selectedIndexId;
    protected AlertDialog newPhotoInputDialogue;
    protected AlertDialog newGpsInputDialogue;
    private PowerManager.WakeLock wakeLock;
    /**
     * Id of a supplemental record created just before a list rebuild. onPostExecute finds the row
     * with this id and matching type, sets the field back to null, and opens photo capture or
     * starts location capture for that row.
     */
    private String newSPhotoAttachmentID = null;
    private String newSGPSAttachmentID = null;

    // Receives the location captured for the selected GPS attachment
    public LocationResult locationResult = new LocationResult() {
        // Called with the fix requested by captureLocation. On success it stores the coordinates
        // with a timestamp as the attachment's metadata and updates the selected row in place; on
        // a null fix it removes the row's record and tells the user location services are
        // unavailable.
        @Override
        public void gotLocation(final Location location) {
            // Closes the progress dialog that captureLocation opened, whether or not a fix
            // arrived.
            dismissProgressDialog();
            // Got the location
            if (location != null) {
                // Update the metadata by creating/updating the
                // NFXDocument Attachment entry
                ObjectNode metadata = NaturalFormsApplication.objectMapper.createObjectNode();

                // Any failure while filling the metadata is swallowed, so the record may still be
                // written with fewer keys than the three shown.
                try {
                    metadata.put("Latitude", location.getLatitude());
                    metadata.put("Longitude", location.getLongitude());
                    metadata.put("TimeStamp", DateUtil.getStringFromDateGMT(new Date()));
                } catch (Exception e) {
                }



                // The row map is updated directly with the new coordinates and the active location
                // icon; no list rebuild follows a successful capture, only the adapter
                // notification below.
                attachmentList.get(selectedIndexId).put(AttachmentsActivity.LATITUDE,
                        Double.toString(location.getLatitude()));
                attachmentList.get(selectedIndexId).put(
                        AttachmentsActivity.LONGITUDE,
                        Double.toString(location.getLongitude()));

                attachmentList.get(selectedIndexId).put(AttachmentsActivity.ICON,
                        Integer.toString(R.drawable.ic_list_location_active));

                String exisitingAttachmentID = null;

                // Main attachments get their record created on first capture
                if (!isSupplemental){
                    // A template-defined location has no record until its first capture, so one is
                    // created here with null metadata just to obtain an id, which is then stored
                    // in the row for the metadata write that follows.
                    if (attachmentList.get(selectedIndexId).get(AttachmentsActivity.ATTACHMENTID) == null){
                        NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.createDocumentAttachment(
                                attachmentList.get(selectedIndexId).get(AttachmentsActivity.DESCRIPTION),
                                null,
                                "",
                                0,
                                documentId,
                                "application/vnd.qualavik.gps+json");
                        attachmentList.get(selectedIndexId).put(
                                AttachmentsActivity.ATTACHMENTID, nfxDocumentAttachment
                                        .getAttachmentId().toString());
                    }
                }
                // Supplemental rows reach this point with an id already set, because such rows are
                // only listed from existing records and addSupplementalGps creates the record
                // before the list rebuild.
                exisitingAttachmentID = attachmentList.get(selectedIndexId).get(AttachmentsActivity.ATTACHMENTID);

                // Second write for the same row, passing the coordinate metadata and the row's id
                // parsed from its string form instead of 0. The GPS JSON mime type is the one that
                // loadAttachments later sorts into the location sections.
                NFXDocumentAttachment.createDocumentAttachment(
                        attachmentList.get(selectedIndexId).get(AttachmentsActivity.DESCRIPTION),
                        metadata,
                        "",
                        Integer.valueOf(exisitingAttachmentID),
                        documentId,
                        "application/vnd.qualavik.gps+json");
                // Sync to UI.
                AttachmentsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        // Posted through runOnUiThread so the adapter refresh runs on the main
                        // thread whichever thread delivered the callback.
                        attachmentAdapter.notifyDataSetChanged();
                    }
                });
            } else { //location is null.
                // No fix: a record that already exists for the row is deleted, then the list is
                // rebuilt from storage, so a new supplemental location without coordinates
                // disappears from the list.
                if (attachmentList.get(selectedIndexId).get(ATTACHMENTID) != null) {
                    NFXDocumentAttachment attachment = NFXDocumentAttachment.queryForId(
                            Integer.valueOf(attachmentList.get(selectedIndexId).get(ATTACHMENTID)));
                    attachment.deleteDocumentAttachment(false);
                }
                new AttachmentListTask().execute();
                AttachmentsActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        buildAlertMessagePopup(getResources().getString(R.string.locationservices_unavailableerror_msg));
                    }
                });
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup runs inside a try; any exception is shown as a popup, and execution still
        // continues to the help guide and list query below.
        try {
            super.onCreate(savedInstanceState);
            NaturalFormsActivity.thisActivity = this;
            // Starts a background fix early so currentLatitude and currentLongitude may already be
            // set when the first photo is saved through setLocation.
            getCurrentLocation();
            setContentView(R.layout.attachments);
            // Clears the paused flag kept in shared preferences as this screen opens.
            SharedPreferenceManager.setPreference(R.string.preference_is_paused, false);
            // Makes sure the secure images folder exists before any photo is moved into a
            // subfolder of it.
            final File imagesDir = new File(imagesFolder);
            if(!imagesDir.exists()) {
                imagesDir.mkdirs();
            }

            // getExtras must return a bundle here; a missing key reads as 0 through Bundle's
            // default values.
            Bundle bundle = getIntent().getExtras();
            templateId = bundle.getLong(TEMPLATEID);
            documentId = bundle.getInt(DOCUMENTID);

            // setup attachments
            attachmentListView = (SwipeListView) findViewById(R.id.attachment_list);
            // The adapter receives the same list object that AttachmentListTask refills, which is
            // why notifyDataSetChanged is enough to show each rebuild.
            attachmentAdapter = new AttachmentListViewAdapter(this, attachmentList,
                    attachmentListView);
            attachmentListView.setAdapter(attachmentAdapter);
            AttachmentsSwipeListViewListener attachmentsSwipeListViewListener = new AttachmentsSwipeListViewListener();
            attachmentListView.setSwipeListViewListener(attachmentsSwipeListViewListener);

            // Keep screen from dimming during transaction
            final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Full wake lock keeps the screen on; it is acquired in onResume and released in
            // onPause.
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "DoNotDimScreen");

        } catch (Exception e) {
            buildAlertMessagePopup(e.getMessage());
        }

        final RelativeLayout guideDisplay = (RelativeLayout) findViewById(R.id.attachments_helpguide);
        noResults = (RelativeLayout) findViewById(R.id.noResultLayout);

        guideDisplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                guideDisplay.setVisibility(View.GONE);
            }
        });

        // The guide opens automatically until showGuideDisplay has stored "true" for this
        // preference, which means it is auto-shown at most once.
        final String displayGuideHelp = SharedPreferenceManager
                .getPreference(R.string.preference_help_guide_display_attachments);
        if (displayGuideHelp == null || !displayGuideHelp.equals("true")) {
            showGuideDisplay();
        }

        //Query List view
        new AttachmentListTask().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void showGuideDisplay() {
        // Toggles the help overlay. Showing it also stores the "true" preference, so onCreate will
        // not auto-show it again.
        final RelativeLayout guideDisplay = (RelativeLayout) findViewById(R.id.attachments_helpguide);
        // If it is currently being displayed close it.
        if (guideDisplay != null && guideDisplay.getVisibility() == View.VISIBLE) {
            guideDisplay.setVisibility(View.GONE);
        } else {
            guideDisplay.setVisibility(View.VISIBLE);
            SharedPreferenceManager.setPreference(R.string.preference_help_guide_display_attachments, "true");
        }
    }

    // Refresh UI after capture annotation activity.
    private boolean annotationActivityCalled = false;

    @Override
    public void onRestart() {
        super.onRestart();
        // The annotation screen changes the stroke data behind the annotated icon, so the list is
        // rebuilt only when returning from it, and the flag is reset so later restarts do not
        // requery.
        if (annotationActivityCalled) {
            new AttachmentListTask().execute();
            annotationActivityCalled = false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        final RelativeLayout guideDisplay = (RelativeLayout) findViewById(R.id.attachments_helpguide);
        if (guideDisplay != null && guideDisplay.getVisibility() == View.VISIBLE) {
            guideDisplay.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    public void onResume() {
        super.onResume();
        // Paired with the release in onPause; the isHeld check there keeps a release from running
        // without a matching acquire.
        wakeLock.acquire();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    /**
     * Opens an image picker. The result is read from the returned data Uri in onActivityResult and
     * copied to tempPhotoPath there.
     */
    protected void chooseExisting() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        photoPickerIntent.setType("image/*");
        photoPickerIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(new File(tempPhotoPath)));
        startActivityForResult(photoPickerIntent, SELECT_PHOTO);
    }

    /**
     * Asks the camera app to write its image to tempPhotoPath. The replace argument only selects
     * the request code, and both codes are processed the same way.
     */
    protected void takePhoto(boolean replace) {
        final Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        final File photo = new File( tempPhotoPath );

        // On API 24+ the camera gets a content URI from the file provider instead of a file URI.
        if( Build.VERSION.SDK_INT >= 24 ) {
            // On API 24 and above a file Uri cannot be handed to another app, so a content Uri
            // from FileProvider is used; the authority string must match a provider the app
            // declares, or getUriForFile throws.
            intent.putExtra( MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getApplicationContext(),
                    "net.qualavik.naturalforms.fileprovider", photo) );
        } else {
            intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo) );
        }
        if( Build.VERSION.SDK_INT >= 24 ) {
            // Grants the camera app permission to read and write the content Uri given as output.
            intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION );
        }

        if (replace)
            startActivityForResult(intent, CAMERA_REPLACE_PIC_REQUEST);
        else
            startActivityForResult(intent, CAMERA_PIC_REQUEST);
    }

    /**
     * Records the image width and height in the attachment's instance data and returns the updated
     * node, or null when size is null. For size {1024, 768}, both captureData.size and
     * annotationData.size become {"width":1024,"height":768}, while other keys already present in
     * either sub-object are kept.
     */
    private ObjectNode updateInstanceDataImageSizes(ObjectNode instanceData, int[] size) {
        if (size == null) {
            return null;
        }
        if (instanceData == null) {
            instanceData = NaturalFormsApplication.objectMapper.createObjectNode();
        }
        ObjectNode instanceDataCaptureData;
        if (instanceData.hasNonNull("captureData")) {
            instanceDataCaptureData = (ObjectNode)instanceData.get(
                    "captureData");
        }
        else {
            instanceDataCaptureData = NaturalFormsApplication.objectMapper.createObjectNode();
        }
        ObjectNode instanceDataAnnotationData;
        if (instanceData.hasNonNull("annotationData")) {
            instanceDataAnnotationData = (ObjectNode)instanceData.get(
                    "annotationData");
        }
        else {
            instanceDataAnnotationData = NaturalFormsApplication.objectMapper.createObjectNode();
        }
        // One node is set under both parents, so captureData and annotationData refer to the same
        // size object.
        ObjectNode imageSize = NaturalFormsApplication.objectMapper.createObjectNode();
        imageSize.put("width", size[0]);
        imageSize.put("height", size[1]);
        instanceDataCaptureData.set("size", imageSize);
        instanceDataAnnotationData.set("size", imageSize);
        instanceData.set("captureData", instanceDataCaptureData);
        instanceData.set("annotationData", instanceDataAnnotationData);
        return instanceData;
    }

    /**
     * Processes the camera or picker result for the row at selectedIndexId. The image is moved
     * from tempPhotoPath to a per-template, per-document folder, the record is created or updated
     * with the file path, sizes, timestamp and location, and the list is then rebuilt. On cancel
     * or failure, a supplemental row that has no photo yet is deleted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String photoURL = null;
        String attachmentID = null;
        String filePath = null;
        String description = null;

        // Returning from the camera or picker needs no security time-out.
        SharedPreferenceManager.setPreference(R.string.preference_security_time_out_not_required, true);
        HashMap<String, String> colMap;

        // If a list rebuild left selectedIndexId past the end, a fresh empty map stands in for the
        // row, so the lookups below return null instead of throwing.
        if (attachmentList.size() > selectedIndexId){
            colMap = attachmentList.get(selectedIndexId);
        }else{
            colMap = new HashMap<String, String>();
        }

        photoURL = colMap.get(URL);
        attachmentID = colMap.get(ATTACHMENTID);
        description = colMap.get(DESCRIPTION);

        try {
            // A result other than RESULT_OK falls through to the cleanup in the else branch.
            if (resultCode == RESULT_OK) {
                if (requestCode == CAMERA_PIC_REQUEST ||
                        requestCode == CAMERA_REPLACE_PIC_REQUEST||
                        requestCode == SELECT_PHOTO) {

                    String dateInfo = null;
                    String mimeType = "image/jpeg";

                    // A picked image arrives as a content Uri, so it is copied into tempPhotoPath
                    // first; after that, picked and camera images go through the same steps.
                    if (requestCode == SELECT_PHOTO){
                        InputStream is = getContentResolver().openInputStream(data.getData());
                        File newFile = new File(tempPhotoPath);
                        // Removes any earlier temporary image before the copy so the new stream
                        // starts from an empty file.
                        if (newFile.exists()){
                            newFile.delete();
                        }

                        FileUtil.copyStream(is, getContentResolver().openOutputStream(Uri.fromFile(newFile)));
                        File pathFile = new File(tempPhotoPath);
                        ExifInterface exif = new ExifInterface(tempPhotoPath);
                        // The capture time is taken from the EXIF date when the picked image has
                        // one, otherwise from the file's last-modified time, and in both cases it
                        // is converted to a GMT string for setLocation.
                        if (exif.getAttribute(ExifInterface.TAG_DATETIME) != null){
                            String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
                            // EXIF stores its date with colons between year, month and day, which
                            // this pattern matches; text in any other form makes parse throw,
                            // which lands in the general catch below.
                            final SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
                            final Date date = format.parse(dateTime);
                            dateInfo = date.toGMTString();

                        }else{
                            Long timestamp = pathFile.lastModified();
                            Date date = new Date(timestamp);
                            dateInfo = date.toGMTString();
                        }

                        // Only picked images get a detected mime type; camera results keep
                        // image/jpeg.
                        mimeType = FileUtil.getMimeType(tempPhotoPath);

                    }else{
                        // A camera shot is timestamped with the current time, because it was taken
                        // just now.
                        dateInfo = new Date().toGMTString();
                    }

                    // Size is read after the rotation call, so the width and height stored in the
                    // instance data come from the file in the state the rotation left it.
                    ImageUtil.rotateBitmapImage(tempPhotoPath);
                    int[] size = ImageUtil.getBitmapSize(tempPhotoPath);
                    // The photo was already written out to the file system
                    // above
                    // when starting the camera intent. Now just move it to it's
                    // proper folder/file name and refresh the ListView.
                    File secureImageDirectory = new File(FileUtil.getSecureImagesPath());
                    if (!secureImageDirectory.exists()) {
                        secureImageDirectory.mkdirs();
                    }
                    // Final images go to the secure images path plus /templateId/documentId, one
                    // folder per document.
                    File imageDirectory = new File(secureImageDirectory
                            + "/" + templateId + "/" + documentId);
                    if (!imageDirectory.exists()) {
                        imageDirectory.mkdirs();
                    }
                    String newFileName = "";
                    // Supplemental photos are stored as "s_" plus the id and template photos as
                    // the id alone, so id 42 gives s_42.jpg or 42.jpg, and the two kinds cannot
                    // overwrite each other.
                    if (isSupplemental) {
                        newFileName = "s_" + attachmentID + ".jpg";
                    } else {
                        // A template photo with no record yet gets one created with id 0, and its
                        // new id is written into the row so the file name and the update below use
                        // it.
                        if (attachmentID == null) {
                            NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.createDocumentAttachment(
                                    description,
                                    null,
                                    "",
                                    0,
                                    documentId,
                                    "image/jpeg");
                            // Persist newly create attachmentID to attachmentList
                            attachmentID = nfxDocumentAttachment.getAttachmentId().toString();
                            colMap.put(ATTACHMENTID, attachmentID);
                        }
                        newFileName = attachmentID + ".jpg";
                    }
                    // An existing file under the same name is deleted, so replacing a photo
                    // overwrites the previous image.
                    File file = new File(imageDirectory, newFileName);
                    if (file.exists())
                        file.delete();

                    // Copies the temporary image to its final place through the content resolver
                    // and then deletes the temporary file, leaving tempPhotoPath free for the next
                    // capture.
                    File oldFile = new File(tempPhotoPath);
                    FileUtil.copyStream(getContentResolver().openInputStream(Uri.fromFile(oldFile)),
                            getContentResolver().openOutputStream(Uri.fromFile(file)));
                    oldFile.delete();

                    // The row now points both its icon and its URL at the stored file, and
                    // PHOTOCAPTURED switches later clicks to the replace and annotate menu.
                    filePath = file.getAbsolutePath();
                    colMap.put(PHOTOCAPTURED,"true");
                    colMap.put(ICON, filePath);
                    colMap.put(URL, filePath);

                    // Update NFXDocumentAttachment Database.
                    NFXDocumentAttachment nfxDocumentAttachment =
                            NFXDocumentAttachment.createDocumentAttachment(description,
                                    null,
                                    filePath,
                                    ((attachmentID == null) || (colMap.size() == 0)) ? 0 :
                                            Integer.valueOf(attachmentID), documentId, mimeType);
                    // The record is written with the final file path and mime type; its instance
                    // data then gets the sizes, its annotation strokes are removed because they
                    // were drawn over the previous image, and setLocation adds the timestamp and
                    // coordinates before the record update.
                    nfxDocumentAttachment.setInstanceData(
                            updateInstanceDataImageSizes(
                                    nfxDocumentAttachment.getInstanceData(), size));

                    // Stores the id back into the row, as the record returned from the write may
                    // carry a newly assigned id.
                    colMap.put(ATTACHMENTID, Integer.toString(nfxDocumentAttachment.getAttachmentId()));

                    // In case there is pencil annotation files
                    nfxDocumentAttachment.deleteAnnotationStrokes();
                    // Set Location
                    setLocation (dateInfo, nfxDocumentAttachment);

                    // Update the nfx document attachment
                    NFXDocumentAttachment.updateInstance(nfxDocumentAttachment);
                    // Delete old thumb pic
                    String thumbFileName = NFXDocumentAttachment
                            .getThumbFileName(nfxDocumentAttachment
                                    .getReferenceURL());
                    // The thumbnail path derived from the reference URL is deleted when it exists,
                    // so a thumbnail of the replaced image is not left on disk.
                    if (thumbFileName != null) {
                        File thumbFile = new File(thumbFileName);
                        if (thumbFile.exists())
                            thumbFile.delete();
                    }

                    //Query List view
                    new AttachmentListTask().execute();
                }
            }else{
                // Drop a supplemental attachment that still has no photo.
                if ((photoURL == null || photoURL.length() == 0)
                        && isSupplemental) {
                    // This catches the record that addSupplementalPhoto created when the user then
                    // backs out of the camera or the picker.
                    clearPhoto(selectedIndexId);
                }
            }
        } catch (NullPointerException e) {
            // Both catch blocks do the same thing: remove a photo-less supplemental row and show
            // the image error message. A null result Intent from the picker, for example, ends up
            // here.
            e.printStackTrace();
            if ((photoURL == null || photoURL.length() == 0)
                    && isSupplemental) {
                clearPhoto(selectedIndexId);
            }
            buildAlertMessagePopup(getResources().getString(R.string.attachment_error_image_extension));
        } catch (Exception e) {
            e.printStackTrace();
            if ((photoURL == null || photoURL.length() == 0)
                    && isSupplemental) {
                clearPhoto(selectedIndexId);
            }
            buildAlertMessagePopup(getResources().getString(R.string.attachment_error_image_extension));
        }
    }

    // Current lat, long
    private Double currentLatitude = null;
    private Double currentLongitude = null;
    /**
     * Set while a background fix for setLocation is pending. It is volatile so the polling loop in
     * setLocation sees the write made by the callback.
     */
    private volatile boolean gettingCurrentLocation = false;

    /**
     * Starts an asynchronous fix whose result goes only into currentLatitude and currentLongitude.
     * It is called from onCreate and again each time a photo source is chosen, so the saved
     * location is the one current at capture time.
     */
    public void getCurrentLocation() {
        gettingCurrentLocation = true;
        // Location listener
        LocationResult locationResult = new LocationResult() {
            @Override
            public void gotLocation(final Location location) {
                // Got the location
                if (location != null) {
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                } else {
                    // A null fix still clears the pending flag, but it leaves 0.0 in both fields,
                    // so the photo is saved with zero coordinates instead of none.
                    currentLatitude = 0.0;
                    currentLongitude = 0.0;
                }
                gettingCurrentLocation = false;
            }
        };

        LocationUtil myLocation = new LocationUtil();
        // with no provider to ask nothing will answer, so a photo taken now does not wait for it
        if (!myLocation.getLocation(this, locationResult))
            gettingCurrentLocation = false;
    }

    /**
     * Writes the capture timestamp and, once known, the current coordinates as the attachment's
     * metadata, and saves the record. All failures are only printed, so the photo itself is kept
     * even when its metadata cannot be written.
     */
    public void setLocation (String dateInfo, NFXDocumentAttachment nfxDocumentAttachment) {
        try {
            int retryCount = 0;
            // Waits for a pending fix for at most 200 polls of 25 ms, which is 5000 ms. After that
            // it continues with whatever coordinates are already set, possibly none.
            while (retryCount < 200 && gettingCurrentLocation) {
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                }
                retryCount++;
            }
            // Update the metadata by updating the NFXDocument Attachment entry
            ObjectNode metadata =  NaturalFormsApplication.objectMapper.createObjectNode();
            metadata.put("TimeStamp", DateUtil.getStringFromDateObject(dateInfo));
            // Coordinates are added only when both are known, and they are stored as strings,
            // unlike the numbers written by the GPS row callback.
            if (currentLatitude != null && currentLongitude != null) {
                metadata.put("Latitude", currentLatitude.toString());
                metadata.put("Longitude", currentLongitude.toString());
            }
            nfxDocumentAttachment.setMetadata(metadata);
            NFXDocumentAttachment.update(nfxDocumentAttachment);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests a fix for the GPS row at selectedIndexId while a progress dialog is shown. The
     * locationResult field receives the fix and closes the dialog; if no provider can be asked,
     * the cleanup runs here at once.
     */
    private void captureLocation() {
        progressDialogMessage = getResources().getString(R.string.attachment_capturing_location_progress_msg);
        showProgressDialog(progressDialogMessage);
        LocationUtil myLocation = new LocationUtil();
        boolean canGetLocation = myLocation.getLocation(this, locationResult);
        if (!canGetLocation) {
            // Without a provider, any record the row already has is deleted and the list rebuilt,
            // the same way a null fix is handled.
            if (attachmentList.get(selectedIndexId).get(AttachmentsActivity.ATTACHMENTID) != null) {
                NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.queryForId(
                        Integer.valueOf(
                                attachmentList.get(selectedIndexId).get(AttachmentsActivity.ATTACHMENTID)));
                nfxDocumentAttachment.deleteDocumentAttachment(false);
            }
            //Query List view
            new AttachmentListTask().execute();
            dismissProgressDialog();
            buildAlertMessagePopup(getResources().getString(R.string.locationservices_unavailableerror_msg));
        }
    }

    /**
     * Offers Take Photo (index 0) or Choose Existing (index 1) for the selected photo row.
     * Cancelling deletes a supplemental row that still has no photo.
     */
    protected void buildFirstPhotoPopup() {
        String[] choices = {getResources().getString(R.string.action_takephoto), getResources().getString(R.string.action_chooseexistingphoto)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(R.string.attachments_photos_groupkey);
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Drop a supplemental attachment that still has no photo.
                if (((attachmentList.get(selectedIndexId).get(URL)==null) || (attachmentList.get(selectedIndexId).get(URL).length()==0))
                        && isSupplemental) {
                    clearPhoto(selectedIndexId);
                }
            }
        });
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int witch) {
                // Refreshes the current location before the camera or picker opens, so setLocation
                // has a recent fix when the result is saved.
                getCurrentLocation();
                if (witch == 0)
                    takePhoto(false);
                else
                    chooseExisting();
            }
        });
        photoFirstDialogue = builder.create();
        // An outside tap cannot close the dialog; the user has to pick an item or press Cancel.
        photoFirstDialogue.setCanceledOnTouchOutside(false);
        photoFirstDialogue.show();
    }

    /**
     * Menu for a location row that already has coordinates: index 0 shows them on a map, index 1
     * captures a new fix.
     */
    protected void buildGpsPopup() {
        String[] choices = {getResources().getString(R.string.action_showmap), getResources().getString(R.string.action_recapturelocation)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(attachmentList.get(selectedIndexId).get(DESCRIPTION));
        builder.setNegativeButton(getResources().getString(R.string.action_cancel), null);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int witch) {
                if (witch == 0) {
                    final Intent intent = new Intent(getApplicationContext(), MapV2PopupActivity.class);
                    // The stored string coordinates are parsed and scaled by 1E6 into ints, so a
                    // latitude of 47.6 is sent as 47600000.
                    intent.putExtra(AttachmentsActivity.LATITUDE, (int) (Double.valueOf(attachmentList.get(selectedIndexId).get(AttachmentsActivity.LATITUDE)) * 1E6));
                    intent.putExtra(AttachmentsActivity.LONGITUDE, (int) (Double.valueOf(attachmentList.get(selectedIndexId).get(AttachmentsActivity.LONGITUDE)) * 1E6));
                    intent.putExtra("name", attachmentList.get(selectedIndexId).get(DESCRIPTION));
                    startActivity(intent);
                } else {
                    captureLocation();
                }
            }
        });
        gpsDialogue = builder.create();
        gpsDialogue.setCanceledOnTouchOutside(false);
        gpsDialogue.show();
    }

    /**
     * This Method builds the Picture Menu Popup when a user selects a ImageView
     * (thumbnail)
     */
    protected void buildPhotoPopup() {
        // Menu for a photo row that already has a photo: index 0 replaces it, index 1 opens
        // annotation.
        String[] choices = {getResources().getString(R.string.action_replacephoto), getResources().getString(R.string.action_annotatephoto)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setTitle(attachmentList.get(selectedIndexId).get(DESCRIPTION));
        builder.setNegativeButton(getResources().getString(R.string.action_cancel), null);
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int witch) {
                try {
                    if (witch == 1) {
                        final Intent intent = new Intent(getApplicationContext(), AnnotationActivity.class);
                        // For a captured photo, ICON holds the image file path (as set in
                        // onActivityResult and loadAttachments), and the annotation screen gets
                        // that path together with the image's pixel size.
                        int[] size = ImageUtil.getBitmapSize(attachmentList.get(selectedIndexId).get(ICON));
                        intent.putExtra("width", size[0]);
                        intent.putExtra("height", size[1]);
                        intent.putExtra(ATTACHMENTID, attachmentList.get(selectedIndexId).get(ATTACHMENTID));
                        intent.putExtra("bitmapPath", attachmentList.get(selectedIndexId).get(ICON));
                        startActivity(intent);
                        // Marks that onRestart must rebuild the list to show the new annotation
                        // state.
                        annotationActivityCalled = true;
                    } else {
                        // Replacing a photo reuses the first-photo menu, so the replacement goes
                        // through CAMERA_PIC_REQUEST or SELECT_PHOTO rather than the replace
                        // request code.
                        buildFirstPhotoPopup();
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    buildAlertMessagePopup(getResources().getString(R.string.attachment_error_image_extension));
                }
            }
        });
        photoDialogue = builder.create();
        photoDialogue.setCanceledOnTouchOutside(false);
        photoDialogue.show();
    }

    /**
     * Deletes the record of the row at selectedIndex and rebuilds the list. The row must have an
     * ATTACHMENTID, because Integer.valueOf throws on a null string.
     */
    public void clearPhoto(int selectedIndex) {
        NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.queryForId(
                Integer.valueOf(
                        attachmentList.get(selectedIndex).get(AttachmentsActivity.ATTACHMENTID)));
        nfxDocumentAttachment.deleteDocumentAttachment(false);
        //Query List view
        new AttachmentListTask().execute();
    }

    /**
     * Same steps as clearPhoto: the row must carry an ATTACHMENTID, its record is deleted and the
     * list is rebuilt.
     */
    public void clearGPS(int selectedIndex) {
        NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.queryForId(
                Integer.valueOf(
                        attachmentList.get(selectedIndex).get(AttachmentsActivity.ATTACHMENTID)));
        nfxDocumentAttachment.deleteDocumentAttachment(false);

        //Query List view
        new AttachmentListTask().execute();
    }

    /**
     * This Method is called when the Supplemental Location menu button is
     * selected. It pops up the Input Dialog and Keypad for the user to add a
     * GPS location to the list.
     */
    public void buildSupplementalGpsPopup() {
        // Building dialog
        LayoutInflater factory = LayoutInflater.from(this);
        // Builds the name prompt for a new supplemental location. The dialog's positive button is
        // rewired in onShow so that a rejected name keeps the dialog open.
        final View textEntryView = factory.inflate(
                R.layout.alert_dialog_text_entry, null);
        final EditText edittext = (EditText) textEntryView.findViewById(R.id.formname_edit);
        edittext.setHint(R.string.attachments_namerequired_msg);
        edittext.setText("");
        edittext.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Pressing Enter submits the text and then cancels the dialog whatever
                    // addSupplementalGps decided.
                    addSupplementalGps(edittext.getText().toString());
                    newGpsInputDialogue.cancel();
                    return true;
                }
                return false;
            }
        });

        newGpsInputDialogue = new AlertDialog.Builder( this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(
                        getResources().getString(
                                R.string.attachments_nameprompt_label))
                .setView(textEntryView)
                .setPositiveButton(
                        getResources().getString(
                                R.string.reviewresults_submitbutton_title),
                        new DialogInterface.OnClickListener() {
                            // An empty handler so the dialog creates a positive button at all; its
                            // real click handling is set in onShow.
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.action_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
                            }
                        }).create();

        newGpsInputDialogue.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Replacing the button's OnClickListener after show stops the automatic dismiss of
                // AlertDialog buttons; addSupplementalGps dismisses the dialog only when the name
                // is accepted.
                Button b = newGpsInputDialogue.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // onPostExecute also sets isSupplemental when it selects the new row, so
                        // the Enter path, which skips this line, still ends with the flag set.
                        isSupplemental = true;
                        EditText et = (EditText)newGpsInputDialogue.findViewById(R.id.formname_edit);
                        addSupplementalGps(et.getText().toString());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
                    }
                });
            }
        });
        newGpsInputDialogue.setCanceledOnTouchOutside(false);
        newGpsInputDialogue.show();
    }

    /**
     * Case-insensitive name check over every row; header rows carry no DESCRIPTION and are
     * skipped. With "Roof" already in the list, "roof" counts as taken.
     */
    public boolean isTitleExist(String newTitle) {
        for (int i = 0; i < attachmentList.size(); i++) {
            if (attachmentList.get(i).get(DESCRIPTION) != null){
                if (attachmentList.get(i).get(DESCRIPTION).equalsIgnoreCase(newTitle)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * This Method adds the supplemental GPS location with the given title.
     *
     * @param title
     *            String
     */
    private void addSupplementalGps(String title) {
        // A trimmed empty name or a name already in the list shows an alert and leaves the prompt
        // open. Otherwise the record is created at once with the GPS JSON mime type, and its id is
        // saved so the following list rebuild can start location capture on the new row.
        title = title.trim();
        if (title.length() == 0) {
            buildAlertMessagePopup(getResources().getString(R.string.attachments_namerequired_msg));
        } else if (isTitleExist(title)){
            buildAlertMessagePopup(getResources().getString(R.string.attachments_duplicateattachmentname_msg));
        } else {
            newGpsInputDialogue.dismiss();
            NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.createDocumentAttachment(
                    title,
                    null,
                    "",
                    0,
                    documentId,
                    "application/vnd.qualavik.gps+json");
            newSGPSAttachmentID = nfxDocumentAttachment.getAttachmentId().toString();
            new AttachmentListTask().execute();
        }
    }

    /**
     *
     * This Method is called when the Supplemental Photos menu button is
     * selected. It pops up the Input Dialog and Keypad for the user to add a
     * photo to the list.
     */
    public void buildSupplementalPhotoPopup() {
        // Building dialog
        LayoutInflater factory = LayoutInflater.from(this);
        // Builds the name prompt for a new supplemental photo, using the same onShow rewiring of
        // the positive button as the location prompt.
        final View textEntryView = factory.inflate(
                R.layout.alert_dialog_text_entry, null);
        final EditText edittext = (EditText) textEntryView
                .findViewById(R.id.formname_edit);
        edittext.setHint(R.string.attachments_namerequired_msg);
        edittext.setText("");
        edittext.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    addSupplementalPhoto(edittext.getText().toString());
                    newPhotoInputDialogue.cancel();
                    return true;
                }
                return false;
            }
        });



        newPhotoInputDialogue = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(
                        getResources().getString(
                                R.string.attachments_nameprompt_label))
                .setView(textEntryView)
                .setPositiveButton(
                        getResources().getString(
                                R.string.reviewresults_submitbutton_title),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.action_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
                            }
                        }).create();

        newPhotoInputDialogue.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The button keeps the dialog open until addSupplementalPhoto accepts a name and
                // dismisses it.
                Button b = newPhotoInputDialogue.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EditText et = (EditText)newPhotoInputDialogue.findViewById(R.id.formname_edit);
                        addSupplementalPhoto(et.getText().toString());
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(textEntryView.getWindowToken(), 0);
                    }
                });
            }
        });
        newPhotoInputDialogue.setCanceledOnTouchOutside(false);
        newPhotoInputDialogue.show();
    }

    /**
     * This Method adds the supplemental photo with the given title. This method
     * also pops up the first photo menu so that the user can add or choose an
     * existing photo for the new "photo".
     *
     * @param title
     *            String
     */
    private void addSupplementalPhoto(String title) {
        // Same name checks as addSupplementalGps. The record is created with no file before any
        // photo exists, and the rebuild then opens the first-photo menu for it; if the user backs
        // out, that record is deleted again.
        title = title.trim();
        if (title.length() == 0) {
            buildAlertMessagePopup(getResources().getString(R.string.attachments_namerequired_msg));
        } else if (isTitleExist(title)){
            buildAlertMessagePopup(getResources().getString(R.string.attachments_duplicateattachmentname_msg));
        } else {
            newPhotoInputDialogue.dismiss();
            //Create supplemental photo attachment record.
            NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.createDocumentAttachment(
                    title,
                    null,
                    "",
                    0,
                    documentId,
                    "image/jpeg");
            newSPhotoAttachmentID = nfxDocumentAttachment.getAttachmentId().toString();
            new AttachmentListTask().execute();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Any menu selection first hides an open help overlay.
        final RelativeLayout guideDisplay = (RelativeLayout) findViewById(R.id.attachments_helpguide);
        if (guideDisplay != null && guideDisplay.getVisibility() == View.VISIBLE)
            guideDisplay.setVisibility(View.GONE);

        switch (item.getItemId()) {
            case R.id.menu_supplemental_photos:
                buildSupplementalPhotoPopup();
                break;
            case R.id.menu_supplemental_locations:
                buildSupplementalGpsPopup();
                break;
            case R.id.guide_display:
                showGuideDisplay();
                break;
        }
        // Returns true for every item, including ids not in the switch.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.attachments_menu, menu);
        return true;
    }

    /**
     * Static, so it is shared by every instance of this activity: after the first menu preparation
     * in the process, each later one also hides the help overlay.
     */
    private static boolean onClickingActionMenu = false;
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (onClickingActionMenu){
            final RelativeLayout guideDisplay = (RelativeLayout) findViewById(R.id.attachments_helpguide);
            if (guideDisplay != null && guideDisplay.getVisibility() == View.VISIBLE)
                guideDisplay.setVisibility(View.GONE);
        }
        // Supplemental menu entries are hidden unless the template enables them; the template is
        // looked up each time the menu is prepared.
        NFXTemplate nfxTemplate = NFXTemplate.queryForId(templateId);

        if (!nfxTemplate.getSupplementalFlag("Photo")) {
            final MenuItem menuItem = menu.findItem(R.id.menu_supplemental_photos);
            if (menuItem != null)
                menuItem.setVisible(false);
        }

        if (!nfxTemplate.getSupplementalFlag("Location")) {
            final MenuItem menuItem = menu.findItem(R.id.menu_supplemental_locations);
            if (menuItem != null)
                menuItem.setVisible(false);
        }
        onClickingActionMenu = true;
        return true;
    }

    /**
     * Maps list gestures to actions: front and back clicks both go to onClick, and the swipe mode
     * of each row comes from its TYPE and captured state.
     */
    public class AttachmentsSwipeListViewListener extends BaseSwipeListViewListener {
        @Override
        public void onListChanged() {
            attachmentListView.closeOpenedItems();
        }

        @Override
        public void onClickFrontView(int position) {
            onClick(position);
        }

        @Override
        public void onClickBackView(int position) {
            onClick(position);
        }

        @Override
        public int onChangeSwipeMode(final int position) {
            // Swiping is allowed for a photo that has been captured, a location that has both
            // coordinates, or any supplemental row; everything else gets SWIPE_MODE_NONE.
            boolean canSwap = false;
            final HashMap<String, String> colMap = attachmentList.get(position);

            // Reads the first character of TYPE, so a row without a TYPE value would throw here.
            boolean isSupplemental = (colMap.get(TYPE).toCharArray()[0] == 'S' ? true : false);
            if (colMap.get(TYPE).endsWith(PHOTO)) {
                canSwap = (colMap.get(PHOTOCAPTURED) != null || isSupplemental);
            } else if (colMap.get(TYPE).endsWith(GPS)) {
                // && binds tighter than ||, so this reads as (both coordinates present) or
                // supplemental.
                canSwap = (colMap.get(LATITUDE) != null
                        && colMap.get(LONGITUDE) != null || isSupplemental);
            }

            if (canSwap) {
                return SwipeListView.SWIPE_MODE_BOTH;
            }

            return SwipeListView.SWIPE_MODE_NONE;
        }

        /**
         * Ignores header rows; for an attachment row it records isSupplemental and
         * selectedIndexId, then chooses the dialog or action from the row's kind and state.
         */
        public void onClick(int position) {
            if (attachmentList.get(position).get(HEADER) == null || !(attachmentList.get(position).get(HEADER)).equalsIgnoreCase(HEADER)) {
                // Header rows are filtered out above, so only attachment rows set the supplemental
                // flag from their TYPE here.
                isSupplemental = (attachmentList.get(position).get(TYPE).toCharArray()[0] == 'S');

                if (attachmentList.get(position).get(TYPE).endsWith(PHOTO)) {
                    // Clears the stored dialog references before the chosen builder creates a new
                    // dialog.
                    photoFirstDialogue = null;
                    photoDialogue = null;
                    selectedIndexId = position;
                    if (attachmentList.get(selectedIndexId).get(PHOTOCAPTURED) != null) {
                        buildPhotoPopup();
                    } else {
                        buildFirstPhotoPopup();
                    }
                } else if (attachmentList.get(position).get(TYPE).endsWith(GPS)) {
                    gpsDialogue = null;
                    selectedIndexId = position;

                    if (attachmentList.get(selectedIndexId).get(LATITUDE) != null
                            && attachmentList.get(selectedIndexId).get(LONGITUDE) != null) {
                        buildGpsPopup();
                    } else // no location yet, capture one.
                    {
                        // A location row without coordinates starts capture directly, with no menu
                        // in between.
                        captureLocation();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the list from storage: doInBackground reads the template and document and sorts
     * rows into four temporary lists, and onPostExecute, on the main thread, replaces
     * attachmentList with them in sections and resumes any pending new supplemental row.
     */
    private class AttachmentListTask extends AsyncTask<Void, Void, Void> {
        /**
         * Each task run starts with empty lists; they are filled in doInBackground and read only
         * in onPostExecute.
         */
        private ArrayList<HashMap<String, String>> tempPhotoList = new ArrayList<HashMap<String, String>>();
        private ArrayList<HashMap<String, String>> tempGpsList = new ArrayList<HashMap<String, String>>();
        private ArrayList<HashMap<String, String>> tempSPhotoList = new ArrayList<HashMap<String, String>>();
        private ArrayList<HashMap<String, String>> tempSGpsList = new ArrayList<HashMap<String, String>>();

        @Override
        protected Void doInBackground(Void... params) {

            // The template is taken from the document itself, not from the templateId extra.
            NFXDocument nfxDocument = NFXDocument.queryForId(documentId);
            NFXTemplate nfxTemplate = NFXTemplate.queryForId(nfxDocument.getTemplateId());
            ArrayNode attachmentsJA = nfxTemplate.getAttachmentsJA();
            for (int i = 0; i < attachmentsJA.size(); i++) {
                // Each template entry is wrapped in its own try, so a malformed entry is skipped
                // and logged without stopping the others.
                try {
                    final JsonNode objNode = attachmentsJA.get(i);
                    NFXDocumentAttachment nfxDocumentAttachment = nfxDocument.getNamedAttachment(objNode.get("name").textValue());
                    // An entry is mandatory only when isMandatory is present, non-null and true.
                    boolean mandatory = objNode.hasNonNull("isMandatory") && objNode.get("isMandatory").booleanValue();
                    // The type comparison ignores case; any type other than Photo is listed as a
                    // location.
                    if (objNode.get("type").textValue().equalsIgnoreCase("Photo")) {
                        loadAttachments(nfxDocumentAttachment, AttachmentsActivity.PHOTO, objNode.get("name").textValue(), true, mandatory);
                    } else {
                        loadAttachments(nfxDocumentAttachment, AttachmentsActivity.GPS, objNode.get("name").textValue(), true, mandatory);
                    }
                } catch (Exception objEx) {
                    objEx.printStackTrace();
                }
            }

            // Supplemental location and photos
            if (nfxDocument.getDocumentAttachments() != null) {
                // Attachments the template names were already listed in the loop above, so only
                // unnamed ones are added here as supplemental rows.
                for (NFXDocumentAttachment attachment : nfxDocument.getDocumentAttachments()) {
                    // Named attachments were loaded from the template above.
                    if (!attachment.isNamed()) {
                        // An unnamed record is listed when it has metadata or a reference URL, or
                        // when it has not been submitted, which covers a newly created empty
                        // supplemental record.
                        if (attachment.getMetadata() != null || attachment.getReferenceURL() != null || attachment.getSubmittedDate() == null) {
                            // Records with an image mime type go to the supplemental photo
                            // section; all others go to the supplemental location section.
                            if (attachment.getMimeType().startsWith("image/")) {
                                loadAttachments(attachment, AttachmentsActivity.PHOTO, attachment.getName(), false, false);
                            } else {
                                loadAttachments(attachment, AttachmentsActivity.GPS, attachment.getName(), false, false);
                            }
                        }
                    }
                }
            }
            return null;
        }

        /**
         * Turns one attachment into a row map and adds it to one of the four temporary lists. A
         * null record still yields a row with its name and default icon but no ATTACHMENTID.
         */
        private void loadAttachments(NFXDocumentAttachment nfxDocumentAttachment, final String type, String name, boolean isTemplateAttachment, boolean mandatory) {
            // Attachments
            if (type.equalsIgnoreCase(AttachmentsActivity.PHOTO)) {
                HashMap<String, String> tempMap = new HashMap<String, String>();
                tempMap.put(AttachmentsActivity.DESCRIPTION, name);
                tempMap.put(AttachmentsActivity.ICON, Integer.toString(R.drawable.ic_list_photo));
                // The mandatory icon replaces the default, and a stored image path set below
                // replaces either one.
                if (mandatory)
                    tempMap.put(AttachmentsActivity.ICON, Integer.toString(R.drawable.ic_list_photo_mandatory));
                tempMap.put(AttachmentsActivity.ANNOTATED_ICON, "");

                if (nfxDocumentAttachment != null) {
                    tempMap.put(AttachmentsActivity.ATTACHMENTID, nfxDocumentAttachment.getAttachmentId().toString());
                    // An empty reference URL counts as no photo, so such a row keeps its
                    // placeholder icon and stays on the first-photo menu.
                    if ((nfxDocumentAttachment.getReferenceURL() != null) && (nfxDocumentAttachment.getReferenceURL().length() > 0)) {
                        tempMap.put(AttachmentsActivity.ICON, nfxDocumentAttachment.getReferenceURL());
                        tempMap.put(AttachmentsActivity.URL, nfxDocumentAttachment.getReferenceURL());
                        tempMap.put(AttachmentsActivity.PHOTOCAPTURED,"true");
                    }
                    // Any stored annotation stroke adds the pencil icon as the annotated marker.
                    if ((nfxDocumentAttachment.getAnnotationStrokes() != null) && nfxDocumentAttachment.getAnnotationStrokes().size() > 0) {
                        tempMap.put(AttachmentsActivity.ANNOTATED_ICON, Integer.toString(R.drawable.red_pencil_icon));
                    }
                }

                // Template attachments get the plain kind, and others get the S-prefixed kind that
                // onChangeSwipeMode and onClick test.
                if (isTemplateAttachment) {
                    tempMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.PHOTO);
                    tempPhotoList.add(tempMap);
                } else {
                    tempMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.SPHOTO);
                    tempSPhotoList.add(tempMap);
                }
            } else if (type.equalsIgnoreCase(AttachmentsActivity.GPS)) {
                HashMap<String, String> tempMap = new HashMap<String, String>();
                tempMap.put(AttachmentsActivity.DESCRIPTION, name);
                tempMap.put(AttachmentsActivity.ANNOTATED_ICON, "");
                tempMap.put(AttachmentsActivity.ICON, Integer
                        .toString(R.drawable.ic_list_location));
                if (mandatory)
                    tempMap.put(AttachmentsActivity.ICON, Integer.toString(R.drawable.ic_list_location_mandatory));

                if (nfxDocumentAttachment != null) {
                    tempMap.put(AttachmentsActivity.ATTACHMENTID, Long.toString(nfxDocumentAttachment.getAttachmentId()));

                    // Only non-empty metadata marks the location as captured and sets the active
                    // icon.
                    if ((nfxDocumentAttachment.getMetadata() != null) && nfxDocumentAttachment.getMetadata().size() > 0) {
                        JsonNode metadata = nfxDocumentAttachment.getMetadata();
                        tempMap.put(AttachmentsActivity.ICON, Integer.toString(R.drawable.ic_list_location_active));

                        try {
                            // toString gives each node's JSON text; a missing key makes get return
                            // null, the exception is printed, and the row is left without one or
                            // both coordinates.
                            tempMap.put(AttachmentsActivity.LATITUDE, metadata.get("Latitude").toString());
                            tempMap.put(AttachmentsActivity.LONGITUDE, metadata.get("Longitude").toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (isTemplateAttachment) {
                    tempMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.GPS);
                    tempGpsList.add(tempMap);
                } else {
                    tempMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.SGPS);
                    tempSGpsList.add(tempMap);
                }
            }
        }

        /**
         * Runs on the main thread. It rebuilds attachmentList in a fixed order: template photos,
         * supplemental photos, template locations, supplemental locations, each section after its
         * own header row and empty sections left out. For 2 photos, 1 supplemental photo and 1
         * location, the list has 7 rows, with headers at 0, 3 and 5.
         */
        @Override
        protected void onPostExecute(Void result){
            // The same list object is cleared and refilled, so the adapter keeps its reference to
            // it.
            attachmentList.clear();
            if (tempPhotoList.size() != 0) {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put(AttachmentsActivity.HEADER, AttachmentsActivity.HEADER);
                headerMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.PHOTO);
                headerMap.put(AttachmentsActivity.HEADERTEXT, getResources().getString(R.string.attachments_photos_groupkey));
                attachmentList.add(headerMap);
                attachmentList.addAll(tempPhotoList);
            }
            if (tempSPhotoList.size() != 0) {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put(AttachmentsActivity.HEADER, AttachmentsActivity.HEADER);
                headerMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.SPHOTO);
                headerMap.put(AttachmentsActivity.HEADERTEXT, getResources().getString(R.string.attachments_supplementalphotos_groupkey));
                attachmentList.add(headerMap);
                // Only the supplemental sections are sorted with AttachmentsComparator; template
                // sections keep the template's order.
                Collections.sort(tempSPhotoList, new AttachmentsComparator());
                attachmentList.addAll(tempSPhotoList);
            }
            if (tempGpsList.size() != 0) {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put(AttachmentsActivity.HEADER, AttachmentsActivity.HEADER);
                headerMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.GPS);
                headerMap.put(AttachmentsActivity.HEADERTEXT, getResources().getString(R.string.attachments_locations_groupkey));
                attachmentList.add(headerMap);
                attachmentList.addAll(tempGpsList);
            }
            if (tempSGpsList.size() != 0) {
                HashMap<String, String> headerMap = new HashMap<String, String>();
                headerMap.put(AttachmentsActivity.HEADER, AttachmentsActivity.HEADER);
                headerMap.put(AttachmentsActivity.TYPE, AttachmentsActivity.SGPS);
                headerMap.put(AttachmentsActivity.HEADERTEXT, getResources().getString(R.string.attachments_supplementallocations_groupkey));
                attachmentList.add(headerMap);
                Collections.sort(tempSGpsList, new AttachmentsComparator());
                attachmentList.addAll(tempSGpsList);
            }

            // Display no result text if  attachment List is empty.
            if (attachmentList.size() > 0) {
                // The empty-state layout is shown only when no section was added.
                noResults.setVisibility(View.GONE);
            } else {
                noResults.setVisibility(View.VISIBLE);
            }

            //refresh list
            if (attachmentAdapter != null)
                attachmentAdapter.notifyDataSetChanged();
            // Positions change with every rebuild, so a newly created supplemental photo is found
            // by its id and type, and then the first-photo menu is opened for it.
            if (newSPhotoAttachmentID != null) {
                // Clearing the pending id ends the loop after the first match, so the menu opens
                // only once.
                for (int i = 0; i< attachmentList.size() && newSPhotoAttachmentID != null; i++){
                    if (attachmentList.get(i).get(ATTACHMENTID) != null){
                        if (attachmentList.get(i).get(ATTACHMENTID).equals(newSPhotoAttachmentID)
                                && attachmentList.get(i).get(TYPE).equals(SPHOTO)){
                            newSPhotoAttachmentID = null;
                            isSupplemental = true;
                            selectedIndexId = i;
                            buildFirstPhotoPopup();
                        }
                    }
                }
            }
            // Same search for a new supplemental location; a match starts location capture for
            // that row right away.
            if (newSGPSAttachmentID != null) {
                for (int i = 0; i< attachmentList.size() && newSGPSAttachmentID != null; i++){
                    if (attachmentList.get(i).get(ATTACHMENTID) != null){
                        if (attachmentList.get(i).get(ATTACHMENTID).equals(newSGPSAttachmentID)
                                && attachmentList.get(i).get(TYPE).equals(SGPS)){
                            newSGPSAttachmentID = null;
                            isSupplemental = true;
                            selectedIndexId = i;
                            captureLocation();
                        }
                    }
                }
            }

        }
    }

    /**
     * Static paths read once when the class loads, shared by every instance.
     */
    private static final String imagesFolder = FileUtil.getSecureImagesPath();
    private static final String tempImagesFolder = FileUtil.getTempImagesPath();
    /**
     * The single temporary image used by the camera, the picker copy and onActivityResult; each
     * new capture overwrites it, and it is deleted after being moved to its final place.
     */
    private static final String tempPhotoPath = tempImagesFolder + "/temp.jpg";
    /**
     * Row-map key for the stored record's id as a string. Rows without it have no record yet, and
     * both ids pending in onPostExecute are matched against it.
     */
    private static final String ATTACHMENTID = "attachmentId";
}
