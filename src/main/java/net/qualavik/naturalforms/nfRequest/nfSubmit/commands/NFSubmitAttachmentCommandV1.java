/*
 * Uploads one stored document attachment, looked up by id, as a POST file body with an MD5
 * checksum header and a Content-Disposition header that carries the file's extension. The
 * constructor records only the id. The database lookup, the choice of file and the header building
 * all happen in GettingObservable, and Map returns the parsed JSON response unchanged.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit.commands;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;

import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit;

public class NFSubmitAttachmentCommandV1 extends NFJsonResponseCommandJO<JsonNode> {

    private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String HEADER_CONTENT_MD5 = "Content-MD5";

    private Integer attachmentId;

    public NFSubmitAttachmentCommandV1(NFRequest nfRequestOwner, String path, Object id) {
        super(nfRequestOwner, path, "POST");

        setCommandName(NFRequest.CommandType.submitAttachment.toString());
        setSessionToken(nfRequestOwner.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.submitAttachment));

        // The cast throws ClassCastException if id is not an Integer, while a null id passes
        // through.
        this.attachmentId = (Integer) id;
    }

    @Override
    protected void GettingObservable() {

        NFXDocumentAttachment nfxDocumentAttachment = NFXDocumentAttachment.queryForId(attachmentId);
        if (nfxDocumentAttachment != null) {
            // If a separate submit copy of the file exists on the device, upload that;
            // otherwise fall back to the reference file.
            String fileName = NFXDocumentAttachment.getSubmitFileName(nfxDocumentAttachment.getReferenceURL(), nfxDocumentAttachment.getInstanceData());
            if (fileName != null) {
                File imageFile = new File(fileName);
                if (!imageFile.exists()) {
                    fileName = nfxDocumentAttachment.getReferenceURL();
                }
            } else {
                fileName = nfxDocumentAttachment.getReferenceURL();
            }


            // Any exception from the checksum or header steps is only logged, and the steps after
            // it are skipped, so the body file is then not set.
            try {
                setHeader(HEADER_CONTENT_MD5, NFSubmit.createChecksumBase64(fileName, nfxDocumentAttachment.getInstanceData()));


                String filename = fileName.toLowerCase() ;
                // The extension is whatever follows the last dot of the lowercased path, e.g.
                // "/data/IMG_1.JPG" gives "jpg". A path with no dot, or one ending in a dot,
                // yields an empty extension and the plain header.
                int dotIndex = filename.lastIndexOf(".");
                String extName = dotIndex >= 0 ? filename.substring(dotIndex + 1) : "";
                if( extName.length() != 0 ){
                    setHeader(HEADER_CONTENT_DISPOSITION, "attachment; filename=\"upload\"; extension=\"" + extName + "\"");
                }else {
                    setHeader(HEADER_CONTENT_DISPOSITION, "attachment; filename=\"upload\"");
                }
                File imageFile = new File(fileName);
                setBodyFile(nfxDocumentAttachment.getMimeType(), imageFile);

            } catch (Exception e) {
                nfRequest.logFlow("NFSubmitAttachmentCommandV1.GettingObservable error" + attachmentId, e);
            }
        } else {
            // When the id has no row, no header or body is set and only a log entry is written.
            nfRequest.logFlow("NFSubmitAttachmentCommandV1.GettingObservable null documentAttachment id=" + attachmentId, null);
        }

    }

    @Override
    protected JsonNode Map(JsonNode rootNode) throws Exception {
        return rootNode;
    }
}
