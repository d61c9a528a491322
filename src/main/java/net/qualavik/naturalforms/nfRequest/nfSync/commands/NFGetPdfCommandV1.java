/*
 * Downloads the PDF of one template. The POST body carries the template id, and Map writes the raw
 * response stream to <id>.pdf under the form PDF path. It then clears that template's cached page
 * images and returns the id rather than the file.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.commands;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.nfRequest.NFCommands;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.util.FileUtil;

import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class NFGetPdfCommandV1 extends NFCommands<Long> {
    private Long templateId;

    public NFGetPdfCommandV1(NFRequest nfRequest, String url, Object object) {
        super(nfRequest, url, "POST");
        setCommandName(NFRequest.CommandType.getPdf.toString());
        setSessionToken(nfRequest.getToken());
        setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.getPdf));
        setContentPath(NFRequest.ContentPathType.JSON);
        // object must be a Long; an Integer or other boxed type fails this cast.
        this.templateId = (Long) object;
    }

    @Override
    protected void GettingObservable() {
        ObjectNode objectNode = NaturalFormsApplication.objectMapper.createObjectNode();
        // For template id 42 the body is {"templateId":42}.
        objectNode.set("templateId", objectNode.numberNode(templateId));
        setBodyObject(objectNode);
    }

    @Override
    protected Long Map(Response object) throws Exception {

        InputStream is = object.body().byteStream();
        File saveFile = new File(FileUtil.getFormPdfPath(), templateId + ".pdf");
        // An older file for the same id is deleted first, so the new download replaces it
        // completely.
        if (saveFile.exists()) {
            saveFile.delete();
        }
        FileOutputStream fos = new FileOutputStream(saveFile);
        try {
            IOUtils.copy(is, fos);
        } finally {
            fos.close();
        }

        // Drop cached page images of the previous PDF
        FileUtil.deleteDirectoryContent(FileUtil.getFormImageFolderPath() + templateId + "/");
        // The caller gets the id, and the file's location follows from getFormPdfPath plus
        // "<id>.pdf".
        return templateId;
    }

}
