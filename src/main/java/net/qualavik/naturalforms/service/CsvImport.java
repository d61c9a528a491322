/*
 * Imports documents in bulk from a CSV file or a JSON array, creating one document per row or
 * entry and saving its other columns or keys as field values. copyCsvFile first copies a picked
 * file into csv.txt under the CSV path. readCsvFile then parses that file and checks the header
 * row, each row's column count and each template id before it creates any document. Both readers
 * set progress flags in shared preferences, and finishCsv clears the CSV flags and deletes csv.txt
 * once a CSV import ends. Results and errors are reported as toasts posted to the UI thread, and
 * the two static header names read from the CSV decide which columns storeFormFieldValues leaves
 * out.
 */
package net.qualavik.naturalforms.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.widget.Toast;

import com.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXValue;
import net.qualavik.naturalforms.util.FileUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class CsvImport {

    /**
     * Header cell naming the template id column ($FORMID or $TEMPLATEID as written in the file).
     * It stays empty until a CSV header is read and keeps its value for later imports, JSON ones
     * included.
     */
    private static String templateIdHeader = "";
    /**
     * Header cell naming the document name column ($INSTANCENAME or $DOCUMENTNAME). It is shared
     * with storeFormFieldValues in the same way as templateIdHeader.
     */
    private static String documentNameHeader = "";

    public CsvImport() {
    }

    /**
     * Returns the id of the created document when the file holds exactly one data row, 0 when it
     * holds several, and -1 when it holds none or the import fails. If csv.txt cannot be opened,
     * finishCsv(null) still clears the import flags and removes any leftover file.
     */
    public static Integer readCsvFile(Activity activity) {

        SharedPreferenceManager.setPreference(R.string.preference_read_csv_file, "true");

        CSVReader reader;
        Integer documentId = -1;

        try {
            reader = new CSVReader(new FileReader(FileUtil.getCSVPath() + "/csv.txt"));
            documentId = processCsvFile(activity, reader);
        } catch (Exception e) {
            finishCsv(null);
            e.printStackTrace();
        }

        return documentId;
    }

    /**
     * Parses the string as a JSON array of documents and imports them. The result is always -1,
     * because the created documents are reported only through toasts. Text that is not a JSON
     * array shows the submit error toast instead.
     */
    public static Integer readJsonFile(String jsonDocuments, Activity activity) {
        SharedPreferenceManager.setPreference(R.string.preference_read_csv_file, "true");

        JSONArray documents;

        try {
            documents = new JSONArray(jsonDocuments);
            processJsonDocuments(documents, activity);
        } catch (Exception e) {
            displayToastMsg(activity, activity.getString(R.string.server_submitdocerror_msg));
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Reads all rows before creating anything. The first non-blank row is the header. Each later
     * row with more than one cell must match the header's cell count and name a known template, or
     * the import stops with a toast and -1. Only after the whole file passes are documents
     * created, one per data row, with cells paired to headers by position.
     */
    private static Integer processCsvFile(Activity activity, CSVReader reader) {
        String[] nextLine;
        Integer documentId = -1;
        Integer rowCount = 0;
        Integer nextRowCount = -1;
        Integer columnCount = 0;
        boolean hasFormId = false;
        boolean hasDocumentName = false;

        List<String> headerRow = new ArrayList<>();
        List<String[]> dataRows = new ArrayList<>();

        try {

            SharedPreferenceManager.setPreference(R.string.preference_is_process_login, "false");

            while ((nextLine = reader.readNext()) != null) {
                // Joining the cells detects rows whose cells are all empty, such as blank lines;
                // those rows are skipped and never counted.
                StringBuilder builder = new StringBuilder();

                for (int i = 0; i < nextLine.length; i++) {
                    builder.append(nextLine[i]);
                }

                // if there is data
                if (builder.toString().length() > 0) {
                    // The first counted row is the header. It fixes the expected column count and
                    // records which cells hold the template id and the document name.
                    if (rowCount == 0) {
                        columnCount = nextLine.length;

                        // for each column...
                        for (String s : nextLine) {
                            // Matching is case-insensitive, so $formid and $TemplateId also
                            // qualify. When a header holds both spellings, the later cell wins.
                            if (s.toUpperCase().equals("$FORMID")) {
                                templateIdHeader = s.trim();
                                hasFormId = true;
                            }

                            if (s.toUpperCase().equals("$TEMPLATEID")) {
                                templateIdHeader = s.trim();
                                hasFormId = true;
                            }

                            if (s.toUpperCase().equals("$INSTANCENAME")) {
                                documentNameHeader = s.trim();
                                hasDocumentName = true;
                            }

                            if (s.toUpperCase().equals("$DOCUMENTNAME")) {
                                documentNameHeader = s.trim();
                                hasDocumentName = true;
                            }

                            headerRow.add(s.trim());
                        }

                        // Both special columns are required. The template id check runs first, so
                        // a header missing both reports only $TEMPLATEID.
                        if (!hasFormId) {
                            displayToastMsg(activity,
                                    activity.getResources()
                                            .getString(R.string.import_headercolumnmissingerror_format, "$TEMPLATEID"));
                            finishCsv(reader);
                            return -1;
                        }

                        if (!hasDocumentName) {
                            displayToastMsg(activity,
                                    activity.getResources()
                                            .getString(R.string.import_headercolumnmissingerror_format, "$DOCUMENTNAME"));
                            finishCsv(reader);
                            return -1;
                        }
                    }
                    // nextRowCount becomes the 1-based number of this row among counted rows: the
                    // header is 1 and the first data row is 2. A row with a single cell leaves the
                    // count unchanged, so that row is neither stored nor checked.
                    nextRowCount = rowCount;

                    // only rows with more than one column are counted
                    if (nextLine.length > 1) {
                        nextRowCount++;
                        // Example: a three-column header followed by a data row with four cells
                        // stops the import with row number 2 in the message.
                        if (columnCount != nextLine.length) {
                            displayToastMsg(activity, activity.getResources()
                                    .getString(R.string.import_columncounterror_format, nextRowCount));
                            finishCsv(reader);
                            return -1;
                        }

                        List<String> nextLineList = Arrays.asList(nextLine);
                        int templateIdIndex = headerRow.indexOf(templateIdHeader);

                        // Only rows after the header are kept as data. Each one is checked for a
                        // known template as soon as it is read. A template id that is not a number
                        // throws and ends in the file error toast.
                        if (nextRowCount > 1) {
                            dataRows.add(nextLine);
                            if (!checkIfFormExists(Long.valueOf(nextLineList.get(templateIdIndex)))) {
                                displayToastMsg(activity, activity.getResources()
                                        .getString(R.string.import_unknowntemplateerror_format,
                                                nextLineList.get(headerRow.indexOf(templateIdHeader)),
                                                nextLineList.get(headerRow.indexOf(documentNameHeader))));

                                finishCsv(reader);

                                return -1;
                            }
                        }
                    }
                    rowCount = nextRowCount;
                }
            }

            reader.close();

            // rowCount includes the header, so three data rows leave rowCount at 4 and report 3
            // imported.
            int totalRowsImported = rowCount - 1;

            // if there is data
            if (rowCount > 1) {
                // for each row...
                for (int i = 0; i < dataRows.size() ; i++) {

                    // Every stored row has the same length as headerRow, so each header index
                    // picks the matching cell.
                    List<String> nextLineList = Arrays.asList(dataRows.get(i));
                    int templateIdIndex = headerRow.indexOf(templateIdHeader);
                    int documentNameIndex = headerRow.indexOf(documentNameHeader);

                    NFXDocument document;

                    // get the document name from the headerRow index for $DOCUMENTNAME
                    document = NFXDocument.createDocument(
                            NFXTemplate.queryForId(Long.valueOf(nextLineList.get(templateIdIndex))),
                            nextLineList.get(documentNameIndex), false);

                    // store the rest of the row as field values
                    if (headerRow.size() >= 1) {
                        // Cells are paired with header names by position. The template id and
                        // document name columns are skipped inside storeFormFieldValues.
                        storeFormFieldValues(
                                document.getDocumentId(),
                                document.getTemplateId(),
                                headerRow,
                                nextLineList);
                    }

                    // set the return value to the first document created
                    // when there is only one record created
                    if (i == 0 && dataRows.size() == 1) {
                        documentId = document.getDocumentId();
                    }

                    // if no documents or more than one document created...
                    if (documentId == -1) {
                        documentId = 0;
                    }

                }

                // rowCount will be totalRows plus 1 for header
                displayToastMsg(activity, activity.getResources()
                        .getString(R.string.import_success_format, totalRowsImported, totalRowsImported));

                reader.close();
                dataRows.clear();
            }

        } catch (Exception e) {
            e.printStackTrace();
            displayToastMsg(activity, activity.getString(R.string.import_fileerror_title));
        }

        // Runs on every path that reaches the end, including after an exception. The flags are
        // reset and csv.txt is deleted whether or not the import succeeded.
        finishCsv(reader);

        // return the documentId of the single created document
        return documentId;
    }

    /**
     * Each array element must be an object with id, name and values keys, where values maps field
     * names to their text. Elements missing a key are skipped and mark the file as faulty, and
     * entries naming an unknown template create nothing. An element that is not an object throws
     * and ends the loop, but documents created before it stay created.
     */
    private static void processJsonDocuments(JSONArray documents, Activity activity) {

        Boolean jsonFileError = false;
        Boolean badTemplateError = false;
        long badTemplateId = 0;
        String badDocumentName = null;
        int totalRowsImported = 0;
        int rowCount = 0;

        try {

            SharedPreferenceManager.setPreference(R.string.preference_is_process_login, "false");

            for (int documentIndex = 0; documentIndex < documents.length(); documentIndex++) {
                List<String> fieldList = new ArrayList<>();
                List<String> fieldValueList = new ArrayList<>();

                JSONObject object = documents.getJSONObject(documentIndex);

                Boolean jsonDocument = object.has("id") && object.has("name") && object.has("values");

                if (jsonDocument) {
                    JSONObject jsonValues = object.getJSONObject("values");
                    long templateId = object.getLong("id");
                    NFXTemplate nfxTemplate = NFXTemplate.queryForId(templateId);

                    String documentName = object.getString("name");

                    int fieldIndex = 0;
                    // Keys and values are gathered into parallel lists, so storeFormFieldValues
                    // can pair them by index as it does for CSV rows.
                    for (Iterator<String> iter = jsonValues.keys(); iter.hasNext(); ) {
                        fieldList.add(iter.next());
                        fieldValueList.add(jsonValues.getString(fieldList.get(fieldIndex)));
                        fieldIndex++;
                    }

                    // if there is data and the template exists...
                    if (nfxTemplate != null && documentName != null) {
                        NFXDocument document = NFXDocument.createDocument(nfxTemplate, documentName, false);

                        storeFormFieldValues(
                                document.getDocumentId(),
                                templateId,
                                fieldList,
                                fieldValueList);
                    } else {
                        // template doesn't exist
                        badTemplateError = true;
                        badTemplateId = templateId;
                        badDocumentName = documentName;
                    }
                    // Counted for every entry that has the three keys, including entries with an
                    // unknown template. The total is shown only when no template was unknown.
                    rowCount++;
                    totalRowsImported = rowCount;
                } else {
                    jsonFileError = true;
                }
            }

            // Only one toast is shown. An unknown template outranks a malformed entry, which
            // outranks success, and only the last unknown template and its document name are
            // named. Example: for three entries where the second names a missing template, two
            // documents are created and the unknown template toast appears.
            if (badTemplateError) {
                displayToastMsg(activity, activity.getString(R.string.import_unknowntemplateerror_format,
                        badTemplateId, badDocumentName));
            } else if (jsonFileError) {
                displayToastMsg(activity, activity.getString(R.string.import_fileerror_title));
            } else {
                displayToastMsg(activity, activity.getString(R.string.import_success_format, totalRowsImported));
            }

        } catch (Exception e) {
            e.printStackTrace();
            displayToastMsg(activity, activity.getString(R.string.import_fileerror_title));
        }
    }


    /**
     * Ends a CSV import. It closes the reader if there is one, sets the three import flags to the
     * string "false", and deletes csv.txt so a later readCsvFile finds no file.
     */
    private static void finishCsv(CSVReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SharedPreferenceManager.setPreference(R.string.preference_csv_exists, "false");
        SharedPreferenceManager.setPreference(R.string.preference_in_csv_import, "false");
        SharedPreferenceManager.setPreference(R.string.preference_read_csv_file, "false");

        File csvFile = new File(FileUtil.getCSVPath() + "/csv.txt");
        csvFile.delete();
    }

    /**
     * Copies the content behind data.getData() line by line into csv.txt under the CSV path,
     * creating the folder if needed; uri only has to be non-null. Lines are rewritten with the
     * platform line separator. csv_exists is set to "true" as soon as the source opens.
     */
    public static void copyCsvFile(Uri uri, Context context, Intent data) {

        File csvPathFile = new File(FileUtil.getCSVPath());
        if (!csvPathFile.exists()) {
            csvPathFile.mkdirs();
        }

        if (uri != null) {
            // delete the last copy
            File csvFile = new File(FileUtil.getCSVPath() + "/csv.txt");
            // The old copy is removed first because the writer below opens in append mode.
            csvFile.delete();

            BufferedReader in = null;
            BufferedWriter writer = null;
            try {
                writer = new BufferedWriter(new FileWriter(new File(FileUtil.getCSVPath() + "/csv.txt"), true));
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }

            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(data.getData());
                SharedPreferenceManager.setPreference(R.string.preference_csv_exists, "true");
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                FileUtil.closeQuietly(writer);
                return;
            }

            in = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            try {
                // A read error stops the copy but keeps the lines already written, and csv_exists
                // stays "true".
                while ((line = in.readLine()) != null) {
                    writer.write(line);
                    writer.newLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileUtil.closeQuietly(in);
        }
    }

    /**
     * Posts the toast to the UI thread, so this method can be called from a background thread. The
     * toast shows centred and 200 pixels above the middle.
     */
    private static void displayToastMsg(final Activity activity, final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(activity, message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, -200);
                toast.show();
            }
        });
    }

    private static boolean checkIfFormExists(Long templateId) throws SQLException {
        return NFXTemplate.queryForId(templateId) != null;
    }

    /**
     * Writes each non-empty value whose name is not one of the two special header columns, all
     * inside one database transaction. If any write fails, the exception is rethrown as
     * SQLException. endTransaction is then reached without setTransactionSuccessful, so it rolls
     * back every value this call wrote.
     */
    private static void storeFormFieldValues(int documentId, long templateId, List<String> fieldNames, List<String> values) throws SQLException {
        try {

            NaturalFormsApplication.getHelper().getWritableDatabase().beginTransaction();

            for (int i = 0; i < fieldNames.size(); i++) {
                // Names compare case-insensitively against the header cells saved by the last CSV
                // header row, for JSON imports as well.
                if (!fieldNames.get(i).equalsIgnoreCase(templateIdHeader) && !fieldNames.get(i).equalsIgnoreCase(documentNameHeader)) {
                    String fieldValue = values.get(i);
                    if (!(fieldValue == null) && !fieldValue.equals("")) {
                        // saves the field value
                        NFXValue.setConvertTemplateId(templateId);
                        NFXValue.createValue(documentId, fieldNames.get(i), fieldValue);
                    }
                }
            }
            NaturalFormsApplication.getHelper().getWritableDatabase().setTransactionSuccessful();

        } catch (Exception e) {
            e.printStackTrace();
            throw new SQLException(e);
        } finally {
            NaturalFormsApplication.getHelper().getWritableDatabase().endTransaction();
        }
    }
}
